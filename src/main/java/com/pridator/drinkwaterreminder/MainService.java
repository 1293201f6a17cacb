/*
 * Runs as a started, unbound service that keeps the reminder checks going in the background.
 * onCreate loads Configs, optionally promotes the service to the foreground with the status
 * notification, and registers a receiver for clock ticks, time and date changes, the alarm
 * service's minute tick, and a stop-foreground request. It also loads the tones, creates the
 * SAlarmService and starts a background HandlerThread. Each onStartCommand restarts the alarm
 * service and posts a message so that DataController.checkForNotification runs on that thread,
 * while receiver events run checks and restart the alarm service on the main thread. onDestroy
 * undoes the setup, and the static start() stops any running instance before starting a new one in
 * the mode that Configs selects.
 */
package com.pridator.drinkwaterreminder;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;

public class MainService extends Service {
    /**
     * The receiver acts on this action only when EXTRA_FOREGROUND_PKG_NAME equals this app's
     * package name; otherwise it just restarts the alarm service.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVCIE = "ACTION_STOP_FOREGROUND_SERVCIE";
    public static final String EXTRA_FOREGROUND_PKG_NAME = "EXTRA_FOREGROUND_PKG_NAME";

    private static final String TAG = "MainService";
    private static final boolean DEBUG = false;

    private BasicReceiver mBasicReceiver;
    private ServiceHandler mServiceHandler;
    private SAlarmService mAlarmService;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        log("MainService onCreate.");
        super.onCreate();

        // Configs must be loaded before isNotificationWindowOn and getToneIdArray are read below.
        Configs.load(getBaseContext());

        // Promotion happens here under the same Configs check that start() uses to pick
        // startForegroundService, so a foreground start is always followed by startForeground; the
        // flag records that the notification is showing.
        if (Configs.isNotificationWindowOn()) {
            Notification notify = DataController.getInstance(getBaseContext()).getServiceNotification(getBaseContext());
            startForeground(SNotification.SERVICE_NOTIFICATION_ID, notify);
            Configs.setForegroundNotifyEnabled(true);
        }

        registerBasicReceiver();

        SNotifySounds.load(this, Configs.getToneIdArray());
        // The receiver is already registered, but its callbacks run on the main thread and so
        // cannot fire before onCreate returns with mAlarmService set.
        mAlarmService = new SAlarmService(this);

        // Background priority keeps checkForNotification off the main thread; the looper is quit
        // in onDestroy.
        HandlerThread thread = new HandlerThread("MainService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("MainService onStartCommand");

        if (mAlarmService != null)
            mAlarmService.start();

        // The start id travels in arg1, but handleMessage does not read it; each start simply
        // queues one notification check.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // START_STICKY lets the system recreate the service with a null intent; this method never
        // reads the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("MainService onDestroy.");

        // The receiver is unregistered before the alarm service stops, so no later broadcast calls
        // start() on it.
        unregisterBasicReceiver();
        mAlarmService.stop();

        // STOP_FOREGROUND_REMOVE also removes the foreground notification.
        if (SBuild.isOreo())
            stopForeground(STOP_FOREGROUND_REMOVE);

        SNotifySounds.release();
        // quitSafely lets messages that are already due finish before the worker thread's looper
        // ends.
        mServiceHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    private void registerBasicReceiver() {
        if (mBasicReceiver == null)
            mBasicReceiver = new BasicReceiver();

        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code,
        // which is why the filter is built here.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        filter.addAction(ACTION_STOP_FOREGROUND_SERVCIE);
        registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            String action = intent.getAction();
            // Every handled branch ends with mAlarmService.start(), so each event restarts the
            // alarm service after its own work.
            switch (action) {
                case Intent.ACTION_TIME_TICK:
                    log("ACTION_TIME_TICK");
                    mAlarmService.start();
                    break;
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                    log("ACTION_TIME_CHANGED|ACTION_DATE_CHANGED");
                    // After a clock or date jump, the notification check, the ongoing notification
                    // and the widgets are all refreshed so they reflect the new time.
                    DataController.checkForNotification(getBaseContext());
                    DataController.getInstance(getBaseContext()).updateServiceNotification(getBaseContext());
                    DataController.updateWidgets(getBaseContext());
                    mAlarmService.start();
                    break;
                case SAlarmService.ACTION_MINUTE_TICK:
                    log("SAlarmService.ACTION_MINUTE_TICK");
                    DataController.checkForNotification(getBaseContext());
                    mAlarmService.start();
                    break;
                case ACTION_STOP_FOREGROUND_SERVCIE:
                    log("ACTION_STOP_FOREGROUND_SERVCIE");
                    String pkg = intent.getStringExtra(EXTRA_FOREGROUND_PKG_NAME);
                    log("BasicReceiver getPackageName " + context.getPackageName() + " pkg " + pkg);
                    // Only a request that names this app's own package turns the window off; a
                    // missing or different extra changes nothing.
                    if (pkg != null && pkg.equals(context.getPackageName())) {
                        Configs.setNotificationWindowOn(false);
                        // The settings change is announced by broadcast, stopForeground(true)
                        // removes the notification, and the flag is cleared to match.
                        context.sendBroadcast(new Intent("com.pridator.drinkwaterreminder.action.ACTION_UPDATE_SETTINGS"));
                        stopForeground(true);
                        Configs.setForegroundNotifyEnabled(false);
                    }
                    mAlarmService.start();
                    break;
            }
        }
    }

    /**
     * Stops any running instance first and then starts it again. On Oreo and later with the
     * notification window on, it uses startForegroundService, which onCreate answers with
     * startForeground. Any exception is only logged.
     */
    public static void start(Context context) {
        try {
            context.stopService(new Intent(context, MainService.class));
            if (SBuild.isOreo() && Configs.isNotificationWindowOn())
                ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
            else
                context.startService(new Intent(context, MainService.class));

        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the background HandlerThread, once for each onStartCommand.
            DataController.checkForNotification(getBaseContext());
        }
    }

    private static void log(String msg) {
        // With DEBUG false, nothing is logged.
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
