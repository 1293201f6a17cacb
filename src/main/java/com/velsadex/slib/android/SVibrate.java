/*
 * Static helpers that vibrate the device either for a single duration or in a pattern, through the
 * system Vibrator service.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

//权限
//<uses-permission android:name="android.permission.VIBRATE" />

public class SVibrate {
    private static final String TAG = "SVibrate";
    private static final boolean DEBUG = false;

    /**
     * Preset durations in milliseconds for vibrate(Context, long).
     */
    public static final long SHORT_VIB   = 50;
    public static final long NORMAL_VIB  = 100;
    public static final long LONG_VIB    = 200;

    public static void vibrate(Context context, long duration) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    /**
     * pattern alternates off and on times in milliseconds, starting with a delay; repeat is the
     * index to loop from, or -1 to play once. E.g. {0, 100, 50, 100} with -1 buzzes twice.
     */
    public static void vibrate(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeat);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
