/*
 * Robolectric tests that read the NotificationManager shadow, the service's foreground state and
 * the widget's views after DataController's notification, service and widget calls. Reminders and
 * the weekly report are driven by calling checkForNotification directly and are counted by title,
 * so one kind can be told from the others. The service and widget tests idle the main looper so
 * posted work finishes before views are read. Unlike DataControllerTest, setUp does not call init.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/**
 * Reminder and weekly report notifications, the ongoing notification of MainService and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class DrinkingNotificationsTest {
    private Context mContext;
    private DataController mDc;
    private ShadowNotificationManager mNm;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Configs.load(mContext);
        mDc = DataController.getInstance(mContext);
        // The shadow lists every notification posted through the system service.
        mNm = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int countTitled(int titleRes) {
        int n = 0;
        for (Notification notification : mNm.getAllNotifications()) {
            // Compares the EXTRA_TITLE text with the string resource.
            if (mContext.getString(titleRes).equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                n++;
        }
        return n;
    }

    @Test
    public void aDueReminderPostsOnceWithTheDefaultPhrase() {
        // A reminder at the current clock is due now.
        int clock = SDateTime.getClock(SDateTime.getEpochTime());
        mDc.addReminder(clock);
        DataController.checkForNotification(mContext);
        DataController.checkForNotification(mContext);
        // Checking twice still posts only one, so a due reminder fires once.
        assertEquals(1, countTitled(R.string.notify_title));
        Notification n = mNm.getAllNotifications().get(0);
        // With no phrase set, the text is def_notify_phrase.
        assertEquals(mContext.getString(R.string.def_notify_phrase), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aReminderOffForTodayOrSwitchedOffStaysSilent() {
        int clock = SDateTime.getClock(SDateTime.getEpochTime());
        int weekday = SDateTime.getDepochWeekday(SDateTime.getDepoch(0));
        mDc.addReminder(clock);
        // With today's weekday off, nothing posts.
        mDc.updateReminder(clock, clock, DataController.setReminderWeekdayOn(0xff, weekday, false));
        DataController.checkForNotification(mContext);
        // With the switch off and every weekday on, still nothing posts.
        mDc.updateReminder(clock, clock, DataController.setReminderEnabled(0xff, false));
        DataController.checkForNotification(mContext);
        assertEquals(0, countTitled(R.string.notify_title));

        Configs.setNotifyPhrase("Sip!");
        mDc.updateReminder(clock, clock, 0xff);
        // The silent checks did not use up the reminder, so this one posts, using the phrase from
        // Configs.
        DataController.checkForNotification(mContext);
        assertEquals("Sip!", mNm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theWeeklyReportGoesOutOnceAWeek() {
        int today = SDateTime.getDepoch(0);
        // E.g. weekday index 3 gives today - 3, the week's first day.
        int weekBegin = today - SDateTime.getDepochWeekday(today);
        Configs.setWakeUpTime(0);
        // Three days before weekBegin falls in the previous week; 2500 is over the 2000 goal.
        mDc.addRecord(SDateTime.getDayBeginEpoch(weekBegin - 3) + 3600 * 12, 0, 2500, 2000);
        DataController.checkForNotification(mContext);
        DataController.checkForNotification(mContext);
        assertEquals(1, countTitled(R.string.weekly_report_title));
        // The second check posts nothing, and the send date saved is today.
        assertEquals(today, Configs.getWeeklyReportNotifyDate());

        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Configs.setWeeklyReportNotifyDate(weekBegin - 1); // as if last sent in the week before
        DataController.checkForNotification(mContext);
        // A saved date before this week lets the report go out again.
        assertEquals(1, countTitled(R.string.weekly_report_title));
    }

    @Test
    public void theServiceRunsInTheForegroundUntilTheOffActionTurnsTheWindowOff() {
        Configs.setNotificationWindowOn(true);
        Configs.setDailyGoal(2000);
        mDc.addRecord(1, 500, 2000);
        // Creating the service puts it in the foreground right away, since the window is on.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(SNotification.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        FrameLayout parent = new FrameLayout(mContext);
        // The RemoteViews are applied into a throwaway FrameLayout so their texts can be read.
        View view = n.contentView.apply(mContext, parent);
        TextView content = view.findViewById(R.id.notify_svc_tv_content);
        // 500 of 2000 is 25%.
        assertEquals("500ml / 2000ml (25%)", content.getText().toString());

        view.findViewById(R.id.notify_svc_tv_off).performClick();
        // Idling runs the off action's posted work before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Configs.isNotificationWindowOn());
        assertTrue(shadowOf(service).isForegroundStopped());

        // with the window off, a drink refreshes no ongoing notification
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        mDc.updateServiceNotification(mContext);
        assertEquals(0, mNm.size());
    }

    @Test
    public void theWidgetShowsTodaysTotal() {
        Configs.setDailyGoal(1800);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mContext));
        // A widget of StandardWidgetProvider with its layout, whose views are read back below.
        int id = widgets.createWidget(StandardWidgetProvider.class, R.layout.widget_standard);
        mDc.addRecord(0, 350, 1800);
        DataController.updateWidgets(mContext);
        shadowOf(Looper.getMainLooper()).idle();
        TextView ml = widgets.getViewFor(id).findViewById(R.id.wdg_std_tv_ml);
        TextView goal = widgets.getViewFor(id).findViewById(R.id.wdg_std_tv_goal);
        assertEquals("350ml", ml.getText().toString());
        // The goal label is the goal string, a space and the daily goal.
        assertEquals(mContext.getString(R.string.goal) + " 1800ml", goal.getText().toString());
    }
}
