/*
 * Shows one calendar month of daily drink totals as a bar chart, with the month's total, per-day
 * average and the number of days that reached their goal. mDepochStart and mDepochEnd hold the
 * first and last day of the shown month, and updateDepochs keeps them aligned to the month. prev
 * and next shift mDepochStart, realign it and then redraw through update. init runs once the view
 * exists and wires the buttons, while onResume and each move call update, which looks up every
 * view on the host StatActivity rather than on the fragment's own view.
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

public class StatMonthlyFragment extends Fragment {
    private static final String TAG = "StatMonthlyFragment";
    private static final boolean DEBUG = false;

    /**
     * First day of the shown month as a depoch; zero or below means not yet chosen, and
     * updateDepochs then reads the current time instead.
     */
    private int mDepochStart;
    /**
     * Last day of the shown month; together with mDepochStart it gives the day count used for the
     * bars, e.g. 31 for January.
     */
    private int mDepochEnd;

    public static StatMonthlyFragment newInstance() {
        return new StatMonthlyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        return inflater.inflate(R.layout.fragment_stat_monthly, container, false);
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

        // Buttons are looked up on the host activity, so with no host there is nothing to bind and
        // the range stays unset.
        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;

        updateDepochs();

        sa.findViewById(R.id.sib_smt_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prev();
            }
        });
        sa.findViewById(R.id.sib_smt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
    }

    private void updateDepochs() {
        /* prepare month range */
        int epoch;
        // Any day inside a month resolves to that month's first and last day, which is what prev
        // and next rely on after moving mDepochStart off the month start.
        if (mDepochStart <= 0) epoch = SDateTime.getEpochTime(); else epoch = SDateTime.getDayBeginEpoch(mDepochStart);
        epoch = SDateTime.getMonthBegin(epoch);
        mDepochStart = SDateTime.getDepoch(epoch);
        mDepochEnd = SDateTime.getDepoch(SDateTime.getMonthEnd(epoch));
    }

    private void update() {
        log("update");

        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;

        ((TextView)sa.findViewById(R.id.tv_smt_title)).setText(StatInfo.getMonthTitle(sa, mDepochStart));

        // Both ends are inclusive, so a month running from depoch 100 to 130 gives 31 bars.
        int dayCnt = mDepochEnd - mDepochStart + 1;

        if (mDepochStart > sa.getInitialDepoch()) sa.findViewById(R.id.sib_smt_prev).setVisibility(View.VISIBLE);
        else sa.findViewById(R.id.sib_smt_prev).setVisibility(View.INVISIBLE);

        // Start plus dayCnt is the first day of the following month. Next is shown only while that
        // day lies on or before the recent depoch.
        if (mDepochStart + dayCnt <= sa.getRecentDepoch()) sa.findViewById(R.id.sib_smt_next).setVisibility(View.VISIBLE);
        else sa.findViewById(R.id.sib_smt_next).setVisibility(View.INVISIBLE);

        StatBarChart sbc = sa.findViewById(R.id.sbc_smt_bar_chart);
        SparseArray<StatInfo> statInfos = DataController.getInstance(sa).getStatInfo(mDepochStart, mDepochEnd);
        String[] xValues = new String[dayCnt];
        int[] yValues = new int[dayCnt];
        // The average below divides this sum by every day of the month, empty days included, using
        // integer division.
        int sum = 0;
        int accDays = 0;
        StatInfo statInfo;

        for (int i=0; i<xValues.length; i++) {
            // A day gets its number as a label on days 1, 6, 11 and so on, except within three
            // days of the end, and the last day is always labelled; for a 28-day month that gives
            // 1, 6, 11, 16, 21 and 28, so labels do not crowd at the end.
            if ((i + 1 != xValues.length) && (((i + 1) % 5 != 1) || (i + 1 >= xValues.length - 3)))
                xValues[i] = "";
            else xValues[i] = "" + (i + 1);
            // Days with no stored entry keep a zero bar and add nothing to the sum or the goal
            // count.
            statInfo = statInfos.get(mDepochStart + i);
            yValues[i] = 0;
            if (statInfo != null) {
                yValues[i] = statInfo.daySum;
                sum += statInfo.daySum;
                if (statInfo.daySum >= statInfo.goal) accDays++;
            }
        }
        // Setup is repeated on every update because the number of bars changes with the month
        // length.
        sbc.setup(xValues, sa.getGoal());
        sbc.update(yValues);

        ((TextView)sa.findViewById(R.id.tv_smt_total)).setText(StatInfo.getCapacityString(sa, sum));
        ((TextView)sa.findViewById(R.id.tv_smt_avg)).setText(StatInfo.getCapacityString(sa, sum/xValues.length));
        ((TextView)sa.findViewById(R.id.tv_smt_acc)).setText(accDays + sa.getString(R.string.slib_unit_day));
    }

    private void prev() {
        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;
        if (mDepochStart > sa.getInitialDepoch()) {
            // One day back from a month's first day is the last day of the previous month, and
            // updateDepochs then moves it to that month's first day.
            mDepochStart--;
            updateDepochs();
            update();
        }
    }

    private void next() {
        int dayCnt = mDepochEnd - mDepochStart + 1;
        StatActivity sa = (StatActivity)getHost();
        if (sa == null) return;
        if (mDepochStart + dayCnt <= sa.getRecentDepoch()) {
            // From a month's first day, 31 days on always lands inside the following month, since
            // months run 28 to 31 days; updateDepochs then snaps it to that month's first day.
            mDepochStart += 31;
            updateDepochs();
            update();
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
