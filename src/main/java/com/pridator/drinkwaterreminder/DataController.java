/*
 * Stores drinks, per-day totals with goal streaks, and reminder times in three SQLite tables, and
 * drives the app's reminder and weekly-report notifications, ongoing notification, widgets and
 * sharing from them. Callers reach the single instance through getInstance. addRecord and
 * removeRecord keep the days table in step with the records table, then recount streaks from the
 * touched day onward through updateCombos. checkForNotification runs on a timer: it reads Configs,
 * finds the latest due reminder and the weekly report date, and posts through the cached
 * SNotification objects. Reads turn the string maps from SDbQuery into ReportItem, ReminderItem
 * and StatInfo, and toInt reads any missing or bad value as 0.
 */
package com.pridator.drinkwaterreminder;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's data: drink records, per-day sums with their streaks, and reminders, kept in SQLite
 * through SDbQuery. Every SDbQuery call closes the database, so all database work runs under the
 * instance lock.
 */
class DataController {
    private static final boolean DEBUG = false;
    private static final String TAG = "DataController";

    private static final String DB_NAME = "drink.db";
    private static final int DB_VERSION = 1;
    /**
     * A depoch is a day number (today - 1 is yesterday) and a clock is minutes into the day, as
     * checkForNotification shows by adding clock * 60 to the day's begin epoch.
     */
    private static final String T_RECORDS = "records";
    private static final String T_DAYS = "days";
    private static final String T_REMINDERS = "reminders";

    /**
     * Reminder flags: one bit switches the reminder on, bits 0..6 are the weekdays, as indexed by
     * SDateTime.getDepochWeekday. 0xff is on for every day.
     */
    private static final int REMINDER_ENABLED = 0x80;
    static final int REMINDER_DEFAULT_FLAGS = 0xff;

    // Bits of Configs.getNotifyWays().
    private static final int NOTIFY_WAY_RING = 1;
    private static final int NOTIFY_WAY_VIBRATE = 2;

    /**
     * A reminder missed by at most this many minutes (the job runs less often than the service)
     * still fires.
     */
    private static final int NOTIFY_LATE_MINUTES = 15;

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Replaced whenever getInstance sees another application context, so later calls never use one
     * built on an older context.
     */
    private static DataController sInstance;

    private final Context mContext;
    /**
     * Opened lazily by db(). Every query builder in this class starts from it.
     */
    private SDbQuery mDb;
    // Kept so reminders reuse one notification id and channel; rebuilt when the notify ways change.
    private SNotification mReminderNotification;
    private int mReminderNotifyWays = -1;
    /**
     * Built on the first weekly report and reused after that; it never depends on the notify ways.
     */
    private SNotification mReportNotification;

    private DataController(Context context) {
        // Holds the application context, which getInstance compares against, so the singleton is
        // tied to no single screen.
        mContext = context.getApplicationContext();
    }

