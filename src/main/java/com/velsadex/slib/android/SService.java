/*
 * Reports whether a service with the given fully qualified class name appears in the system list
 * of running services.
 */
package com.velsadex.slib.android;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class SService {
    private final static String TAG = "SService";
    private static final boolean DEBUG = false;

    /**
     * Returns false for a null context or a null or empty name, and true at the first entry whose
     * class name equals className exactly. From Android 8 on, getRunningServices lists only the
     * caller's own services.
     */
    public static boolean isRunning(Context context, String className) {
        boolean isRunning = false;
        if (context == null) return false;
        if (className == null || className.isEmpty()) return false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo si : serviceList) {
            if (className.equals(si.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
