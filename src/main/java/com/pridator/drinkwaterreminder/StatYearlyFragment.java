/*
 * Shows one calendar year as twelve bars, each bar the average daily amount for its month, with
 * the year's total, per-day average and goal-reaching days. Once init has run, mDepochStart is the
 * first day of the shown year, because init and both moves pass it through getYearBeginDepoch.
 * update derives the year's last day and each month's boundaries from it. The month labels are set
 * once in init, while onResume and each move call update to refresh the title, button visibility
 * and values.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;

public class StatYearlyFragment extends Fragment {
    private static final String TAG = "StatYearlyFragment";
    private static final boolean DEBUG = false;

    /**
     * First day of the shown year; it is zero before init, which then takes the current year.
     */
    private int mDepochStart;

    public static StatYearlyFragment newInstance() {
        return new StatYearlyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        return inflater.inflate(R.layout.fragment_stat_yearly, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated");
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        update();
    }

    private void init() {
        log("init");

        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;

        // Any kept day is snapped to its year's first day, and zero falls back to the current
        // time.
        mDepochStart = getYearBeginDepoch(mDepochStart);

        sa.findViewById(R.id.sib_syr_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prev();
            }
        });

        sa.findViewById(R.id.sib_syr_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        ((StatBarChart)sa.findViewById(R.id.sbc_syr_bar_chart)).setup(
            new String[] {sa.getString(R.string.slib_m1), sa.getString(R.string.slib_m2), sa.getString(R.string.slib_m3),
                sa.getString(R.string.slib_m4), sa.getString(R.string.slib_m5), sa.getString(R.string.slib_m6),
                sa.getString(R.string.slib_m7), sa.getString(R.string.slib_m8), sa.getString(R.string.slib_m9),
                sa.getString(R.string.slib_m10), sa.getString(R.string.slib_m11), sa.getString(R.string.slib_m12)},
            sa.getGoal());
    }

    private void update() {
        log("update");

        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;

        ((TextView)sa.findViewById(R.id.tv_syr_title)).setText(StatInfo.getYearTitle(sa, mDepochStart));

        if (mDepochStart > sa.getInitialDepoch()) sa.findViewById(R.id.sib_syr_prev).setVisibility(View.VISIBLE);
        else sa.findViewById(R.id.sib_syr_prev).setVisibility(View.INVISIBLE);

        // Next stays visible only while the shown year starts before the year that holds the
        // recent depoch.
        int recentDepochYearBeginDepoch = getYearBeginDepoch(sa.getRecentDepoch());
        if (mDepochStart < recentDepochYearBeginDepoch) sa.findViewById(R.id.sib_syr_next).setVisibility(View.VISIBLE);
        else sa.findViewById(R.id.sib_syr_next).setVisibility(View.INVISIBLE);

        StatBarChart sbc = sa.findViewById(R.id.sbc_syr_bar_chart);
        // From 1 January, 366 days on always falls in the next year, since a year has 365 or 366
        // days; that year's first day minus one is the last day of the shown year.
        int depochYearEnd = getYearBeginDepoch(mDepochStart + 366) - 1;
        SparseArray<StatInfo> statInfos = DataController.getInstance(sa).getStatInfo(mDepochStart, depochYearEnd);
        int[] yValues = new int[12];
        int monthSum = 0;
        int month = 0;
        // Year total; the shown average divides it by the year's day count, 365 or 366.
        int sum = 0;
        int accDays = 0;
        int depochMonthStart = 0;
        int depochMonthEnd = 0;
        StatInfo statInfo;

        // Walks each day of the year once, closing a month whenever the day leaves the current
        // month's range.
        for (int i=mDepochStart; i<=depochYearEnd; i++) {
            statInfo = statInfos.get(i);
            // The range starts as 0 to 0, so the first day always opens month 1 without writing a
            // bar.
            if (i < depochMonthStart || i >= depochMonthEnd) {
                if (month > 0 && month <= yValues.length) {
                    // A month's bar is its sum divided by all of its days, empty ones included;
                    // for example, 31000 over a 31-day January gives 1000.
                    yValues[month - 1] = monthSum / (depochMonthEnd - depochMonthStart);
                }
                month++;
                depochMonthStart = getMonthBeginDepoch(i);
                // Here i is always a month's first day, so i + 31 falls in the next month, and the
                // range end is that month's first day, kept exclusive.
                depochMonthEnd = getMonthBeginDepoch(i + 31);
                // The reset happens before the current day is added below, so each month's first
                // day counts toward the new month.
                monthSum = 0;
            }
            if (statInfo != null) {
                monthSum += statInfo.daySum;
                sum += statInfo.daySum;
                if (statInfo.daySum >= statInfo.goal) accDays++;
            }
        }
        // No following day closes the last month, so its bar is written after the loop.
        if (month > 0 && month <= yValues.length) {
            yValues[month - 1] = monthSum / (depochMonthEnd - depochMonthStart);
        }
        sbc.update(yValues);

        ((TextView)sa.findViewById(R.id.tv_syr_total)).setText(StatInfo.getCapacityString(sa, sum));
        ((TextView)sa.findViewById(R.id.tv_syr_avg)).setText(StatInfo.getCapacityString(sa, sum/(depochYearEnd - mDepochStart + 1)));
        ((TextView)sa.findViewById(R.id.tv_syr_acc)).setText(accDays + sa.getString(R.string.slib_unit_day));
    }

    private int getYearBeginDepoch(int depoch) {
        int epoch;
        // Zero or below is read as the current time from SDateTime.getEpochTime().
        if (depoch <= 0) epoch = SDateTime.getEpochTime(); else epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getYearBegin(epoch);
        return SDateTime.getDepoch(epoch);
    }

    private int getMonthBeginDepoch(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getMonthBegin(epoch);
        return SDateTime.getDepoch(epoch);
    }

    private void prev() {
        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;
        if (mDepochStart > sa.getInitialDepoch()) {
            // The day before 1 January lies in the previous year, so snapping it gives that year's
            // first day.
            mDepochStart = getYearBeginDepoch(mDepochStart - 1);
            update();
        }
    }

    private void next() {
        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;
        int depochYearBegin = getYearBeginDepoch(sa.getRecentDepoch());
        if (mDepochStart < depochYearBegin) {
            // 366 days on from a year's first day lands in the next year, which is then snapped to
            // its first day.
            mDepochStart = getYearBeginDepoch(mDepochStart + 366);
            update();
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
