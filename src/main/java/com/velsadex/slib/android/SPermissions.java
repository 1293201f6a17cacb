/*
 * Requests runtime permissions for activities and handles the results. check() asks for every
 * permission in a list that is not yet granted, using request code 9998 when a refusal should
 * close the activity and 9999 otherwise. The activity must forward its result callback to
 * onRequestPermissionsResult(). On any refusal, that method marks the activity's intent and shows
 * a prompt leading to the app settings, and hasPermission() reads the mark so it does not ask
 * again right after a refusal. A static list of activities with a pending request is shared across
 * calls to check().
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class SPermissions {
    private static final String TAG = "SPermissions";
    static final boolean DEBUG = false;

    /**
     * Activities with a request from check() still outstanding; it makes successive check() calls
     * alternate between asking and not asking.
     */
    private static List<Activity> mWaitResultActivityList = new ArrayList<>();

    /**
     * Returns true while any permission in pmList is missing, and false when all are granted or an
     * argument is null. The first call with missing permissions records the activity and requests
     * them. The next call with some still missing only clears the record without asking, so a
     * check on every resume does not re-ask as soon as the dialog closes. The call after that asks
     * again.
     */
    public static boolean check(Activity refActivity, List<String> pmList, boolean forceExit) {
        if (refActivity == null) return false;
        if (pmList == null) return false;
        log("check");
        List<String> reqList = new ArrayList<>();
        for (String pm : pmList) {
            log("pms " + pm);
            int hasPerm = ContextCompat.checkSelfPermission(refActivity, pm);
            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(refActivity, pm);
                reqList.add(pm);
            }
        }
        if (!reqList.isEmpty()) {
            log("reqList.isEmpty() FALSE");
            if (mWaitResultActivityList.contains(refActivity)) {
                log("mWaitResultActivityList.contains TRUE");
                mWaitResultActivityList.remove(refActivity);
            } else {
                log("mWaitResultActivityList.contains FALSE");
                mWaitResultActivityList.add(refActivity);
                String[] permissions = new String[reqList.size()];
                reqList.toArray(permissions);
                log("ActivityCompat.requestPermissions");
                // forceExit selects request code 9998, otherwise 9999.
                ActivityCompat.requestPermissions(refActivity, permissions, forceExit ? 9998 : 9999);
            }
            return true;
        } else {
            log("reqList.isEmpty() TRUE");
            // All granted, so any pending record is dropped and a permission revoked later
            // triggers a fresh request.
            mWaitResultActivityList.remove(refActivity);
            return false;
        }
    }

    public static void onRequestPermissionsResult(SActivityBase refActivity, int requestCode,
                                                  @NonNull String[] permissions, @NonNull int[] grantResults) {
        log("onRequestPermissionsResult " + requestCode);
        // Only results for the two codes used in this class are handled; any other request code is
        // ignored.
        if (requestCode == 9998 || requestCode == 9999) {
            // Marks the intent so the next hasPermission() call skips its own request instead of
            // asking again at once.
            refActivity.getIntent().putExtra("EXTRA_RESUME_ACTIVITY_FROM", "SPermissions");
            //目前弹出是否前往设置界面
            if (permissions.length > 0 && grantResults.length > 0) {
                StringBuilder sb = new StringBuilder();
                // Collects short names of refused permissions, e.g. android.permission.CAMERA
                // becomes CAMERA; a non-empty list means at least one was refused and the prompt
                // is shown.
                for (int i = 0; i < permissions.length; i++) {
                    if (i < grantResults.length && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (sb.length() > 0) sb.append(", ");
                        String[] segArr = permissions[i].split("\\.");
                        sb.append(segArr[segArr.length - 1]);
                    }
                }
                if (!sb.toString().isEmpty()) {
                    log("showGoSetWindow " + sb.toString());
                    showGoSetWindow(refActivity, requestCode == 9998);
                }
            }
        }
    }

    /**
     * forced is true for request code 9998; closing the prompt with result 2 then finishes the
     * activity, while result 1 opens the app details settings page.
     */
    private static void showGoSetWindow(final SActivityBase refActivity, final boolean forced) {
        log("showGoSetWindow " + forced);
        String msg = refActivity.getString(R.string.slib_need_permission);
        SPromptWindow window = new SPromptWindow(refActivity);
        window.setupButtons(
                refActivity.getString(R.string.slib_enable_now),
                0,
                refActivity.getString(R.string.slib_close),
                1);
        window.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int ret) {
                if (ret == 1) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    localIntent.setData(Uri.fromParts("package", refActivity.getPackageName(), null));
                    refActivity.startActivity(localIntent);
                } else if (ret == 2) {
                    if (forced) refActivity.finish();
                }
            }
        });
        window.open(0, msg, null);
    }

    /**
     * Returns true if granted. Otherwise it returns false and requests the permission with code
     * 9999, unless the intent carries the mark from onRequestPermissionsResult(). The mark is
     * removed in every case, so only the first call after a result skips the request.
     */
    public static boolean hasPermission(SActivityBase refActivity, String permission) {
        log("hasPermission? " + permission);
        boolean ret = false;
        int hasPerm = ContextCompat.checkSelfPermission(refActivity, permission);
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            Intent intent = refActivity.getIntent();
            Bundle bundle = intent.getExtras();
            String from = bundle != null ? bundle.getString("EXTRA_RESUME_ACTIVITY_FROM", "") : "";
            if (!from.equals("SPermissions")) {
                ActivityCompat.requestPermissions(refActivity, new String[]{permission}, 9999);
            }
        } else {
            ret = true;
        }
        refActivity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
        return ret;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
