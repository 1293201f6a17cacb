/*
 * Schedules one wake-up broadcast at a time for the configured action, which defaults to a minute
 * tick. start cancels any pending alarm and then sets a single alarm, either at the time the
 * callback returns or at the next whole minute. Because each alarm fires once, start has to be
 * called again for each further tick.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.AlarmManagerCompat;

public class SAlarmService {
    private static final String TAG = "SAlarmService";

    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";
    private static final int MINUTE_INTERVAL = 60000;

    private String mActionName;
    private Context mContext;
    private PendingIntent mPi;
    private AlarmManager mAlarmManager;
    private TickCallback mTickCallback;

    private static final boolean DEBUG = false;

    public interface TickCallback {
        /**
         * Returns the next trigger time as wall-clock milliseconds, because it is used with
         * RTC_WAKEUP.
         */
        long next();
    }

    public SAlarmService(Context context) {
        this(context, null);
    }

    public SAlarmService(Context context, String actionName) {
        mContext = context;
        if (actionName == null || actionName.isEmpty()) {
            mActionName = ACTION_MINUTE_TICK;
        } else {
            mActionName = actionName;
        }
    }

    public void setTickCallback(TickCallback tickCallback) {
        mTickCallback = tickCallback;
    }

    public void start() {
        stop();
        // The PendingIntent is built only once and then reused, so that cancel in stop matches the
        // alarm that was set.
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mActionName);
            mPi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        }
        long next;
        if (mTickCallback != null) {
            next = mTickCallback.next();
        } else {
            // Rounds up to the next minute boundary: at 125000 ms, 125000/60000 = 2, plus one is
            // 3, times 60000 is 180000; exactly 120000 also gives 180000, never the current
            // instant.
            next = (System.currentTimeMillis() / MINUTE_INTERVAL + 1) * MINUTE_INTERVAL;
        }
        if (SBuild.isMarshmallow()) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(mAlarmManager, AlarmManager.RTC_WAKEUP, next, mPi);
        } else if (SBuild.isKitKat()) {
            AlarmManagerCompat.setExact(mAlarmManager, AlarmManager.RTC_WAKEUP, next, mPi);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, next, mPi);
        }
    }

    public void stop() {
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPi);
        }
    }

    private static void log(String s) {
    }
}
