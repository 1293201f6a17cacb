/*
 * Shows one week of daily drink totals as a seven-bar chart, with total, average and goal-reaching
 * days, and titles it with a week number within its year. mDepochStart is the only navigation
 * state: update first pulls it back to weekday 0 of its week, then derives the week number and
 * fills the chart. Because of that alignment, prev and next only add or subtract seven days. init
 * picks the starting day, wires the buttons found on the host StatActivity and sets the weekday
 * labels once; onResume and each move call update.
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

public class StatWeeklyFragment extends Fragment {
    private static final String TAG = "StatWeeklyFragment";
    private static final boolean DEBUG = false;

    /**
     * First day of the shown week once update has run; before that it may be any day inside the
     * week.
     */
    private int mDepochStart;
    /**
     * First day of the year that owns the shown week, recomputed on every update.
     */
    private int mYearBeginDepoch;

    public static StatWeeklyFragment newInstance() {
        return new StatWeeklyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        return inflater.inflate(R.layout.fragment_stat_weekly, container, false);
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

    /**
     * A nonzero mDepochStart kept from an earlier view is reused. Chart labels are set only here,
     * so update passes values alone.
     */
    private void init() {
        log("init");

        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;

        // Zero or below means no day was kept, so the day given by SDateTime.getDepoch(0) is
        // taken; update later aligns it to its week start.
        if (mDepochStart <= 0) mDepochStart = SDateTime.getDepoch(0);

        sa.findViewById(R.id.sib_swk_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prev();
            }
        });
        sa.findViewById(R.id.sib_swk_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
        ((StatBarChart)sa.findViewById(R.id.sbc_swk_bar_chart)).setup(
            new String[] {sa.getString(R.string.slib_w0), sa.getString(R.string.slib_w1), sa.getString(R.string.slib_w2),
                sa.getString(R.string.slib_w3), sa.getString(R.string.slib_w4), sa.getString(R.string.slib_w5),
                sa.getString(R.string.slib_w6)}, sa.getGoal());
    }

    private void update() {
        log("update");

        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;

        int weekday = SDateTime.getDepochWeekday(mDepochStart);
        int weekNo;
        // Stepping back by the weekday makes the week start on weekday 0, matching the w0 to w6
        // label order set in init.
        if (weekday >0) mDepochStart -= weekday;
        // The shown week belongs to the year of its last day, so the week holding 1 January is
        // week 1 of the new year.
        mYearBeginDepoch = SDateTime.getDepoch(SDateTime.getYearBegin(SDateTime.getDayBeginEpoch(mDepochStart + 6)));
        weekday = SDateTime.getDepochWeekday(mYearBeginDepoch);
        // mYearBeginDepoch minus its weekday is the start of week 1. Example: if the year begins
        // at depoch 1000 on weekday 3, week 1 starts at 997, so a start of 997 gives week 1 and
        // 1011 gives (1011 - 997) / 7 + 1 = 3. For week 1 the title gets the year's first day
        // rather than the week start, since the start may lie in the previous year.
        weekNo = (mDepochStart - (mYearBeginDepoch - weekday)) / 7 + 1;
        ((TextView)sa.findViewById(R.id.tv_swk_title)).setText(StatInfo.getWeekTitle(sa,
            weekNo == 1? mYearBeginDepoch : mDepochStart, weekNo));

        if (mDepochStart > sa.getInitialDepoch()) sa.findViewById(R.id.sib_swk_prev).setVisibility(View.VISIBLE);
        else sa.findViewById(R.id.sib_swk_prev).setVisibility(View.INVISIBLE);

        // Shown only while the next week's start lies on or before the recent depoch.
        if (mDepochStart + 7 <= sa.getRecentDepoch()) sa.findViewById(R.id.sib_swk_next).setVisibility(View.VISIBLE);
        else sa.findViewById(R.id.sib_swk_next).setVisibility(View.INVISIBLE);

        StatBarChart sbc = sa.findViewById(R.id.sbc_swk_bar_chart);
        // Both ends are inclusive, covering exactly the seven days of the shown week.
        SparseArray<StatInfo> statInfos = DataController.getInstance(sa).getStatInfo(mDepochStart, mDepochStart + 6);
        int[] yValues = new int[7];
        int sum = 0;
        int accDays = 0;
        StatInfo statInfo;

        for (int i=0; i<yValues.length; i++) {
            // Missing days keep a zero bar, and the average below divides by 7 no matter how many
            // days have entries.
            statInfo = statInfos.get(mDepochStart + i);
            yValues[i] = 0;
            if (statInfo != null) {
                yValues[i] = statInfo.daySum;
                sum += statInfo.daySum;
                if (statInfo.daySum >= statInfo.goal) accDays++;
            }
        }
        sbc.update(yValues);

        ((TextView)sa.findViewById(R.id.tv_swk_total)).setText(StatInfo.getCapacityString(sa, sum));
        ((TextView)sa.findViewById(R.id.tv_swk_avg)).setText(StatInfo.getCapacityString(sa, sum/7));
        ((TextView)sa.findViewById(R.id.tv_swk_acc)).setText(accDays + sa.getString(R.string.slib_unit_day));
    }

    private void prev() {
        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;
        if (mDepochStart > sa.getInitialDepoch()) {
            // Moves stay on week boundaries because update has already aligned mDepochStart.
            mDepochStart -= 7;
            update();
        }
    }

    private void next() {
        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;
        if (mDepochStart + 7 <= sa.getRecentDepoch()) {
            mDepochStart += 7;
            update();
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
