/*
 * Shows one train-map image, picked by the index mapType, in a zoomable SubsamplingScaleImageView.
 * The image comes from a bundled drawable, from ImageCache, or from an OkHttp download that is
 * then cached. onCreate reads the map count and then restores mapType from the "map_type"
 * preference, which onStop writes back; onCreateView finds the views and loads the image.
 * onActivityCreated registers the fragment so that WelcomeActivity can drive it through onAction.
 * Lock and unlock turn pan and zoom off or on, and updateTitle writes the scale, a '*' for cached
 * images and the map name into the action bar.
 */
package com.cyvirel.chinamrt.bmp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.cyvirel.chinamrt.CommonUtils;
import com.cyvirel.chinamrt.R;
import com.cyvirel.chinamrt.bmp.data.MapTypeData;
import com.cyvirel.chinamrt.func.viewer.ImageCache;
import com.cyvirel.chinamrt.welcome.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;


/**
 * Implements WelcomeActivity.ActionListener so the host activity can send it the action codes
 * handled in onAction.
 */
public class BitmapFragment extends Fragment implements WelcomeActivity.ActionListener {
    /**
     * Replaced by a new view on the cache path of showLargeImage, so any reference to the old
     * instance held elsewhere stops matching what is on screen.
     */
    public SubsamplingScaleImageView imageView;
    private RelativeLayout topLayout;

    // non-static variables
    private int mode = 1;
    /**
     * Number of map entries, set in onCreate only when mode is 1; mode is never changed in this
     * class. Until onCreate runs the count is 0, which makes loadMapType and selectMapType fall
     * back to index 0.
     */
    private int mapTypeCount = 0;

    // static variables
    public static int mapType = 0;
    /**
     * Static like mapType, so every instance shares it; when it is false, downloaded images are
     * shown but not written to ImageCache.
     */
    public static boolean cacheEnabled = true;
    private boolean titleStarred = false;   // whether the title has the prefix '*' (image loaded from cache).

