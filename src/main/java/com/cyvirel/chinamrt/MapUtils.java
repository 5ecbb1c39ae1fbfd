/*
 * Helpers for map work: the great-circle distance between coordinates, buttons that open a
 * location in a map app or in street view, a radius circle, moving or fitting a GoogleMap camera,
 * and a location-settings dialog. In distance, distanceFrom, moveMapTo and bindNavigation, a
 * latitude and longitude that are both exactly zero count as no location. In that case distance
 * returns -1 and camera moves are skipped. distanceFrom passes a Location into distance, and
 * moveToCity turns a name into coordinates for moveMapTo. fitMarkers waits to change the camera
 * until the map reports that it has loaded.
 */
package com.cyvirel.chinamrt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapUtils {

    // Haversine formula; returns the distance in meters, rounded to one decimal, or -1 on missing input.
    public final static double distance(double fromLat, double fromLon, double toLat, double toLon) {
        // Either endpoint at exactly (0,0) counts as missing and yields -1, so callers must read a
        // negative result as unknown rather than as a distance.
        if ( (fromLat == 0 && fromLon == 0) || (toLat == 0 && toLon == 0)) {
            return -1d;
        }
        try {
            double radius = 6378.137;   // approximate Earth radius, *in kilometers*
            double fromLatRad = toRadians(fromLat);
            double toLatRad = toRadians(toLat);
            // The sign of this difference does not matter, because it is only used squared inside
            // the sine term.
            double deltaLongitude = toRadians(fromLon) - toRadians(toLon);
            // Central angle in radians: 2·asin(sqrt(sin²(Δlat/2) +
            // cos(lat1)·cos(lat2)·sin²(Δlon/2))); multiplied by the radius in kilometers it gives
            // kilometers.
            double angle = 2 * Math.asin(Math.sqrt(
                    Math.pow(Math.sin((fromLatRad - toLatRad) / 2), 2) +
                            Math.cos(fromLatRad) * Math.cos(toLatRad) *
                                    Math.pow(Math.sin(deltaLongitude / 2), 2)));

            // angle*radius is in km; multiplying by 10000, rounding and dividing by 10 gives
            // meters to one decimal. For example, 1.23456 km gives 12345.6, which rounds to 12346
            // and becomes 1234.6 m.
            return (double) Math.round(angle * radius * 10000) / 10;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public final static double distanceFrom(Location current_location, final double toLat, final double toLon) {
        // The Location is checked before it is read, with the same (0,0) rule, so a null or unset
        // fix gives -1 without calling distance.
        if ( current_location == null || (current_location.getLatitude() == 0 && current_location.getLongitude() == 0) || (toLat == 0 && toLon == 0)) {
            return -1d;
        }
        try {
            return distance(current_location.getLatitude(), current_location.getLongitude(), toLat, toLon);
        } catch (Exception e) {
            e.printStackTrace();
            return -1d;
        }
    }

    /**
     * Same as bindNavigation with no address, so the map button's URI is built from the
     * coordinates alone.
     */
    public static void setupMapButtons(final Activity activity, Button btn_gmap, Button btn_streetview, Double lat, Double lng) {
        bindNavigation(activity, btn_gmap, btn_streetview, null, lat, lng);
    }

    /**
     *
     * @param activity  context
     * @param btn_bmap  button to open the location in a map app.
     * @param btn_streetview    button to open the location in Google Street View.
     * @param address   the destination that allow google map to search based on it.
     * @param lat   latitude value.
     * @param lng   longitude value.
     */
    public static void bindNavigation(
            final Activity activity, Button btn_bmap, Button btn_streetview, String address, Double lat, Double lng) {
        // Returns before touching any view when the activity is gone or closing.
        if (activity == null || activity.isFinishing()) return;
        // Visibility is first cut back: street view is hidden without usable coordinates, and the
        // map button is hidden when there are coordinates but no address. The blocks below set a
        // button VISIBLE whenever they bind a listener, so these GONE states only last when no URI
        // is bound.
        if (lat == null || lng == null || (lat == 0 && lng == 0)) {
            if (btn_streetview != null)
                btn_streetview.setVisibility(View.GONE);
        } else if ((address == null || address.isEmpty()) && btn_bmap != null) {
            btn_bmap.setVisibility(View.GONE);
        }

        if (btn_bmap != null) {
            String uri = "";
            // An address takes precedence over coordinates. The geo URI with center 0,0 and an
            // encoded query lets the map app search the text, so " Main St " becomes
            // geo:0,0?q=Main%20St.
            if (address != null && !address.isEmpty()) {
                uri = "geo:0,0?q=" + Uri.encode(address.trim());
            } else if (lat == null || lng == null || lat == 0 || lng == 0) {
                uri = "";
            } else {
                // Center and query both use the coordinates; lat 25.0 and lng 121.5 give
                // geo:25.0,121.5?q=25.0,121.5.
                uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
            }

            if (!uri.isEmpty()) {
                // uri is reassigned above, so it is copied into a final local that the anonymous
                // listener can capture.
                final String geo_uri = uri;
                btn_bmap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.openUri(activity, geo_uri, false);
                    }
                });
                btn_bmap.setVisibility(View.VISIBLE);
            }
        }

        if (btn_streetview != null) {
            // The string is built before the coordinate checks, and only those checks decide
            // whether the listener is bound.
            final String uri = "google.streetview:cbll=" + lat + "," + lng + "&cbp=0";
            if (!uri.isEmpty() && lat != null && lng != null && lat != 0 && lng != 0) {
                btn_streetview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.openUri(activity, uri, false);
                    }
                });
                btn_streetview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     *
     * @param circleColor   not used, the fill color is fixed.
     * @param radius    radius in kilometers.
     */
    public static void drawRadiusCircle(Activity activity, GoogleMap gmap, LatLng ori_place, int circleColor, int radius) {
        if (activity == null || activity.isFinishing()) return;
        // CircleOptions takes its radius in meters, so the kilometer argument is multiplied by
        // 1000 (3 becomes 3000 m). Outline and fill are fixed ARGB colors, and the fill is nearly
        // transparent.
        gmap.addCircle(new CircleOptions().center(ori_place)
                .radius(radius * 1000)
                .strokeWidth(10f)
                .strokeColor(Color.argb(238, 11, 97, 33))
                .fillColor(Color.argb(22, 46, 254, 46)));
    }

    public static void moveMapTo(GoogleMap gmap, double lat, double lng, int zoom_level, boolean animate) {
        if (gmap == null) {
            return;
        }
        // (0,0) counts as no position and leaves the camera where it is.
        if ((lat == 0.0) && (lng == 0.0)) {
            return;
        }
        // Camera errors are printed and dropped, so a failed move leaves the map unchanged and the
        // caller is not told.
        try {
            LatLng position = new LatLng(lat, lng);
            // Larger zoom levels are closer in.
            if (animate)
                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom_level));
            else
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom_level));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a place name to a fixed center and zoom. Matching ignores case, but the name is
     * trimmed only for the empty check, so " taipei" matches nothing.
     */
    public final static void moveToCity(GoogleMap gmap, String cityname, boolean animate) {
        if (gmap == null) return;
        if (cityname == null || cityname.trim().isEmpty()) return;

        double lat = 0.0;
        double lng = 0.0;
        // Cities get zoom 11 or 12 and countries or regions get 3, 6 or 7, so a whole country fits
        // on screen.
        int zoom_level = 0;

        if (cityname.equalsIgnoreCase("taipei")) {
            lat = 25.046169d;
            lng = 121.517741d;
            zoom_level = 11;
        } else if (cityname.equalsIgnoreCase("taichung")) {
            lat = 24.155525d;
            lng = 120.663040d;
            zoom_level = 11;
        } else if (cityname.equalsIgnoreCase("changhua")) {
            lat = 24.063276d;
            lng = 120.527583d;
            zoom_level = 11;
        }else if (cityname.equalsIgnoreCase("taoyuan")) {
            lat = 24.953643d;
            lng = 121.225510d;
            zoom_level = 11;
        }else if (cityname.equalsIgnoreCase("hsinchu")) {
            lat = 24.788807d;
            lng = 120.953384d;
            zoom_level = 12;
        }else if (cityname.equalsIgnoreCase("taiwan")) {
            lat = 23.776437;
            lng = 120.998777;
            zoom_level = 7;
        } else if (cityname.equalsIgnoreCase("Australia")) {
            lat = -23.699921d;
            lng = 133.880775d;
            zoom_level = 3;
        } else if (cityname.equalsIgnoreCase("China")) {
            lat = 34.378258d;
            lng = 108.918956d;
            zoom_level = 3;
        } else if (cityname.equalsIgnoreCase("hongkong")) {
            lat = 22.403687d;
            lng = 114.150835d;
            zoom_level = 6;
        } else if (cityname.equalsIgnoreCase("Singapore")) {
            lat = 1.353157d;
            lng = 103.846974d;
            zoom_level = 6;
        } else if (cityname.equalsIgnoreCase("USA")) {
            lat = 39.928251d;
            lng = -100.884155d;
            zoom_level = 3;
        } else if (cityname.equalsIgnoreCase("korea")) {
            lat = 35.8615124d;
            lng = 127.096405d;
            zoom_level = 3;
        } else {
            return;
        }
        if (lat == 0 && lng == 0)
            return;

        moveMapTo(gmap, lat, lng, zoom_level, animate);
    }

    /**
     * Degrees to radians: 180 becomes π and 90 becomes π/2.
     */
    private final static double toRadians(double deg) {
        return deg * Math.PI / 180;
    }


    /**
     * not_detected adds a plain OK button and has_option adds a settings button; with both false
     * the dialog shows only its message.
     */
    public static void showLocationDialog(final Activity activity, final boolean not_detected, final boolean has_option, final String message) {
        if (activity == null || activity.isFinishing()) return;
        // Building and showing the dialog must happen on the UI thread, so the work is posted
        // there, and callers may invoke this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                if (not_detected) {
                    // A null listener makes OK simply dismiss the dialog.
                    builder.setPositiveButton(R.string.str_ok, null);
                }
                if (has_option) {
                    builder.setNeutralButton(R.string.menu_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Intent intent = new Intent();
                            // This action string opens the system location-source settings screen;
                            // the calling activity is then finished, so it does not stay on the
                            // back stack.
                            intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                }
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public final static void fitMarkers(GoogleMap gmap, ArrayList<Marker> arr_marker, boolean animate) {
        if (gmap == null) {
            Log.d("MRT_CHINA", "bypass, map == null.");
            return;
        }
        if (arr_marker == null || arr_marker.size() <= 0) {
            Log.d("MRT_CHINA", "bypass, arr_marker ==null");
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int included = 0;
        //the include method will calculate the min and max bound.
        for (Marker marker : arr_marker) {
            // Markers with no position, or with either coordinate exactly 0, are skipped; this is
            // stricter than the both-zero rule used elsewhere in this class.
            if ( marker.getPosition() == null || marker.getPosition().latitude == 0 || marker.getPosition().longitude == 0)
                continue;
            builder.include(marker.getPosition());
            included++;
        }
        // LatLngBounds.Builder.build throws when nothing was included, so a list where every
        // marker was skipped returns here.
        if (included == 0) {
            Log.d("MRT_CHINA", "bypass, no marker has a location.");
            return;
        }

        final LatLngBounds bounds = builder.build();
        // 100 pixels of padding keep edge markers off the screen border. A bounds update needs a
        // laid-out map with a size, so it is applied from the map-loaded callback rather than at
        // once.
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
        gmap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override public void onMapLoaded() {
                if (gmap == null) {
                    return;
                }
                // Errors while moving the camera are printed and dropped.
                try {
                    if (animate){   // map movement boundary
                        gmap.animateCamera(cu);
                    } else {
                        gmap.moveCamera(cu);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
