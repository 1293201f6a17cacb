/*
 * Abstract calendar widget: a month title, previous and next buttons, and an SCalendarViewPager of
 * month pages whose cells subclasses lay out, fill and mark selectable. The pager reports month
 * changes back through init(), which stores the month's first day, refreshes the title and
 * forwards the change to the outside EventHandler. Taps from the pages arrive through onSelected
 * and onBlankClicked; a selectable day becomes the selection, and the view refreshes when the
 * handler asks for it. init(SActivityBase, Fragment) must be called for the pager to start
 * working, and methods that use the pager do nothing while it is missing.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public abstract class SCalendarViewBase extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarViewBase";

    public interface EventHandler {
        void onMonthChanged(int monthBegin);
        /**
         * Returning true asks this view to redraw after the selection.
         */
        boolean onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
        void onScrollStatusChanged(boolean isScrolling);
    }

    private EventHandler mEventHandler;

    private boolean mLayoutPending;
    private SCalendarViewPager mCalendarViewPager;

    /**
     * First day of the month on screen, set only from the pager's month-change callback.
     */
    private int mDepochBegin;
    /**
     * -1 means nothing is selected.
     */
    private int mDepochSel = -1;

    public SCalendarViewBase(Context context) {
        this(context, null, 0);
    }

    public SCalendarViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarViewBase(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarViewBase(Context context, AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        // The layout is inflated first so the lookups below find its views.
        inflate(getContext(), R.layout.slib_lay_calendar_view, this);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the first layout with a width runs setupViews, which fills in the title.
                if (mLayoutPending && (getWidth() > 0)) {
                    mLayoutPending = false;

                    setupViews();
                }
            }
        });

        mCalendarViewPager = findViewById(R.id.slib_cv_cvp_pager);

        findViewById(R.id.slib_cv_sib_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevBtnClicked();
            }
        });

        findViewById(R.id.slib_cv_sib_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextBtnClicked();
            }
        });
    }

    private void setupViews() {
        updateFrame();
    }

    public void init(SActivityBase context, Fragment parent) {
        if (mCalendarViewPager != null) {
            // The handler is set before the pager's init, so any month change the pager reports
            // from then on already updates this view.
            mCalendarViewPager.setEventHandler(new SCalendarViewPager.EventHandler() {
                @Override
                public void onMonthChanged(int monthBegin) {
                    // The month is stored before updateFrame, which formats it, and before the
                    // outside handler is told.
                    SCalendarViewBase.this.mDepochBegin = monthBegin;
                    updateFrame();

                    if (mEventHandler != null) {
                        mEventHandler.onMonthChanged(monthBegin);
                    }
                }

                @Override
                public void onScrollStatusChanged(boolean isScrolling) {
                    if (mEventHandler != null) {
                        mEventHandler.onScrollStatusChanged(isScrolling);
                    }
                }
            });
            mCalendarViewPager.init(context, parent, this);
        }
    }

    private int getMonthBegin(int depoch) {
        int beginEpoch = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + beginEpoch);
        return SDateTime.getDepoch(beginEpoch);
    }

    protected abstract int getItemLayout();
    protected abstract boolean itemUpdate(ViewGroup view, int depochBegin, int depoch, int row, int col, int monthBegin);
    protected abstract boolean selectable(int depoch);

    public void returnToday() {
        if (mCalendarViewPager != null) {
            log("returnToday");
            mCalendarViewPager.returnToday();
        }
    }

    public void nextMonth() {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    public void prevMonth() {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.arrowScroll(View.FOCUS_LEFT);
        }
    }

    public void update() {
        // Before layout nothing is refreshed, neither the title nor the pages.
        if (mLayoutPending) {
            return;
        }

        updateFrame();

        if (mCalendarViewPager != null) {
            mCalendarViewPager.updateCurPage();
        }
    }

    private void updateFrame() {
        TextView monthTv = findViewById(R.id.slib_cv_tv_month);

        SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getInstance();
        df.applyPattern(getContext().getString(R.string.slib_yyyymm_format));
        // A depoch times a day is the date's midnight in UTC, so it is formatted in UTC; in the
        // local zone, west of UTC, the first of a month would show the month before.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The L suffixes keep the product in long; in int arithmetic any day number above 24 would
        // overflow, since 25 * 86400 * 1000 exceeds the int range.
        monthTv.setText(df.format(mDepochBegin * 86400L * 1000L));
    }

    public void setRange(int min, int max) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setRange(min, max);
        }
    }

    public boolean select(int depoch, int row, int col) {
        // The selection is stored whenever the day is selectable and the result is true even if
        // the handler declines; only the redraw depends on the handler.
        if (selectable(depoch)) {
            mDepochSel = depoch;

            if ((mEventHandler != null) && mEventHandler.onSelected(depoch, row, col)) {
                update();
            }
            return true;
        }
        return false;
    }

    public void unSelect(boolean update) {
        // Clears the selection; the caller chooses whether to redraw now.
        mDepochSel = -1;

        if (update) {
            update();
        }
    }

    public int getSelectedDepoch() {
        return mDepochSel;
    }

    /**
     * Returns null when there is no pager or it has no valid current page.
     */
    public PointF getCenterPoint(int row, int col) {
        if (mCalendarViewPager != null) {
            /*
             * center point of the item, offset by the pager's position within this view
             */
            PointF pt = mCalendarViewPager.getCenterPoint(row, col);
            if (pt == null) return null;
            pt.x += mCalendarViewPager.getLeft();
            pt.y += mCalendarViewPager.getTop();
            return pt;
        }
        return null;
    }

    /**
     * Returns 0 without a pager; SCalendarFragment compares this with its own month to decide
     * whether an unforced update applies to it.
     */
    int getCurMonthBegin() {
        if (mCalendarViewPager == null) {
            return 0;
        }

        return mCalendarViewPager.getCurMonthBegin();
    }

    protected void onPrevBtnClicked() {
        prevMonth();
    }

    protected void onNextBtnClicked() {
        nextMonth();
    }

    protected void onSelected(int depoch, int row, int col) {
        // A tap on a day that is not selectable is reported as a blank click instead.
        if (!select(depoch, row, col)) {
            onBlankClicked(depoch, row, col);
        }
    }

    protected void onBlankClicked(int depoch, int row, int col) {
        if (mEventHandler != null) {
            mEventHandler.onBlankClicked(depoch, row, col);
        }
    }

    protected boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    protected boolean isMonthBeginDay(int depoch) {
        return (mDepochBegin == depoch);
    }

    protected boolean isToday(int depoch) {
        return (SDateTime.getDepoch(0) == depoch);
    }

    protected boolean inFuture(int depoch) {
        return (SDateTime.getDepoch(0) < depoch);
    }

    protected boolean inPast(int depoch) {
        return (SDateTime.getDepoch(0) > depoch);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
