/*
 * Static helpers shared by the screens: opening a URI, with a dialog when it fails, showing toasts
 * and OK-only alert dialogs, checking for a connected active network, and reading and writing int
 * values in the app's default shared preferences. openUri and showErrorDetail both end in
 * showErrorMessage, so their errors appear in the same dialog.
 */
package com.cyvirel.chinamrt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class CommonUtils {

    /**
     * Opens the URI with an ACTION_VIEW intent, in a new task when new_task is set.
     */
    public static void openUri(Activity activity, String uri, boolean new_task) {
        // Uri.parse does not check the string, so a URI that no installed app handles fails only
        // at startActivity, where the catch below turns it into a dialog.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (new_task)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The dialog text is the unknown-error string, a colon and the URI that could not be
            // opened.
            showErrorMessage(activity, activity.getString(R.string.unknown_error) + ": " + uri);
        }
    }

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message as a toast over the given view.
     */
    public static void showMessageOnView(Activity activity, String message, View view) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        if (view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // The y offset is measured from the top of the screen: the view's top plus half its
            // height. A view at y=400 that is 100 high puts the toast's top at 450, the view's
            // middle. A null view leaves the toast where it would normally appear.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + view.getHeight() / 2);
        }
        toast.show();
    }

    public static void showErrorMessage(Activity activity, String message) {
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }

    public static void showErrorDetail(Activity activity, String message, String detail) {
        showErrorMessage(activity, message + "\n" + detail);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as no network.
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getIntPref(Context context, String key, int default_value) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, default_value);
    }

    public static void putIntPref(Context context, String key, int value) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a getIntPref call right after it already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