    /**
     * Returns true only when the image came from a bundled resource, and only that path also
     * whitens the top layout and updates the title. The cache and download paths finish their own
     * view setup and return false, so selectMapType then skips unlockMap. The download may still
     * be running when this returns.
     */
    private synchronized boolean showLargeImage() {
        // mapType is the index of the map image.
        if (mapType <= -1 || mapType > mapTypeCount) {
            // A negative index returns without showing progress or touching the view.
            return false;
        }
        if (imageView == null) {
            CommonUtils.showMessage(getActivity(), "error! iv_large == null.");
            return false;
        }
        ((WelcomeActivity) getActivity()).showProgress();

        // A loading placeholder is shown with gestures off until the real image is in place. The
        // view decodes one image at a time, so the placeholder can't land after the real image.
        imageView.setExecutor(AsyncTask.SERIAL_EXECUTOR);
        imageView.setImage(ImageSource.resource(R.drawable.loading));
        imageView.resetScaleAndCenter();
        imageView.setVisibility(View.VISIBLE);
        imageView.setPanEnabled(false);
        imageView.setZoomEnabled(false);

        // get image_res or image_url while specific 'mapType' index.
        final int res = MapTypeData.getResourceId(mapType);
        // A positive resource id means the image is loaded from app resources; otherwise it is
        // fetched by URL.
        if (res > 0) {  // load image from resource file.
            imageView.setImage(ImageSource.resource(res));
            // Allows up to 12× zoom; resetScaleAndCenter fits the new image before gestures are
            // turned back on.
            imageView.setMaxScale(12.0f);
            imageView.resetScaleAndCenter();
            imageView.setPanEnabled(true);
            imageView.setZoomEnabled(true);
            imageView.setVisibility(View.VISIBLE);
            imageView.requestLayout();
            ((WelcomeActivity) getActivity()).hideProgress();

        } else {    // load image from http.
            // URL images are handled only in mode 1.
            if (mode != 1) {
                return false;
            }
            final String url =  MapTypeData.getImageUrl(mapType);
            if (url == null || url.trim().isEmpty()) {
                ((WelcomeActivity) getActivity()).hideProgress();
                CommonUtils.showErrorMessage(getActivity(), getString(R.string.unknown_error) + ": null url string.");
                return false;
            }

            // A null or recycled bitmap means there is no usable cached copy, so the image is
            // downloaded; otherwise the cached bitmap is shown in the else branch.
            final Bitmap bmp = ImageCache.loadBitmap(getActivity(), url, false);
            if ((bmp == null) || bmp.isRecycled()) {
                // Without a connection no request is made and progress is hidden at once.
                if (CommonUtils.isNetworkAvailable(getActivity()) == false) {    // internet error.
                    CommonUtils.showErrorMessage(getActivity(), getString(R.string.no_internet_connection));
                    ((WelcomeActivity) getActivity()).hideProgress();
                    return false;
                }

                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder() .url(url) .get() .build();
                    final Call call = client.newCall(request);
                    // enqueue runs the request off the UI thread, wrapped so that Firebase
                    // Performance records it. Both callbacks run on a background thread, so every
                    // UI change is posted with runOnUiThread. They use the activity of the request,
                    // as the fragment may have left it by then.
                    final WelcomeActivity activity = (WelcomeActivity) getActivity();
                    FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            Log.e("MRT_CHINA", "error" + e.getMessage());
                            activity.runOnUiThread(new Runnable() {    // will touch UI, call runOnUiThread().
                                public void run() {
                                    String msg = activity.getString(R.string.unknown_error) + "\n" + e.getLocalizedMessage();
                                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                    activity.hideProgress();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, final Response response) {
                            // A non-2xx status shows the server's reason text on the UI thread,
                            // closes the response and falls through to hideProgress below.
                            if (!response.isSuccessful()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtils.showErrorMessage(activity, activity.getString(R.string.unknown_error) + "\n" + response.message().trim());
                                    }
                                });
                                response.close();
                            } else {
                                // The body is decoded straight from the stream through a buffer.
                                // The response is closed only after decoding, because closing it
                                // first would cut off the stream.
                                InputStream inputStream = response.body().byteStream();
                                inputStream = new BufferedInputStream(inputStream);
                                final Bitmap bMap = BitmapFactory.decodeStream(inputStream);
                                response.close();

                                // A body that BitmapFactory cannot decode yields null and also
                                // ends at hideProgress below.
                                if (bMap != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImage(ImageSource.bitmap(bMap));
                                            imageView.setMaxScale(12.0f);
                                            imageView.resetScaleAndCenter();
                                            imageView.setPanEnabled(true);
                                            imageView.setZoomEnabled(true);
                                            imageView.setVisibility(View.VISIBLE);
                                            imageView.requestLayout();
                                            imageView.invalidate();
                                            activity.hideProgress();
                                            // A fresh download clears the cache star. isAdded
                                            // guards updateTitle, which needs the fragment's
                                            // activity and resources, in case the fragment was
                                            // detached during the download.
                                            titleStarred = false;
                                            if (isAdded())
                                                updateTitle();
                                        }
                                    });
                                    // Saved from the callback thread after the UI update is
                                    // posted, so the next showLargeImage for this URL takes the
                                    // cache path.
                                    if (cacheEnabled) {
                                        ImageCache.saveBitmap(activity, url, bMap, false);
                                    }
                                    // The posted runnable already hides progress, so the shared
                                    // hideProgress below is skipped.
                                    return;
                                }
                            }

