/*
 * Builds and posts system notifications with a fixed small and large icon, optional sound and
 * vibration, and an optional activity to open on tap. Each instance holds one notification id. The
 * five-argument constructor takes the next value of a shared counter starting at 1000. The
 * three-argument constructor uses SERVICE_NOTIFICATION_ID, and only those instances get a
 * Notification back from get(), which builds without posting. send() and get() both go through
 * build(), which on Oreo and later first creates a channel named after the id, while check() is a
 * separate static helper that prompts the user when notifications are disabled.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

public class SNotification {
    private static final String TAG = "SNotification";
    private static final boolean DEBUG = false;

    /**
     * Id shared by every instance made with the three-argument constructor; get() compares mId
     * with it, so changing it at runtime changes which instances get() accepts.
     */
    public static int SERVICE_NOTIFICATION_ID = 999;

    private Context mContext;
    private int mIconSmall;
    private int mIconLarge;
    private boolean mNeedVib;
    private boolean mNeedRing;
    private int mId;
    /**
     * Counter for ids of ring/vibrate instances: the first gets 1000, the next 1001, and so on, so
     * each such instance posts into and replaces only its own notification slot.
     */
    private static int sId = 1000;

    public SNotification(Context context, int iconSmall, int iconLarge, boolean needRing, boolean needVibrate) {
        mContext = context;
        mIconSmall = iconSmall;
        mIconLarge = iconLarge;
        mNeedRing = needRing;
        mNeedVib = needVibrate;
        // Assign before incrementing so no two instances made through this constructor share an
        // id.
        mId = sId;
        sId++;
    }

    public SNotification(Context context, int iconSmall, int iconLarge) {
        mContext = context;
        mIconSmall = iconSmall;
        mIconLarge = iconLarge;
        mNeedVib = false;
        mNeedRing = false;
        // No counter step here, so every service-style instance posts under the same id and
        // replaces the previous notification.
        mId = SERVICE_NOTIFICATION_ID;
    }

    public void send(String title, String content) {
        send(title, content, null);
    }

    public void send(String title, String content, Class<?> targetCls) {
        send(title, content, null, targetCls);
    }

    /**
     * Posts under mId, so a later send on the same instance replaces the earlier notification
     * instead of adding one. A non-null rv is set after build and replaces the standard collapsed
     * layout built from title and content.
     */
    public void send(String title, String content, RemoteViews rv, Class<?> targetCls) {
        if (mContext == null) return;
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }
        Notification notification = build(title, content, targetCls);
        if (notification != null) {
            if (rv != null) notification.contentView = rv;
            nm.notify(mId, notification);
        }
    }

    public void cancel() {
        if (mContext == null) return;
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }
        // cancelAll removes every notification this app has posted, not only the one under mId.
        nm.cancelAll();
    }

    /**
     * Opens the prompt and returns true only when notifications are disabled for the app and the
     * stored config still allows the question; otherwise shows nothing and returns false.
     */
    public static boolean check(SActivityBase host) {
        if (!NotificationManagerCompat.from(host).areNotificationsEnabled() && SConfigsBase.needShowNotificationPermissionQuestion()) {
            SPromptWindow window = new SPromptWindow(host);
            window.setupButtons(
                    host.getString(R.string.slib_enable_now),
                    0,
                    host.getString(R.string.slib_do_not_bother),
                    1);
            window.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int ret) {
                    // Result 1 opens the system app details page for this package, where
                    // notifications can be enabled; result 2 stores that the question must not be
                    // shown again, so later calls return false.
                    if (ret == 1) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setData(Uri.fromParts("package", host.getPackageName(), null));
                        host.startActivity(localIntent);
                    } else if (ret == 2) {
                        SConfigsBase.setShowNotificationPermissionQuestion(false);
                    }
                }
            });
            window.open(0, host.getString(R.string.slib_notification_require_msg), null);
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no context or NotificationManager. On Oreo and later, sound,
     * vibration and lights come from the channel; earlier versions get them from setDefaults on
     * the builder.
     */
    private Notification build(String title, String content, Class<?> targetCls) {
        if (mContext == null) return null;
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return null;
        }
        NotificationCompat.Builder builder;
        if (SBuild.isOreo()) {
            // One channel per id, e.g. channel_1000. Creating a channel whose id already exists
            // does not change its importance, sound or vibration, so those are fixed by the first
            // build for that id.
            String channelId = "channel_" + mId;
            CharSequence channelName = mContext.getString(R.string.slib_notification);
            // Either flag raises importance to HIGH so the notification can make sound; with
            // neither, LOW posts it silently.
            int importance = (mNeedVib || mNeedRing) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (mNeedRing) {
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            channel.setDescription(DESC);
            channel.enableLights(mNeedVib || mNeedRing);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(mNeedVib);
            if (mNeedVib) {
                channel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});
            }
            nm.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            builder = new NotificationCompat.Builder(mContext);
            // Both flags give DEFAULT_ALL, ring only gives DEFAULT_SOUND, vibrate only gives
            // DEFAULT_VIBRATE, and neither gives 0 for a silent notification.
            builder.setDefaults(mNeedRing && mNeedVib ? Notification.DEFAULT_ALL
                    : (mNeedRing ? Notification.DEFAULT_SOUND
                    : (mNeedVib ? Notification.DEFAULT_VIBRATE : 0)));
        }
        // setPriority only takes effect before Oreo; from Oreo on, the channel importance chosen
        // above decides how intrusive the notification is.
        builder.setSmallIcon(mIconSmall).setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mIconLarge))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content) //通知首次出现在通知栏，带上升动画效果的
                .setAutoCancel(true)//设置通知被点击一次是否自动取消
                .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                .setWhen(System.currentTimeMillis());//设置通知时间，默认为系统发出通知的时间，通常不用设置

        if (targetCls != null) {
            Intent notificationIntent = new Intent();
            notificationIntent.setClass(mContext, targetCls);
            // NEW_TASK is required when an activity is started from outside an activity; CLEAR_TOP
            // reuses a running targetCls instance and closes the activities above it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With request code 0, taps on notifications targeting the same targetCls resolve to
            // one PendingIntent, which FLAG_UPDATE_CURRENT reuses and updates instead of creating
            // a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
        }

        return builder.build();
    }

    /**
     * Returns null unless this instance came from the three-argument constructor; the built
     * notification is not posted, so the caller decides how to show it.
     */
    public Notification get(String title, String content, Class<?> targetCls) {
        if (mId != SERVICE_NOTIFICATION_ID) {
            return null;
        }
        return build(title, content, targetCls);
    }

    private static final String DESC = "来自示例团队的提示";

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