    /**
     * One instance per application object.
     */
    static synchronized DataController getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext())
            sInstance = new DataController(context);
        return sInstance;
    }

    /**
     * Opens the database; repeated calls do nothing more.
     */
    synchronized void init() {
        db();
    }

    private SDbQuery db() {
        if (mDb == null) {
            // onCreate runs only when the database file is first made; onUpgrade is empty.
            mDb = new SDbQuery(mContext, DB_NAME, DB_VERSION, new SOnDbEventHandler() {
                @Override
                public void onCreate(SDbQuery db) {
                    db.createTable(T_RECORDS, "id INTEGER PRIMARY KEY AUTOINCREMENT, depoch INTEGER, clock INTEGER, "
                            + "ml INTEGER, cup INTEGER, combo INTEGER, goal INTEGER, created_at INTEGER");
                    // depoch keys days and clock keys reminders, so there is at most one row per
                    // day and one reminder per minute; dayRow, addReminder and updateReminder rely
                    // on this.
                    db.createTable(T_DAYS, "depoch INTEGER PRIMARY KEY, goal INTEGER, day_sum INTEGER, combo INTEGER");
                    db.createTable(T_REMINDERS, "clock INTEGER PRIMARY KEY, flags INTEGER");
                }

                @Override
                public void onUpgrade(SDbQuery db, int oldVersion, int newVersion) {
                }
            });
        }
        return mDb;
    }

    /**
     * The query on one day's row of the days table.
     */
    private SDbQuery.Query dayRow(int depoch) {
        // Since depoch is the key, the query matches zero or one row. It serves reads, updates and
        // deletes of a single day.
        return db().table(T_DAYS).where("depoch", "=", "" + depoch);
    }

    /**
     * The goal in force: the one set, or else the recommended goal rounded down to 50 ml.
     */
    static int getGoal() {
        int goal = Configs.getDailyGoal();
        if (goal <= 0)
            goal = (Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight()) / Configs.GOAL_STEP) * Configs.GOAL_STEP;
        return goal;
    }

    // ---------------------------------------------------------------- records

    void addRecord(int cupIconId, int ml, int goal) {
        // Stamps the drink with the current epoch second.
        addRecord(SDateTime.getEpochTime(), cupIconId, ml, goal);
    }

    /**
     * Records a drink at epochSec and adds it to that day's sum, whose goal becomes the one given.
     */
    synchronized void addRecord(int epochSec, int cupIconId, int ml, int goal) {
        int depoch = SDateTime.getDepoch(epochSec);
        HashMap<String, String> day = dayRow(depoch).first();
        HashMap<String, String> values = new HashMap<>();
        values.put("goal", "" + goal);
        if (day == null) {
            values.put("depoch", "" + depoch);
            values.put("day_sum", "" + ml);
            values.put("combo", "0");
            db().table(T_DAYS).insert(values);
        } else {
            // Only day_sum and goal change here; the stored combo is redone by updateCombos below.
            values.put("day_sum", "" + (toInt(day.get("day_sum")) + ml));
            dayRow(depoch).update(values);
        }
        // Runs before the record insert, so the combo read next already holds the new streak. For
        // example, yesterday at 3 and today reaching its goal with this drink makes today 4, and
        // the record stores 4.
        updateCombos(depoch);

        values = new HashMap<>();
        values.put("depoch", "" + depoch);
        values.put("clock", "" + SDateTime.getClock(epochSec));
        values.put("ml", "" + ml);
        values.put("cup", "" + cupIconId);
        // max over the single day row yields that day's combo.
        values.put("combo", "" + dayRow(depoch).max("combo"));
        values.put("goal", "" + goal);
        values.put("created_at", "" + epochSec);
        db().table(T_RECORDS).insert(values);
    }

    /**
     * Removes record id, taking its ml off its day; a day left empty is dropped.
     */
    synchronized void removeRecord(int id, int depoch, int ml, int combo, int createdAt) {
        // depoch and ml come from the caller, not from the deleted row, so they must match the
        // record or the day sum drifts.
        db().table(T_RECORDS).where("id", "=", "" + id).delete();
        HashMap<String, String> day = dayRow(depoch).first();
        if (day == null)
            return;
        int sum = toInt(day.get("day_sum")) - ml;
        // At zero or below the day row goes, so a recount sees a gap and breaks the streak across
        // that day.
        if (sum <= 0) {
            dayRow(depoch).delete();
        } else {
            HashMap<String, String> values = new HashMap<>();
            values.put("day_sum", "" + sum);
            dayRow(depoch).update(values);
        }
        // For example, dropping day 11's only record deletes its row; day 12 then no longer
        // follows day 10, so its streak restarts at 1 and every later day is recounted from there.
        updateCombos(depoch);
    }

    synchronized void removeAllRecords() {
        // Reminders are kept; only drink history and day rows are removed.
        db().table(T_RECORDS).delete();
        db().table(T_DAYS).delete();
    }

    /**
     * Recounts the streaks from depoch on: a day that meets its goal continues the streak of the
     * day before it, any other day ends it.
     */
    private void updateCombos(int depoch) {
        // depoch - 1 is included so the day before can hand its stored streak on.
        List<HashMap<String, String>> days = db().table(T_DAYS).where("depoch", ">=", "" + (depoch - 1))
                .orderBy("depoch", "asc").get();
        if (days == null)
            return;
        // If the day before has no row, the first row read is depoch itself with prevCombo 0, so a
        // met goal there starts at 1.
        int prevDepoch = depoch - 1;
        int prevCombo = 0;
        for (HashMap<String, String> day : days) {
            int d = toInt(day.get("depoch"));
            int combo = toInt(day.get("day_sum")) >= toInt(day.get("goal")) ? 1 : 0;
            // Any missing day between two rows resets the streak, even if both rows met their
            // goals.
            if (combo > 0 && d == prevDepoch + 1)
                combo += prevCombo;
            // For example, with day 10 stored at 3 and days 11 and 12 meeting their goals,
            // updateCombos(11) keeps 3 for day 10, writes 4 for day 11 and 5 for day 12.
            if (d < depoch) {
                // The day before keeps its streak; it only carries it on.
                combo = toInt(day.get("combo"));
            } else if (combo != toInt(day.get("combo"))) {
                HashMap<String, String> values = new HashMap<>();
                values.put("combo", "" + combo);
                dayRow(d).update(values);
            }
            prevDepoch = d;
            prevCombo = combo;
        }
    }

    synchronized int getTodayTotal() {
        // Sums the single day row of today, the depoch of getDepoch(0).
        return dayRow(SDateTime.getDepoch(0)).sum("day_sum");
    }

    /**
     * Today's latest record, or null when nothing was drunk today.
     */
    synchronized ReportItem getLastReport() {
        // byTime("desc") puts the latest created_at first, with id breaking ties.
        HashMap<String, String> row = db().table(T_RECORDS).where("depoch", "=", "" + SDateTime.getDepoch(0))
                .orderBy(byTime("desc")).first();
        return row == null ? null : toReportItem(row);
    }

    synchronized List<SListViewItem> getReports(int depoch) {
        List<SListViewItem> list = new ArrayList<>();
        List<HashMap<String, String>> rows = db().table(T_RECORDS).where("depoch", "=", "" + depoch)
                .orderBy(byTime("asc")).get();
        if (rows != null) {
            for (HashMap<String, String> row : rows)
                list.add(toReportItem(row));
        }
        return list;
    }

    /**
     * Records made in the same second keep their insert order through the autoincrement id.
     */
    private static List<SDbQuery.OrderClause> byTime(String direction) {
        List<SDbQuery.OrderClause> order = new ArrayList<>();
        order.add(new SDbQuery.OrderClause("created_at", direction));
        order.add(new SDbQuery.OrderClause("id", direction));
        return order;
    }

    /**
     * The record's goal column is not carried into the item.
     */
    private static ReportItem toReportItem(HashMap<String, String> row) {
        ReportItem item = new ReportItem();
        item.id = toInt(row.get("id"));
        item.depoch = toInt(row.get("depoch"));
        item.clock = toInt(row.get("clock"));
        item.ml = toInt(row.get("ml"));
        item.cup = toInt(row.get("cup"));
        item.combo = toInt(row.get("combo"));
        item.createdAt = toInt(row.get("created_at"));
        return item;
    }

    /**
     * The day's sum against its goal (the goal in force for a day without one), at most 100.
     */
    synchronized int getDayPercent(int depoch) {
        HashMap<String, String> day = dayRow(depoch).first();
        if (day == null)
            return 0;
        int goal = toInt(day.get("goal"));
        if (goal <= 0)
            goal = getGoal();
        // Integer math truncates. A sum of 1500 against 2000 gives 75, 1999 gives 99, and 2600
        // gives 130, capped to 100.
        return Math.min(100, toInt(day.get("day_sum")) * 100 / goal);
    }

    /**
     * The first day with a record; 0 when there is none.
     */
    synchronized int getInitialDepoch() {
        return db().table(T_RECORDS).min("depoch");
    }

    synchronized int getLastDepoch() {
        // The latest day with a record, found the same way as getInitialDepoch.
        return db().table(T_RECORDS).max("depoch");
    }

    /**
     * The days from depochStart to depochEnd (both included) that have records, keyed by depoch.
     */
    synchronized SparseArray<StatInfo> getStatInfo(int depochStart, int depochEnd) {
        SparseArray<StatInfo> infos = new SparseArray<>();
        // Days with no row are left out, so callers read a missing key as nothing drunk.
        List<HashMap<String, String>> rows = db().table(T_DAYS).where("depoch", ">=", "" + depochStart)
                .where("depoch", "<=", "" + depochEnd).get();
        if (rows == null)
            return infos;
        for (HashMap<String, String> row : rows) {
            StatInfo info = new StatInfo();
            info.depoch = toInt(row.get("depoch"));
            info.daySum = toInt(row.get("day_sum"));
            info.goal = toInt(row.get("goal"));
            if (info.goal <= 0)
                info.goal = getGoal();
            // Keyed by depoch, so callers look days up directly rather than by position.
            infos.put(info.depoch, info);
        }
        return infos;
    }

    /**
     * The streak that goes on today: today's if today's goal is met, else yesterday's.
     */
    synchronized int getCurCombo() {
        int today = SDateTime.getDepoch(0);
        int combo = dayRow(today).max("combo");
        // For example, before today's goal is met, today's combo is 0, so yesterday's 5 is shown
        // as the streak still alive.
        if (combo <= 0)
            combo = dayRow(today - 1).max("combo");
        return combo;
    }

    synchronized int getMaxCombo() {
        // Since a streak counts up day by day, the largest stored combo is the longest streak
        // ever.
        return db().table(T_DAYS).max("combo");
    }

    // ---------------------------------------------------------------- reminders

    /**
     * The reminders by clock, then the row that adds one.
     */
    synchronized List<SListViewItem> getReminderList() {
        List<SListViewItem> list = new ArrayList<>();
        List<HashMap<String, String>> rows = db().table(T_REMINDERS).orderBy("clock", "asc").get();
        if (rows != null) {
            for (HashMap<String, String> row : rows) {
                ReminderItem item = new ReminderItem(ReminderItem.ITEM_TYPE_NORMAL);
                item.clock = toInt(row.get("clock"));
                item.flags = toInt(row.get("flags"));
                list.add(item);
            }
        }
        // The add row is always last, even when there are no reminders.
        list.add(new ReminderItem(ReminderItem.ITEM_TYPE_ADD));
        return list;
    }

    /**
     * Adds a reminder on every day; a clock that already has one is left as it is.
     */
    synchronized void addReminder(int clock) {
        // clock is the primary key, so an existing row is checked for before inserting.
        if (db().table(T_REMINDERS).where("clock", "=", "" + clock).first() != null)
            return;
        HashMap<String, String> values = new HashMap<>();
        values.put("clock", "" + clock);
        // The default sets REMINDER_ENABLED and all seven weekday bits.
        values.put("flags", "" + REMINDER_DEFAULT_FLAGS);
        db().table(T_REMINDERS).insert(values);
    }

    /**
     * Moves the reminder at oldClock to newClock with the given flags. A reminder already at
     * newClock is replaced by the moved one.
     */
    synchronized void updateReminder(int oldClock, int newClock, int flags) {
        if (newClock != oldClock)
            db().table(T_REMINDERS).where("clock", "=", "" + newClock).delete();
        HashMap<String, String> values = new HashMap<>();
        values.put("clock", "" + newClock);
        values.put("flags", "" + flags);
        db().table(T_REMINDERS).where("clock", "=", "" + oldClock).update(values);
    }

    synchronized void removeReminder(int clock) {
        db().table(T_REMINDERS).where("clock", "=", "" + clock).delete();
    }

    static boolean reminderEnabled(int flags) {
        return (flags & REMINDER_ENABLED) != 0;
    }

    static int setReminderEnabled(int flags, boolean on) {
        // Only the enable bit changes. For example, 0xff switched off becomes 0x7f and keeps all
        // its weekdays.
        return on ? flags | REMINDER_ENABLED : flags & ~REMINDER_ENABLED;
    }

    static boolean reminderWeekdayOn(int flags, int day) {
        // For example, day 2 tests bit 1 << 2, which is 4.
        return (flags & (1 << day)) != 0;
    }

    static int setReminderWeekdayOn(int flags, int day, boolean on) {
        return on ? flags | (1 << day) : flags & ~(1 << day);
    }

    /**
     * Today's next switched-on reminder after now, as a clock string; null when none is left today.
     */
    synchronized String getNextReminderClock(Context context) {
        // Only reminders after the current minute of today are read, so late in the day this gives
        // null even if one is set for tomorrow morning.
        int now = SDateTime.getClock(SDateTime.getEpochTime());
        int weekday = SDateTime.getDepochWeekday(SDateTime.getDepoch(0));
        List<HashMap<String, String>> rows = db().table(T_REMINDERS).where("clock", ">", "" + now)
                .orderBy("clock", "asc").get();
        if (rows != null) {
            for (HashMap<String, String> row : rows) {
                int flags = toInt(row.get("flags"));
                if (reminderEnabled(flags) && reminderWeekdayOn(flags, weekday))
                    return SDateTime.getClockString(context, toInt(row.get("clock")));
            }
        }
        return null;
    }

    /**
     * The clock of today's latest switched-on reminder at or before clock; -1 when none.
     */
    private synchronized int getDueReminderClock(int clock, int weekday) {
        // Sorted descending, so the first row that is on for the weekday is the latest due one.
        List<HashMap<String, String>> rows = db().table(T_REMINDERS).where("clock", "<=", "" + clock)
                .orderBy("clock", "desc").get();
        if (rows != null) {
            for (HashMap<String, String> row : rows) {
                int flags = toInt(row.get("flags"));
                if (reminderEnabled(flags) && reminderWeekdayOn(flags, weekday))
                    return toInt(row.get("clock"));
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- notifications

    /**
     * Runs every minute from any thread while notifications are on: posts a due reminder once
     * (with the tone and the notify ways chosen), and once a week the report of the week before.
     */
    static synchronized void checkForNotification(Context context) {
        if (context == null)
            return;
        // Configs are reloaded on every call so settings saved elsewhere are seen.
        Configs.load(context);
        if (!Configs.isNotificationOn())
            return;
        // A static method, so it holds the class lock; the instance methods it calls take the
        // instance lock in turn.
        DataController dc = getInstance(context);
        int now = SDateTime.getEpochTime();
        int today = SDateTime.getDepoch(now);
        int clock = SDateTime.getClock(now);
        int weekday = SDateTime.getDepochWeekday(today);

        int dueClock = dc.getDueReminderClock(clock, weekday);
        // For example, with a reminder at 480 (8:00) and a check at 490, 490 - 480 = 10 is under
        // 15, so it fires; at 495 it is too late and is skipped.
        if (dueClock >= 0 && clock - dueClock < NOTIFY_LATE_MINUTES) {
            int dueTime = SDateTime.getDayBeginEpoch(today) + dueClock * 60;
            // Storing the reminder's own due time, not now, means the checks at 491, 492 and so on
            // find dueTime not greater than the last one and post nothing more.
            if (dueTime > Configs.getLastNotifyTime()) {
                Configs.setLastNotifyTime(dueTime);
                dc.notifyReminder(context);
            }
        }

        // The weekly report goes out at the first check of a new week from the wake-up time on.
        int weekBegin = today - weekday;
        // weekBegin is today minus its weekday index. Storing today makes every later check this
        // week fail the < weekBegin test until the next week begins.
        if (Configs.getWeeklyReportNotifyDate() < weekBegin && clock >= Configs.getWakeUpTime()) {
            Configs.setWeeklyReportNotifyDate(today);
            // weekBegin - 7 is the first day of the previous week.
            dc.notifyWeeklyReport(context, weekBegin - 7);
        }
    }

    private void notifyReminder(Context context) {
        int ways = Configs.getNotifyWays();
        // Rebuilt when the ways change, because the vibrate choice is fixed when the SNotification
        // is made.
        if (mReminderNotification == null || ways != mReminderNotifyWays) {
            mReminderNotification = new SNotification(context.getApplicationContext(), R.drawable.ic_notify_small,
                    R.drawable.ic_notify_large, false, (ways & NOTIFY_WAY_VIBRATE) != 0);
            mReminderNotifyWays = ways;
        }
        String phrase = Configs.getNotifyPhrase();
        if (phrase == null || phrase.isEmpty())
            phrase = context.getString(R.string.def_notify_phrase);
        mReminderNotification.send(context.getString(R.string.notify_title), phrase, MainActivity.class);
        if ((ways & NOTIFY_WAY_RING) != 0) {
            // The tone ids are loaded before playing, and the tone is played apart from the
            // notification itself.
            SNotifySounds.load(context.getApplicationContext(), Configs.getToneIdArray());
            SNotifySounds.play(Configs.getToneId(Configs.getTone()));
        }
    }

    /**
     * The total and the days that met their goal in the 7 days from weekBegin; nothing when that
     * week has no record.
     */
    private void notifyWeeklyReport(Context context, int weekBegin) {
        SparseArray<StatInfo> infos = getStatInfo(weekBegin, weekBegin + 6);
        if (infos.size() == 0)
            return;
        int sum = 0;
        int accDays = 0;
        for (int i = 0; i < infos.size(); i++) {
            StatInfo info = infos.valueAt(i);
            sum += info.daySum;
            // Each goal is already filled in by getStatInfo when a day stored none.
            if (info.daySum >= info.goal)
                accDays++;
        }
        // Built on first use and then reused.
        if (mReportNotification == null)
            mReportNotification = new SNotification(context.getApplicationContext(), R.drawable.ic_notify_small,
                    R.drawable.ic_notify_large, false, false);
        mReportNotification.send(context.getString(R.string.weekly_report_title),
                context.getString(R.string.weekly_report_total) + " " + StatInfo.getCapacityString(context, sum) + ", "
                        + context.getString(R.string.weekly_report_achieved) + " " + accDays
                        + context.getString(R.string.slib_unit_day),
                StatActivity.class);
    }

    private String getServiceContent(Context context) {
        int goal = getGoal();
        int total = getTodayTotal();
        String unit = context.getString(R.string.unit_ml);
        // Not capped. For example, 2400 against a 2000 goal reads "2400 / 2000 (120%)", with the
        // ml unit after each number, unlike getDayPercent.
        return total + unit + " / " + goal + unit + " (" + (total * 100 / goal) + "%)";
    }

    /**
     * The ongoing notification's view: today's progress and the button that turns it off.
     */
    private RemoteViews getServiceViews(Context context, String title, String content) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_service);
        rv.setTextViewText(R.id.notify_svc_tv_title, title);
        rv.setTextViewText(R.id.notify_svc_tv_content, content);
        // The off button broadcasts MainService's stop action, carrying this package name in the
        // extra.
        Intent intent = new Intent(MainService.ACTION_STOP_FOREGROUND_SERVCIE);
        intent.putExtra(MainService.EXTRA_FOREGROUND_PKG_NAME, context.getPackageName());
        rv.setOnClickPendingIntent(R.id.notify_svc_tv_off,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }

    /**
     * The notification MainService runs in the foreground with.
     */
    Notification getServiceNotification(Context context) {
        String title = context.getString(R.string.notify_service_title);
        String content = getServiceContent(context);
        Notification notification = new SNotification(context, R.drawable.ic_notify_small, R.drawable.ic_notify_large)
                .get(title, content, MainActivity.class);
        // The custom layout replaces the default content view, which adds the off button.
        notification.contentView = getServiceViews(context, title, content);
        return notification;
    }

    /**
     * Refreshes the ongoing notification while the notification window is on.
     */
    void updateServiceNotification(Context context) {
        if (!Configs.isNotificationWindowOn())
            return;
        String title = context.getString(R.string.notify_service_title);
        String content = getServiceContent(context);
        // Sends the same title, content and custom views used by getServiceNotification.
        new SNotification(context, R.drawable.ic_notify_small, R.drawable.ic_notify_large)
                .send(title, content, getServiceViews(context, title, content), MainActivity.class);
    }

    // ---------------------------------------------------------------- widgets and sharing

    static void updateWidgets(Context context) {
        // Broadcasts the system update action to StandardWidgetProvider with every placed widget
        // id, so all of them redraw.
        Intent intent = new Intent(context, StandardWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, StandardWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Shares the app's store link as text.
     */
    static void share(Context context) {
        new SShare(context).share(context.getString(R.string.share_app_title),
                context.getString(R.string.share_app_text) + " " + STORE_URL + context.getPackageName());
    }

    private static int toInt(String s) {
        try {
            // parseInt throws NumberFormatException on null or non-numeric text, so absent columns
            // and empty results read as 0.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void log(String msg) {
        // DEBUG is false, so nothing is logged.
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