                            // Reached after an unsuccessful status or an undecodable body.
                            activity.hideProgress();
                        }
                    });
                } catch (Exception e) {
                    // An exception while building or queuing the request is only printed, and
                    // progress is hidden.
                    e.printStackTrace();
                    ((WelcomeActivity) getActivity()).hideProgress();
                }
                // Returns right after queuing; the result arrives later in the callbacks.
                return false;
            } else {    // load image from cache file.
                if (imageView != null) {
                    imageView.setImage(ImageSource.resource(R.drawable.loading));
                    imageView.resetScaleAndCenter();
                }

                // The current view is swapped for a new one at the same child index, which keeps
                // its place among the parent's children. The field then points at the new view,
                // which lockMap, updateTitle and the menu read.
                ViewGroup parent = (ViewGroup) imageView.getParent();
                int index = parent.indexOfChild(imageView);
                parent.removeView(imageView);

                imageView = new SubsamplingScaleImageView(getActivity());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // keep the ViewAD visible on the bottom of screen.
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.adView);
                imageView.setLayoutParams(layoutParams);
                parent.addView(imageView, index);
                parent.requestLayout();
                parent.requestFocus();
                parent.invalidate();

                // set the image content and tell imageView to refresh it.
                imageView.setImage(ImageSource.bitmap(bmp));
                // Cached images get different limits from the other paths: 0.5 to 12× scale,
                // center-inside fitting, panning kept inside the image, and double-tap zoom on the
                // center.
                imageView.setMinScale(0.5f);
                imageView.setMaxScale(12.0f);
                imageView.resetScaleAndCenter();
                imageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
                imageView.setFocusable(true);
                imageView.setClickable(true);
                imageView.setQuickScaleEnabled(true);
                imageView.setZoomEnabled(true);
                imageView.setPanEnabled(true);
                imageView.setVisibility(View.VISIBLE);
                imageView.requestLayout();
                imageView.requestFocus();
                imageView.invalidate();

                titleStarred = true;    // star the title, means load image from cache.
                ((WelcomeActivity) getActivity()).hideProgress();
                // updateTitle is not called here, so the star appears at the next title update,
                // such as the one onCreateView makes right after this call.
                return false;
            }
        }

        // Only the resource path gets this far.
        if (topLayout != null) {
            topLayout.setBackgroundColor(Color.WHITE);
        }

        updateTitle();
        return true;
    }

    private void lockMap() {

        if (imageView == null) return;

        // Re-applying the current scale and center pins the view where it is before gestures are
        // turned off.
        PointF curr_center = imageView.getCenter();
        float scale = imageView.getScale();
        imageView.setScaleAndCenter(scale, curr_center);

        imageView.setPanEnabled(false);
        imageView.setZoomEnabled(false);


        updateTitle();
        CommonUtils.showMessageOnView(getActivity(), getString(R.string.lock), topLayout);
    }




    private void loadMapType() {
        // mapTypeCount must be set first. A stored index outside 0..count-1 falls back to 0: with
        // a count of 5, a stored 7 gives 0. Only the index is set; the image is not reloaded.
        mapType = CommonUtils.getIntPref(getActivity(),"map_type", 0);
        if (mapType < 0 || mapType >= mapTypeCount) {
            mapType = 0;    // recover the default value.
        }
    }

    private void unlockMap() {

        if (imageView == null) return;

        // Turns gestures back on without changing scale or center; the unlock text is only logged
        // here, while the menu path also shows it.
        imageView.setPanEnabled(true);
        imageView.setZoomEnabled(true);

        updateTitle();
        Log.d("MRT_CHINA", getString(R.string.unlock));
    }



    private void updateTitle(){
        // The host is cast to WelcomeActivity, so the fragment must be attached to one when this
        // runs.
        ActionBar actBar = ((WelcomeActivity) getActivity()).getSupportActionBar();
        if (actBar == null) {
            return;
        }
        actBar.setDisplayHomeAsUpEnabled(true);
        actBar.setDisplayShowTitleEnabled(true);
        actBar.setDisplayUseLogoEnabled(true);

        try {
            // Starts as a one-entry array, so a mode other than 1 titles index 0 as "error"; an
            // index past the end of the array leaves the title unchanged.
            String[] arr_item = {"error"};
            if (mode == 1)  // train map.
                arr_item = getResources().getStringArray(R.array.maptype_mrt);
            if (arr_item != null && mapType < arr_item.length) {
                String title_name = arr_item[mapType];
                if (titleStarred) {
                    title_name = "*" + title_name;
                }

                // The scale prefix goes on after the star, so scale 2.0 with a cached map named
                // Line gives "(2X)*Line"; the "0.#" pattern keeps at most one decimal.
                if (imageView != null && imageView.getScale() != 0) {
                    DecimalFormat mDecimalFormat = new DecimalFormat("0.#");
                    title_name = "(" + mDecimalFormat.format(imageView.getScale()) + "X)" + title_name;
                }

                actBar.setTitle(title_name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Refreshing the menu reruns onPrepareOptionsMenu, which picks lock or unlock from the
        // current gesture state.
        getActivity().invalidateOptionsMenu();
    }


    private synchronized void selectMapType(final int type_index) {
        // An out-of-range index falls back to 0 instead of being rejected.
        if (type_index >= 0 && type_index < mapTypeCount)
            mapType = type_index;   // save into global variable.
        else
            mapType = 0;
        // show Large Picture.
        if (showLargeImage() == false)
            return;
        // Only the resource path returns true, so only there does a selection also unlock
        // gestures.
        unlockMap();
    }

    // action codes sent by WelcomeActivity.
    @Override
    public void onAction(int action_code, int value) {
        // Each code runs one handler: lock, unlock, reload the stored index, or select the map at
        // value. value is read only by the select code, and unknown codes are ignored.
        if (action_code == 7340804) {
            lockMap();
        } else if (action_code == 7340805) {
            unlockMap();
        } else if (action_code == 7340803) {
            loadMapType();
        } else if (action_code == 7340802) {
            selectMapType(value);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Registers this fragment as the activity's action listener, so onAction receives codes
        // once the activity is created.
        super.onActivityCreated(savedInstanceState);
        ((WelcomeActivity)getActivity()).setActionListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check the data is GOOD or NOT.
        if (mode == 1) {
            // The count must be read before loadMapType, which clamps against it.
            mapTypeCount = MapTypeData.getMapCount();
        } else {
            CommonUtils.showErrorDetail(getActivity(), getString(R.string.common_error_unknown), "at i_type.");
            getActivity().finish();
            return;
        }

        loadMapType();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without setHasOptionsMenu, this fragment's onPrepareOptionsMenu and
        // onOptionsItemSelected would not be called.
        setHasOptionsMenu(true);
        // set the layout file.
        View rootView = inflater.inflate(R.layout.fragment_bitmap, container, false);

        // get UI resource and initialize related data.
        imageView = rootView.findViewById(R.id.iv_large);
        topLayout = rootView.findViewById(R.id.relativeLayout_top);

        // assign the initial value to views.
        if (imageView != null) {
            if (imageView.isShown() == false)
                imageView.setVisibility(View.VISIBLE);
            // Loads the image for the index restored in onCreate as soon as the view exists.
            showLargeImage();
        }
        updateTitle();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_lock:
                lockMap();
                break;
            case R.id.action_unlock:
                unlockMap();
                // Unlocking from the menu also shows the unlock text, which unlockMap on its own
                // only logs.
                CommonUtils.showMessage(getActivity(), getString(R.string.unlock));
                break;
            default:
                break;
        }

        getActivity().invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Lock and Unlock
        MenuItem action_lock = menu.findItem(R.id.action_lock);
        MenuItem action_unlock = menu.findItem(R.id.action_unlock);
        // While the view exists, exactly one of lock and unlock is visible: lock when both pan and
        // zoom are enabled, unlock otherwise. With no view, both are hidden.
        if (action_lock == null || action_unlock == null)
            return;
        if (imageView != null){
            if (imageView.isZoomEnabled() && imageView.isPanEnabled()) {
                action_lock.setVisible(true);
            } else {
                action_lock.setVisible(false);
                action_unlock.setVisible(true);
                return;
            }
        } else {
            action_lock.setVisible(false);
        }
        action_unlock.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving the index lets the next onCreate restore the same map through loadMapType.
        CommonUtils.putIntPref(getActivity(), "map_type", mapType);
        ((WelcomeActivity) getActivity()).hideProgress();

        // Only a hint to the VM to collect the bitmaps just released; it may do nothing.
        System.gc();
    }
}
