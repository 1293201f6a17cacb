/*
 * Job service with a fixed job id: schedule passes that id and this class, together with the
 * caller's handler, to the base class's schedule and returns that call's result.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.android.SJobServiceBase;

public class NotifyJobService extends SJobServiceBase {
    private static final String TAG = "NotifyJobService";
    private static final boolean DEBUG = false;
    private static final int NOTIFY_JOB_ID = 30000;

    public static boolean schedule(Context context, EventHandler handler) {
        return schedule(context, NOTIFY_JOB_ID, NotifyJobService.class, handler);
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
