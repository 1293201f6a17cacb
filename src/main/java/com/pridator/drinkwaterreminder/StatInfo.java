/*
 * Holds one day's record (depoch, goal and daySum) and provides static helpers that build display
 * strings. The title helpers turn a depoch into a Date through SDateTime.getDayBeginEpoch and
 * format it with a localized pattern in the default locale. getCapacityString picks milliliters,
 * litres or kilolitres by magnitude and truncates the fraction.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class StatInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "StatInfo";

    int depoch;
    int goal;
    int daySum;

    /**
     * Formats the day depoch with the year pattern, then appends the week label with
     * "X" replaced by no. Returns "" for a null context or a failed format.
     */
    static String getWeekTitle(Context ctx, int depoch, int no) {
        if (ctx == null) return "";

        SimpleDateFormat sdf = new SimpleDateFormat(ctx.getString(R.string.slib_yyyy_format), Locale.getDefault());
        String txt;
        try {
            // Casting to long before multiplying by 1000 keeps a seconds value of about two
            // billion from overflowing int.
            long utcMs = (long)SDateTime.getDayBeginEpoch(depoch) * 1000;
            Date date = new Date(utcMs);
            txt = sdf.format(date);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }

        txt += " ";
        txt += ctx.getString(R.string.slib_week_no).replace("X", "" + no);

        return txt;
    }

    /**
     * Follows the same path as getWeekTitle, using the year-and-month pattern and appending
     * nothing.
     */
    static String getMonthTitle(Context ctx, int depoch) {
        if (ctx == null) return "";

        SimpleDateFormat sdf = new SimpleDateFormat(ctx.getString(R.string.slib_yyyymmm_format), Locale.getDefault());
        String txt;
        try {
            long utcMs = (long)SDateTime.getDayBeginEpoch(depoch) * 1000;
            Date date = new Date(utcMs);
            txt = sdf.format(date);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }

        return txt;
    }

    /**
     * Identical to the first step of getWeekTitle, without the week suffix.
     */
    static String getYearTitle(Context ctx, int depoch) {
        if (ctx == null) return "";

        SimpleDateFormat sdf = new SimpleDateFormat(ctx.getString(R.string.slib_yyyy_format), Locale.getDefault());
        String txt;
        try {
            long utcMs = (long)SDateTime.getDayBeginEpoch(depoch) * 1000;
            Date date = new Date(utcMs);
            txt = sdf.format(date);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }

        return txt;
    }

    /**
     * Truncates rather than rounds: 9999 stays in milliliters, 12999 gives "12.9" litres, and
     * 1234567 gives 1 and (1234 % 1000) / 10 = 23, so "1.23" kilolitres.
     */
    static String getCapacityString(Context ctx, int ml) {
        if (ml < 10000) {
            return ml + ctx.getString(R.string.unit_ml);
        } else if (ml < 1000000) {
            String int_part = "" + (ml / 1000);
            String frac_part = "" + ((ml % 1000) / 100);
            return int_part + "." + frac_part + ctx.getString(R.string.unit_litre);
        } else {
            String int_part = "" + (ml / 1000000);
            // %02d keeps the leading zero, so 1050000 shows as "1.05" rather than "1.5".
            String frac_part = String.format(Locale.US, "%02d", (ml / 1000) % 1000 / 10);
            return int_part + "." + frac_part + ctx.getString(R.string.unit_kl);
        }
    }

    private static void log(String txt) {
        if (DEBUG) {
            Log.d(TAG, txt);
        }
    }
}
