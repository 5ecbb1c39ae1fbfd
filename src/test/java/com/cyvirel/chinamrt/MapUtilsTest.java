/*
 * Robolectric tests of MapUtils. They use a real WelcomeActivity and a GoogleMap whose delegates
 * are a MapRecorder, so map and camera calls are checked as recorded text. The tests cover
 * distance in meters, with -1 when a point is at (0,0), and the view intents of the navigation
 * buttons. They also cover the size and colours of the radius circle and camera moves that skip an
 * unset point or a null map. The rest cover city lookup by name, fitting markers once the map has
 * loaded, and the buttons of the location dialog.
 */
package com.cyvirel.chinamrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.cyvirel.chinamrt.welcome.WelcomeActivity;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {
    // One degree of arc on a 6378.137 km radius, in meters with one decimal.
    private static final double ONE_DEGREE = 111319.5;

    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity,
     * recorder and map, and the recorded calls start out empty.
     */
    private final WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    private final MapRecorder recorder = new MapRecorder();
    /**
     * newMap also installs the recorder as the camera-update factory, so each CameraUpdateFactory
     * call is recorded just before the camera call that uses it.
     */
    private final GoogleMap map = recorder.newMap();

    /**
     * Clicks the button and returns the data URI of the intent it started; the test fails if that
     * intent's action is not ACTION_VIEW.
     */
    private String opened(Button button) {
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * The proxy answers only getPosition; any other call on the marker returns null.
     */
    private static Marker marker(double lat, double lng) {
        return new Marker((zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class<?>[] {zzt.class},
                (proxy, method, args) -> method.getName().equals("getPosition") ? new LatLng(lat, lng) : null));
    }

    @Test
    public void distanceIsHaversineInMetersAndMinusOneForAMissingPoint() {
        // One degree of longitude along the equator and one degree of latitude along a meridian
        // each give exactly ONE_DEGREE, with a delta of 0.
        assertEquals(ONE_DEGREE, MapUtils.distance(0, 1, 0, 2), 0);
        assertEquals(ONE_DEGREE, MapUtils.distance(1, 0, 2, 0), 0);
        // A point at exactly (0,0), whether first or second, gives -1 instead of a distance.
        assertEquals(-1, MapUtils.distance(0, 0, 25, 121), 0);
        assertEquals(-1, MapUtils.distance(25, 121, 0, 0), 0);

        Location location = new Location("test");
        location.setLatitude(0);
        location.setLongitude(1);
        assertEquals(ONE_DEGREE, MapUtils.distanceFrom(location, 0, 2), 0);
        // A null location also gives -1.
        assertEquals(-1, MapUtils.distanceFrom(null, 0, 2), 0);
    }

    @Test
    public void navigationButtonsOpenTheMapAndStreetView() {
        Button map_button = new Button(activity);
        Button street_button = new Button(activity);
        MapUtils.setupMapButtons(activity, map_button, street_button, 25.0, 121.5);
        assertEquals(View.VISIBLE, map_button.getVisibility());
        assertEquals(View.VISIBLE, street_button.getVisibility());
        // The coordinates print with Java's double formatting, so 25.0 keeps its ".0" in both
        // URIs.
        assertEquals("geo:25.0,121.5?q=25.0,121.5", opened(map_button));
        assertEquals("google.streetview:cbll=25.0,121.5&cbp=0", opened(street_button));
    }

    @Test
    public void anAddressWithoutCoordinatesSearchesItAndHidesStreetView() {
        Button map_button = new Button(activity);
        Button street_button = new Button(activity);
        // The surrounding spaces are trimmed and the inner ones are encoded as %20. With null
        // coordinates, the map search uses geo:0,0 and the second button is hidden.
        MapUtils.bindNavigation(activity, map_button, street_button, " Taipei Main Station ", null, null);
        assertEquals("geo:0,0?q=Taipei%20Main%20Station", opened(map_button));
        assertEquals(View.GONE, street_button.getVisibility());
    }

    @Test
    public void radiusCircleIsDrawnInMetersWithFixedColours() {
        LatLng center = new LatLng(25.0, 121.5);
        MapUtils.drawRadiusCircle(activity, map, center, Color.BLUE, 3);
        // The first recorded argument is the circle's options. The radius of 3 comes back as 3000
        // meters, and both colours are fixed values, whatever colour is passed in.
        CircleOptions circle = (CircleOptions) recorder.arguments.get(0);
        assertEquals(center, circle.getCenter());
        assertEquals(3000, circle.getRadius(), 0);
        assertEquals(10f, circle.getStrokeWidth(), 0);
        assertEquals(Color.argb(238, 11, 97, 33), circle.getStrokeColor());
        assertEquals(Color.argb(22, 46, 254, 46), circle.getFillColor());
    }

    @Test
    public void moveMapToSendsTheCameraUnlessThePointIsUnset() {
        // Each move records two entries: the factory call that builds the update, then
        // animateCamera when the flag is true or moveCamera when it is false. The (0,0) point and
        // the null map record nothing, which leaves four entries.
        MapUtils.moveMapTo(map, 25.0, 121.5, 15, true);
        MapUtils.moveMapTo(map, 24.0, 120.5, 12, false);
        MapUtils.moveMapTo(map, 0, 0, 12, false);
        MapUtils.moveMapTo(null, 24.0, 120.5, 12, false);
        assertEquals(Arrays.asList(
                "newLatLngZoom lat/lng: (25.0,121.5) 15.0", "animateCamera newLatLngZoom lat/lng: (25.0,121.5) 15.0",
                "newLatLngZoom lat/lng: (24.0,120.5) 12.0", "moveCamera newLatLngZoom lat/lng: (24.0,120.5) 12.0"),
                recorder.calls);
    }

    @Test
    public void moveToCityKnowsNamesInAnyCaseAndIgnoresOthers() {
        // An unknown name records no call at all, while an upper-case known name still matches and
        // moves the camera, without animation, to fixed coordinates at zoom 11.
        MapUtils.moveToCity(map, "Atlantis", false);
        assertEquals(Collections.emptyList(), recorder.calls);
        MapUtils.moveToCity(map, "TAIPEI", false);
        assertEquals("moveCamera newLatLngZoom lat/lng: (25.046169,121.517741) 11.0", recorder.calls.get(recorder.calls.size() - 1));
    }

    @Test
    public void fitMarkersAppliesBoundsOfPlacedMarkersOnceTheMapHasLoaded() throws Exception {
        // Each of these two markers has a zero coordinate, and nothing at all is recorded.
        MapUtils.fitMarkers(map, new ArrayList<>(Arrays.asList(marker(0, 100.0), marker(25.0, 0))), true);
        assertEquals(Collections.emptyList(), recorder.calls);

        ArrayList<Marker> markers = new ArrayList<>(Arrays.asList(marker(25.0, 121.5), marker(0, 100.0), marker(24.0, 120.5)));
        MapUtils.fitMarkers(map, markers, true);
        // With two markers that have no zero coordinate, something is recorded, but no camera call
        // happens yet.
        assertTrue(recorder.calls.stream().noneMatch(call -> call.contains("Camera")));

        ((zzal) recorder.arguments.get(recorder.arguments.size() - 1)).onMapLoaded();
        // Once onMapLoaded fires on the last recorded argument, the bounds span the two markers
        // that have no zero coordinate, from (24.0,120.5) to (25.0,121.5). The marker at (0,100.0)
        // is left out, and the padding is 100.
        LatLngBounds bounds = new LatLngBounds(new LatLng(24.0, 120.5), new LatLng(25.0, 121.5));
        assertEquals("animateCamera newLatLngBounds " + bounds + " 100", recorder.calls.get(recorder.calls.size() - 1));
    }

    @Test
    public void locationDialogWithOptionsOffersOkAndTheLocationSettings() {
        // With both flags on, the dialog shows the message with an OK button and a neutral button.
        // The neutral button opens the location-source settings and finishes the activity.
        MapUtils.showLocationDialog(activity, true, true, "Location not found");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location not found", shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.str_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the work posted by the click run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationDialogWithoutOptionsHasNoButtons() {
        MapUtils.showLocationDialog(activity, false, false, "Locating");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With both flags off, the buttons still exist but are GONE.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }
}
