/*
 * Converts between int epoch seconds, local day numbers (depochs), and minute-of-day clocks, using
 * the default time zone for local fields and UTC wherever a depoch or clock is formatted. Month
 * and year bounds are derived from the local midnight of the given time. All results are whole
 * seconds, days or minutes.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are int seconds since 1970 (epoch). A depoch is the number of days from 1970-01-01 to the
 * local date, so depoch * 86400 * 1000 ms is that date's midnight in UTC, and formatting it in UTC
 * gives back the local date. A clock is minutes since local midnight.
 */
public class SDateTime {
    private static final long DAY_MS = 86400000L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static int getEpochTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * The local day that holds epoch; 0 means now.
     */
    public static int getDepoch(int epoch) {
        long ms = (epoch == 0) ? System.currentTimeMillis() : epoch * 1000L;
        // The offset in effect at that instant, daylight saving included, is added before
        // dividing. In UTC+8, 1970-01-01 20:00 UTC becomes 04:00 local, which gives depoch 1.
        return (int) ((ms + TimeZone.getDefault().getOffset(ms)) / DAY_MS);
    }

    /**
     * Local 00:00 of the depoch (the first valid time where a clock change skips midnight).
     */
    public static int getDayBeginEpoch(int depoch) {
        Calendar utc = new GregorianCalendar(UTC);
        // This reads the depoch back as a UTC date; cal.clear() then drops the current time, so
        // setting that year, month and day gives local midnight.
        utc.setTimeInMillis(depoch * DAY_MS);
        Calendar cal = new GregorianCalendar();
        cal.clear();
        cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return (int) (cal.getTimeInMillis() / 1000);
    }

    /**
     * 0 for Sunday (the week's first day) to 6 for Saturday; 1970-01-01 was a Thursday.
     */
    public static int getDepochWeekday(int depoch) {
        // The second modulo keeps days before 1970 in 0..6. Depoch 0 gives 4 (Thursday), and
        // depoch -5 gives -1+7=6 (Saturday).
        return ((depoch + 4) % 7 + 7) % 7;
    }

    public static int getMonthBegin(int epoch) {
        Calendar cal = getDayBegin(epoch);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    /**
     * The month's last second, which lies inside its last day.
     */
    public static int getMonthEnd(int epoch) {
        Calendar cal = getDayBegin(epoch);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // The first moment of the next month less one second gives, for January, 31 January
        // 23:59:59.
        cal.add(Calendar.MONTH, 1);
        return (int) (cal.getTimeInMillis() / 1000) - 1;
    }

    public static int getYearBegin(int epoch) {
        Calendar cal = getDayBegin(epoch);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    /**
     * Minutes since local midnight, as the wall clock shows them.
     */
    public static int getClock(int epoch) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(epoch * 1000L);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * The clock in the device's 12 or 24 hour format, e.g. 450 gives "07:30" or "7:30 AM".
     */
    public static String getClockString(Context context, int minutes) {
        java.text.DateFormat df = DateFormat.getTimeFormat(context);
        df.setTimeZone(UTC);
        // Formatting in UTC adds no zone shift, so 450 minutes stays 07:30.
        return df.format(new Date(minutes * 60000L));
    }

    /**
     * The depoch's date in the locale's medium form, e.g. "Dec 15, 2026".
     */
    public static String getDateString(int depoch) {
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        df.setTimeZone(UTC);
        // This uses the UTC trick from the class description, so the local date is read back
        // unshifted.
        return df.format(new Date(depoch * DAY_MS));
    }

    /**
     * "_yyyyMMdd_HHmmss" of now, for unique file names.
     */
    public static String getTimestampSuffix() {
        return new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * The result is a local calendar with all time-of-day fields zeroed, for callers to move to
     * month or year boundaries.
     */
    private static Calendar getDayBegin(int epoch) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(epoch * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
