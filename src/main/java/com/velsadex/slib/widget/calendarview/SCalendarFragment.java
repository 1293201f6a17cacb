/*
 * Shows one month as a grid of six row layouts, each holding cell layouts, and fills every cell
 * through the owning SCalendarViewBase. On the first layout with a width, the calendar view's item
 * layout is inflated into each cell and update(true) fills them. Each cell's day number is counted
 * from the month's first day, shifted back by that day's weekday, so the grid starts on the week
 * containing the first. setCalView must be called before that first layout, since setupViews runs
 * only then and does nothing while no calendar view is set. Cell taps go back to the calendar view
 * as a selection or a blank click.
 */
package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

public class SCalendarFragment extends Fragment {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarFragment";

    private static final int ROW_TOTAL = 6;
    private static final int COL_TOTAL = 7;
    /**
     * Six rows; the number of columns comes from each row's child count, not from COL_TOTAL,
     * except in getCenterPoint.
     */
    private static final int[] ROW_LAY_ID = {
            R.id.slib_cv_lay_row1,
            R.id.slib_cv_lay_row2,
            R.id.slib_cv_lay_row3,
            R.id.slib_cv_lay_row4,
            R.id.slib_cv_lay_row5,
            R.id.slib_cv_lay_row6,
    };

    private static final String ARG_DEPOCH_BEGIN = "depoch_begin";

    /**
     * Day number of the first day of this page's month; also the page's item id in the pager
     * adapter.
     */
    private int mDepochBegin;
    private SCalendarViewBase mCalView;
    private View mRootView;
    private boolean mLayoutPending;

