/*
 * Starts outside activities from a host activity: a browser view of a URL, or the app store page
 * of the running app's own package. Both do nothing when their inputs are missing.
 */
package com.velsadex.slib.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

@SuppressWarnings("unused")
public class SNet {
    private static final String TAG = SNet.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void openBrowser(SActivityBase activity, String url) {
        if (activity == null || url == null || url.isEmpty()) {
            return;
        }

        // Any failure to start, including no app able to open the URI, is swallowed, and with
        // DEBUG false it is not even logged.
        try {
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            browserIntent.setData(uri);
            activity.startActivity(browserIntent);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public static void visitMarketDetail(SActivityBase activity) {
        if (activity == null) {
            return;
        }

        try {
            // The package name is taken from the application, so the URI points at this app's own
            // listing.
            Uri uri = Uri.parse("market://details?id=" + activity.getApplication().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            log("Exception: " + e.getMessage());
            Toast.makeText(activity, activity.getString(
                    R.string.slib_count_not_open_app_store), Toast.LENGTH_SHORT).show();
        }
    }
}
