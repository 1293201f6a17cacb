/*
 * Tests SDateTime's day numbers (depochs) against local time in several zones; a depoch names a
 * local calendar day and is read back as a date by formatting its days in UTC. The at helper
 * builds epoch seconds from local fields in the current default zone. Each test therefore sets the
 * zone first, and the After method restores the zone for the next test. The cases cover a late
 * evening west of UTC, month and year ends with leap years, days of 23 and 25 hours at clock
 * changes, a day that starts at 01:00, and the 12 or 24 hour clock string.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SDateTimeTest {
    /**
     * Captured when the instance is built, before any test changes the zone; JUnit builds a new
     * instance for each test.
     */
    private final TimeZone mSavedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mSavedZone);
    }

    // Local time in the default zone, as an epoch in seconds; month is 1..12.
    private static int at(int y, int mo, int d, int h, int mi) {
        GregorianCalendar cal = new GregorianCalendar();
        // clear drops the current seconds and milliseconds, which set leaves alone, so the result
        // is a whole minute.
        cal.clear();
        cal.set(y, mo - 1, d, h, mi);
        // Millis become seconds, cast to int as SDateTime takes them; this fits an int for dates
        // before 2038.
        return (int) (cal.getTimeInMillis() / 1000);
    }

    private static int depoch(int y, int mo, int d) {
        // Noon is used so the day is certain even where a clock change moves the day's first hour.
        return SDateTime.getDepoch(at(y, mo, d, 12, 0));
    }

    // The calendar and stat titles format depoch * 86400 * 1000 as a date.
    private static String utcDate(int depoch) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The L suffix keeps the product in long; a present-day depoch near 20000 times 86400000
        // would overflow an int.
        return f.format(new Date(depoch * 86400000L));
    }

    @Test
    public void dayBoundaryFollowsLocalMidnight() {
        // West of UTC the local evening is already the next day in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        int late = at(2026, 3, 10, 23, 59);
        int d = SDateTime.getDepoch(late);
        assertEquals("2026-03-10", utcDate(d));
        // One minute later is local midnight, so the depoch steps by exactly one, and that same
        // second is the next day's begin epoch.
        assertEquals(d + 1, SDateTime.getDepoch(late + 60));
        assertEquals(late + 60, SDateTime.getDayBeginEpoch(d + 1));
        // getClock returns minutes since local midnight, here 23 * 60 + 59 = 1439.
        assertEquals(23 * 60 + 59, SDateTime.getClock(late));
        // 2026-03-10 is a Tuesday; Sunday is weekday 0.
        assertEquals(2, SDateTime.getDepochWeekday(d));
        assertEquals(0, SDateTime.getDepochWeekday(d - 2));
        // Passing 0 is expected to give today's depoch, the same as passing the current epoch.
        assertEquals(SDateTime.getDepoch(SDateTime.getEpochTime()), SDateTime.getDepoch(0));

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // East of UTC, local midnight is still the previous day in UTC, yet the depoch names the
        // local date.
        assertEquals("2026-03-10", utcDate(SDateTime.getDepoch(at(2026, 3, 10, 0, 0))));
    }

    @Test
    public void monthEndsAndLeapYears() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        int feb2024 = at(2024, 2, 10, 9, 0);
        assertEquals(at(2024, 2, 1, 0, 0), SDateTime.getMonthBegin(feb2024));
        // getMonthEnd lands within the month's last day: the 29th in leap-year 2024, the 28th in
        // 2026, and the 31st for December.
        assertEquals(depoch(2024, 2, 29), SDateTime.getDepoch(SDateTime.getMonthEnd(feb2024)));
        assertEquals(depoch(2026, 2, 28), SDateTime.getDepoch(SDateTime.getMonthEnd(at(2026, 2, 1, 0, 0))));
        assertEquals(depoch(2026, 12, 31), SDateTime.getDepoch(SDateTime.getMonthEnd(at(2026, 12, 31, 23, 0))));
        // The monthly screen steps from a month's first day via getDayBeginEpoch.
        int mar1 = SDateTime.getDepoch(SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch(2024, 3, 15))));
        assertEquals("2024-03-01", utcDate(mar1));

        assertEquals(at(2024, 1, 1, 0, 0), SDateTime.getYearBegin(at(2024, 7, 4, 15, 0)));
        int y2024 = SDateTime.getDepoch(SDateTime.getYearBegin(at(2024, 6, 1, 0, 0)));
        int y2025 = SDateTime.getDepoch(SDateTime.getYearBegin(at(2025, 6, 1, 0, 0)));
        int y2026 = SDateTime.getDepoch(SDateTime.getYearBegin(at(2026, 6, 1, 0, 0)));
        // Whole days between year starts: 366 because 2024 is a leap year.
        assertEquals(366, y2025 - y2024);
        assertEquals(365, y2026 - y2025);
    }

    @Test
    public void daylightSavingChanges() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // Clocks go forward at 02:00 on 2026-03-29 and back at 03:00 on 2026-10-25.
        int spring = depoch(2026, 3, 29);
        int springBegin = SDateTime.getDayBeginEpoch(spring);
        // The spring day is 23 hours long, so the next day begins 23 * 3600 seconds after this
        // one.
        assertEquals(23 * 3600, SDateTime.getDayBeginEpoch(spring + 1) - springBegin);
        // 150 minutes after midnight reads 03:30 (210 minutes), because 02:00 to 03:00 does not
        // exist that day.
        assertEquals(3 * 60 + 30, SDateTime.getClock(springBegin + 150 * 60));
        // The last second before the next day's begin still belongs to the spring day.
        assertEquals(spring, SDateTime.getDepoch(SDateTime.getDayBeginEpoch(spring + 1) - 1));
        int autumn = depoch(2026, 10, 25);
        // In autumn the repeated hour makes the day 25 hours long.
        assertEquals(25 * 3600, SDateTime.getDayBeginEpoch(autumn + 1) - SDateTime.getDayBeginEpoch(autumn));
        assertEquals("2026-10-25", utcDate(autumn));

        // Where the change skips midnight, the day begins at 01:00.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        int d = depoch(2018, 11, 4);
        assertEquals(60, SDateTime.getClock(SDateTime.getDayBeginEpoch(d)));
        // The begin epoch maps back to the same depoch even though it is not at midnight.
        assertEquals(d, SDateTime.getDepoch(SDateTime.getDayBeginEpoch(d)));
    }

    @Test
    public void clockStringFollowsThe12Or24HourSetting() {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
        // 450 minutes is 7 h 30 and 1385 is 23 h 05, both zero-padded in 24-hour mode.
        assertEquals("07:30", SDateTime.getClockString(ctx, 450));
        assertEquals("23:05", SDateTime.getClockString(ctx, 1385));
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "12");
        String s = SDateTime.getClockString(ctx, 1385);
        // Only the start and the PM mark are checked, leaving open what lies between them.
        assertTrue(s, s.startsWith("11:05") && s.endsWith("PM"));
    }
}