    /**
     * The month is kept in the arguments too, so a page the system recreates, e.g. after a
     * rotation, shows its month again.
     */
    public static SCalendarFragment newInstance(int depochBegin) {
        SCalendarFragment fragment = new SCalendarFragment();
        // Set directly as well as through the arguments, so the value is there before onCreate
        // runs.
        fragment.setBeginDepoch(depochBegin);
        Bundle args = new Bundle();
        args.putInt(ARG_DEPOCH_BEGIN, depochBegin);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the value set by newInstance stays in place.
        if (getArguments() != null) {
            mDepochBegin = getArguments().getInt(ARG_DEPOCH_BEGIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView");

        // attachToRoot is false because the pager adds the page view itself.
        return inflater.inflate(R.layout.slib_fragment_calendar_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        log("onViewCreated");

        mRootView = view;
        init();
    }

    private void init() {
        // onViewCreated usually runs before layout, so the width is zero and setup waits for the
        // listener.
        if (mRootView.getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && (mRootView.getWidth() > 0)) {
                    mLayoutPending = false;

                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        if (mLayoutPending || (mRootView == null) || (mCalView == null)) {
            log("===== setupViews delayed");
            return;
        }
        log("setupViews");

        for (int row = 0; row < ROW_LAY_ID.length; row++) {
            ViewGroup rowLay = mRootView.findViewById(ROW_LAY_ID[row]);
            // Inflating appends to the cell, so this must run only once per page view; the pending
            // flag, cleared before the call, ensures that.
            for (int col = 0; col < rowLay.getChildCount(); col++) {
                ViewGroup itemLay = (ViewGroup)rowLay.getChildAt(col);
                View.inflate(getContext(), mCalView.getItemLayout(), itemLay);
            }
        }

        // Forced, so the first fill happens even when this page is not the calendar's current
        // month.
        update(true);
    }

    void update(boolean force) {
        if (mLayoutPending || (mRootView == null) || (mCalView == null)) {
            log("===== update delayed " + mLayoutPending + " " + (mRootView == null) + " " + (mCalView == null));
            return;
        }

        // Unforced updates refresh only the page for the calendar's current month.
        if (!force && (mCalView.getCurMonthBegin() != mDepochBegin)) {
            log("skip update non-current page");
            return;
        }

        // The month begins on its first day and no month is longer than 31 days, so begin + 31
        // always falls in the next month and begin - 1 on the previous month's last day;
        // getMonthBegin then snaps both to a first day.
        int nextMonthBegin = getMonthBegin(mDepochBegin + 31);
        int prevMonthBegin = getMonthBegin(mDepochBegin - 1);
        log("update " + mDepochBegin + " p" + prevMonthBegin + " n" + nextMonthBegin);

        for (int row = 0; row < ROW_LAY_ID.length; row++) {
            ViewGroup rowLay = mRootView.findViewById(ROW_LAY_ID[row]);
            int colCount = rowLay.getChildCount();
            for (int col = 0; col < colCount; col++) {
                ViewGroup itemLay = (ViewGroup)rowLay.getChildAt(col);
                // Example with 7 columns and a weekday of 3 for the first: cell (0,0) is begin -
                // 3, cell (0,3) is begin, and cell (1,0) is begin + 4.
                int depoch = mDepochBegin + row * colCount + col - SDateTime.getDepochWeekday(mDepochBegin);
                int monthBegin = mDepochBegin;
                // Leading cells belong to the previous month and cells from the next month's first
                // day onward to the next month.
                if (depoch < mDepochBegin) {
                    monthBegin = prevMonthBegin;
                } else if (depoch >= nextMonthBegin) {
                    monthBegin = nextMonthBegin;
                }

                log("(" + row + "," + col + ") depoch " + depoch);
                // The subclass fills the cell, and its boolean result chooses which tap action the
                // cell gets.
                boolean inCurMon = mCalView.itemUpdate(itemLay, mDepochBegin, depoch, row, col, monthBegin);
                log("==== inCurMon? " + inCurMon);
                final int curRow = row;
                final int curCol = col;
                if (inCurMon) {
                    // Each refresh replaces the cell's listener, so taps always use this pass's
                    // day and position; the calendar view is read again at tap time.
                    itemLay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            log("select (depoch, row, col) " + depoch + ", " + curRow + ", " + curCol);
                            if (mCalView != null) {
                                mCalView.onSelected(depoch, curRow, curCol);
                            }
                        }
                    });
                } else {
                    itemLay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCalView != null) {
                                mCalView.onBlankClicked(depoch, curRow, curCol);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Must be called before the page's first layout for the cells to be built.
     */
    void setCalView(SCalendarViewBase calView) {
        mCalView = calView;
    }

    SCalendarViewBase getCalView() {
        return mCalView;
    }

    int getBeginDepoch() {
        return mDepochBegin;
    }

    private void setBeginDepoch(int depoch) {
        mDepochBegin = depoch;
    }

    /**
     * Converts the day number to an epoch time, takes that month's start through SDateTime, and
     * converts back to a day number.
     */
    private int getMonthBegin(int depoch) {
        int beginEpoch = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + beginEpoch);
        return SDateTime.getDepoch(beginEpoch);
    }

    protected boolean isMonthBeginDay(int depoch) {
        return (mDepochBegin == depoch);
    }

    PointF getCenterPoint(int row, int col) {
        /*
         * sizeof(the item) = w / COL_TOTAL;
         */
        float w = mRootView.getWidth();
        log("getCenterPoint w " + w);
        // Example: width 1080 and padding 24 give 1032 / 7, about 147.4 per column, so column 2 is
        // centred near x 368.6; a row height of 120 puts row 1 at y 180.
        float pw = mRootView.getContext().getResources().getDimension(R.dimen.calendar_row_padding);
        log("getCenterPoint padding " + pw);
        if (w > pw * 2) {
            w = w - pw * 2;
        } else {
            // When the padding leaves no room, every column width and x is zero.
            w = 0;
        }
        float cw = w / COL_TOTAL;
        log("getCenterPoint cw " + cw);
        float ch = mRootView.getContext().getResources().getDimension(R.dimen.calendar_row_height);
        log("getCenterPoint rh " + ch);
        float x = col * cw + cw / 2;
        log("getCenterPoint x " + x);
        float y = row * ch + ch / 2;
        log("getCenterPoint y " + y);
        return new PointF(x, y);
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
