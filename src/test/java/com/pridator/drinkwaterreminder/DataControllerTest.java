/*
 * Robolectric tests that drive DataController through its public calls on the test application and
 * check goals, percentages, streaks, per-day statistics and reminder storage. Each test starts
 * from Configs.load and DataController.init. Records are placed on chosen days through noon, and
 * depochOf turns calendar dates into day numbers with the same SDateTime calls the app uses.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The rules the drinking, report and statistics screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {
    private Context mContext;
    private DataController mDc;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Configs.load(mContext);
        mDc = DataController.getInstance(mContext);
        mDc.init();
    }

    /** 12:00 local time of the day depoch. */
    private static int noon(int depoch) {
        // Noon keeps a record twelve hours from either edge of its day.
        return SDateTime.getDayBeginEpoch(depoch) + 12 * 3600;
    }

    private static int depochOf(int year, int month, int day) {
        // month is a zero-based Calendar constant; the local 12:00 time in milliseconds becomes
        // seconds and then a day number.
        return SDateTime.getDepoch((int) (new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis() / 1000));
    }

    @Test
    public void goalFallsBackToTheRoundedRecommendationAndPercentIsCapped() {
        Configs.setHeight(163);
        Configs.setWeight(50.9f);
        assertEquals(2100, DataController.getGoal()); // (163 + 50) * 10 = 2130, down to 2100
        // Once a daily goal is set, it wins over the value worked out from height and weight.
        Configs.setDailyGoal(1500);
        assertEquals(1500, DataController.getGoal());

        int today = SDateTime.getDepoch(0);
        mDc.addRecord(0, 300, 1000);
        mDc.addRecord(0, 250, 1000);
        assertEquals(550, mDc.getTodayTotal());
        // The percent uses the goal stored with the records: 550 of 1000 is 55, even though the
        // daily goal is 1500.
        assertEquals(55, mDc.getDayPercent(today));
        mDc.addRecord(2, 800, 1000);
        // 1350 of 1000 would be 135, which is capped at 100; a day with no records gives 0.
        assertEquals(100, mDc.getDayPercent(today));
        assertEquals(0, mDc.getDayPercent(today - 1));
        assertEquals(800, mDc.getLastReport().ml);
    }

    @Test
    public void streaksBreakOnAMissedDayAndJoinWhenItIsFilled() {
        int d = SDateTime.getDepoch(0);
        for (int i = 4; i >= 2; i--)
            mDc.addRecord(noon(d - i), 1, 2000, 2000);
        mDc.addRecord(noon(d - 5), 1, 500, 2000); // below its goal
        // Yesterday has no record, so today's met goal starts a streak of 1. The longest streak is
        // d-4 to d-2, since d-5 fell short.
        mDc.addRecord(1, 2000, 2000);
        assertEquals(1, mDc.getCurCombo());
        assertEquals(3, mDc.getMaxCombo());

        List<SListViewItem> today = mDc.getReports(d);
        ReportItem item = (ReportItem) today.get(0);
        // removeRecord takes the stored fields of the item read back from getReports.
        mDc.removeRecord(item.id, item.depoch, item.ml, item.combo, item.createdAt);
        assertTrue(mDc.getReports(d).isEmpty());
        assertEquals(0, mDc.getCurCombo()); // today not met, yesterday missed

        mDc.addRecord(noon(d - 1), 3, 1000, 2000);
        // Neither 1000 record meets the 2000 goal alone; together they do, joining d-1 to the
        // three days before it. The second record is 60 seconds later, on the same day.
        mDc.addRecord(noon(d - 1) + 60, 3, 1000, 2000);
        assertEquals(4, mDc.getCurCombo()); // yesterday carries on the three days before it
        assertEquals(4, mDc.getMaxCombo());
        // The first recorded day is d-5 even though it missed its goal; the last is d-1 now that
        // today's record is gone.
        assertEquals(d - 5, mDc.getInitialDepoch());
        assertEquals(d - 1, mDc.getLastDepoch());
    }

    @Test
    public void statInfoKeepsToMonthAndYearEdges() {
        int dec31 = depochOf(2023, Calendar.DECEMBER, 31);
        int jan1 = depochOf(2024, Calendar.JANUARY, 1);
        int jan31 = depochOf(2024, Calendar.JANUARY, 31);
        int feb1 = depochOf(2024, Calendar.FEBRUARY, 1);
        // 2024 is a leap year, so February 29 exists; the five days sit on both sides of year and
        // month edges.
        int feb29 = depochOf(2024, Calendar.FEBRUARY, 29);
        for (int depoch : new int[]{dec31, jan1, jan31, feb1, feb29})
            mDc.addRecord(noon(depoch), 0, 1000, 1500);
        mDc.addRecord(noon(jan31) + 60, 0, 600, 1500);

        // January as the monthly page computes it
        int janEpoch = SDateTime.getMonthBegin(noon(jan31));
        // The range runs from the day number of January's first epoch to the day number of its
        // last.
        SparseArray<StatInfo> month = mDc.getStatInfo(SDateTime.getDepoch(janEpoch),
                SDateTime.getDepoch(SDateTime.getMonthEnd(janEpoch)));
        // Only January 1 and 31 fall inside; December 31 and February 1 on either side are left
        // out.
        assertEquals(2, month.size());
        // daySum adds 1000 and 600; goal is the 1500 stored with the records.
        assertEquals(1600, month.get(jan31).daySum);
        assertEquals(1500, month.get(jan31).goal);
        assertNull(month.get(dec31));
        assertNull(month.get(feb1));

        // February of a leap year ends on the 29th
        int febEpoch = SDateTime.getMonthBegin(noon(feb1));
        assertEquals(feb29, SDateTime.getDepoch(SDateTime.getMonthEnd(febEpoch)));
        // Both ends count: February 1 and February 29.
        assertEquals(2, mDc.getStatInfo(feb1, feb29).size());

        // 2023 as the yearly page computes it
        int start = SDateTime.getDepoch(SDateTime.getYearBegin(noon(dec31)));
        // Adding 366 days always lands in the next year. From January 1, 2023 it gives January 2,
        // 2024, whose year begins on January 1, 2024, and one day back is December 31, 2023.
        int end = SDateTime.getDepoch(SDateTime.getYearBegin(SDateTime.getDayBeginEpoch(start + 366))) - 1;
        SparseArray<StatInfo> year = mDc.getStatInfo(start, end);
        assertEquals(1, year.size());
        assertEquals(dec31, year.keyAt(0));
        assertEquals(jan1, end + 1);
    }

    @Test
    public void remindersAreKeyedByClockAndAMovedOneReplacesTheOneAtItsNewTime() {
        mDc.addReminder(540);
        mDc.addReminder(480);
        // A second reminder at an existing clock is not added again, which leaves two reminders
        // plus the add row.
        mDc.addReminder(480);
        List<SListViewItem> list = mDc.getReminderList();
        assertEquals(3, list.size());
        assertEquals(480, ((ReminderItem) list.get(0)).clock);
        // The list is sorted by clock, a new reminder gets flags 0xff, and the add row comes last.
        assertEquals(0xff, ((ReminderItem) list.get(0)).flags);
        assertEquals(ReminderItem.ITEM_TYPE_ADD, list.get(2).ViewType);

        int flags = DataController.setReminderWeekdayOn(0xff, 3, false);
        // Moving 540 onto 480 replaces the reminder already at 480, leaving one reminder with the
        // new flags.
        mDc.updateReminder(540, 480, flags);
        list = mDc.getReminderList();
        assertEquals(2, list.size());
        assertEquals(480, ((ReminderItem) list.get(0)).clock);
        assertEquals(flags, ((ReminderItem) list.get(0)).flags);

        mDc.removeReminder(480);
        assertEquals(1, mDc.getReminderList().size());
    }

    @Test
    public void flagsHoldTheSwitchAndEachWeekday() {
        // Turning the switch off leaves every weekday bit on, because the switch and the weekdays
        // are kept apart.
        int flags = DataController.setReminderEnabled(0xff, false);
        assertFalse(DataController.reminderEnabled(flags));
        for (int day = 0; day < 7; day++)
            assertTrue(DataController.reminderWeekdayOn(flags, day));
        flags = DataController.setReminderWeekdayOn(flags, 6, false);
        assertFalse(DataController.reminderWeekdayOn(flags, 6));
        assertTrue(DataController.reminderWeekdayOn(flags, 5));
        assertTrue(DataController.reminderEnabled(DataController.setReminderEnabled(flags, true)));
        // Turning the switch back on does not turn weekday 6 back on.
        assertFalse(DataController.reminderWeekdayOn(DataController.setReminderEnabled(flags, true), 6));
    }
}
