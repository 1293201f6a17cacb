/*
 * Shows a calendar as a swipeable pager of month pages, each an SCalendarFragment stored in a
 * SparseArray keyed by its month-begin depoch value. Since SparseArray keeps keys sorted, a pager
 * position is also the month's rank in time, and positions and keys are converted with indexOfKey
 * and keyAt. The host must call init(host, fHost, calView), which builds the current month, then
 * posts a delayed preload that fills neighbouring months; paging near either end posts another
 * preload. setRange clamps the current month to optional min/max bounds and drops out-of-range
 * pages, and every change to the map goes through adapterUpdate, which also moves the pager back
 * to mDepochBegin.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SDateTime;

public class SCalendarViewPager extends ViewPager {
    private final static String TAG = "SCalendarViewPager";
    private final static boolean DEBUG = false;

    /**
     * Months loaded each way per preload run: 8 after the current month and 7 before it.
     */
    private final static int PAGE_PRELOAD_SPAN = 8;
    /**
     * A preload is triggered when the selected page is within this many pages of either end.
     */
    private final static int PAGE_PRELOAD_EDGE = 2;

    /**
     * mDepochBegin is the month-begin key of the current page; a min or max of zero or less means
     * that side has no bound.
     */
    private int mDepochBegin, mMinDepoch, mMaxDepoch;
    private SActivityBase mHost;
    private Fragment mFragmentHost;
    private SCalendarPagerAdapter mAdapter;
    private SCalendarViewBase mCalView;
    private SparseArray<SCalendarFragment> mFragments = new SparseArray<>();

    private int mCurPosition;
    /**
     * True while the adapter is being set or notified, so the page selections that causes are
     * ignored.
     */
    private boolean mHandlingPages;
    private EventHandler mEventHandler;

    public SCalendarViewPager(Context context) {
        this(context, null);
    }

    public SCalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private Runnable mPreloadRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 stands for an unused bound, which beginDayInRange treats as no limit.
            int minDepochMbegin = -1, maxDepochMbegin = -1;
            boolean adapterUpdate = false;

            if (mMinDepoch > 0) {
                minDepochMbegin = getMonthBegin(mMinDepoch);
                if (mDepochBegin < minDepochMbegin) {
                    mDepochBegin = minDepochMbegin;
                    adapterUpdate = true;
                }
            }
            if (mMaxDepoch > 0) {
                maxDepochMbegin = getMonthBegin(mMaxDepoch);
                if (mDepochBegin > maxDepochMbegin) {
                    mDepochBegin = maxDepochMbegin;
                    adapterUpdate = true;
                }
            }

            if (mFragments.indexOfKey(mDepochBegin) < 0) {
                adapterUpdate |= createFragment(mDepochBegin, minDepochMbegin, maxDepochMbegin);
            }

            int nextBegin, preBegin;
            nextBegin = preBegin = mDepochBegin;
            for (int i = 0; i < PAGE_PRELOAD_SPAN; i ++) {
                // Adding 31 days to a month's first day always lands in the next month, for
                // example the first of January plus 31 is the first of February and the first of
                // February plus 31 falls in early March, so getMonthBegin then yields that next
                // month's first day.
                nextBegin += 31;
                nextBegin = getMonthBegin(nextBegin);
                // On the first pass preBegin is still the current month, so this loop adds the
                // current month and the 7 before it.
                if (mFragments.indexOfKey(preBegin) < 0) {
                    adapterUpdate |= createFragment(preBegin, minDepochMbegin, maxDepochMbegin);
                }
                // The day before a month's first day is in the previous month, so this steps back
                // by one month.
                preBegin = getMonthBegin(preBegin - 1);
                if (mFragments.indexOfKey(nextBegin) < 0) {
                    adapterUpdate |= createFragment(nextBegin, minDepochMbegin, maxDepochMbegin);
                }
            }

            if (adapterUpdate) {
                adapterUpdate();
            }
        }
    };

    private void init() {
        mHandlingPages = false;
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                if (mHandlingPages) {
                    return;
                }
                log("mCurPosition: " + mCurPosition);
                int oldPosition = mCurPosition;
                mCurPosition = position;
                log("pageChanged: " + mCurPosition);
                pageChanged();
                // Refreshes the new page without animation only when the selection really moved.
                if (oldPosition != position) {
                    update(mCurPosition, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                if (mEventHandler != null) {
                    // Any state above SCROLL_STATE_IDLE, meaning dragging or settling, is reported
                    // as scrolling.
                    mEventHandler.onScrollStatusChanged(state > SCROLL_STATE_IDLE);
                }
            }
        });
    }

    public interface EventHandler {
        void onMonthChanged(int depochMbegin);
        void onScrollStatusChanged(boolean isScrolling);
    }

    void init(SActivityBase host, Fragment fHost, SCalendarViewBase calView) {
        log("init");
        mHost = host;
        mFragmentHost = fHost;
        mCalView = calView;
        // The first month is built only on the first call; later calls just rebind the adapter.
        if (mFragments.size() <= 0) {
            mDepochBegin = getMonthBegin(SDateTime.getDepoch(0));
            createFragment(mDepochBegin, 0, 0);
            if (mEventHandler != null) {
                mEventHandler.onMonthChanged(mDepochBegin);
            }
            tryCreateFragment();
        }
        adapterUpdate();
    }

    private void tryCreateFragment() {
        // A new Handler binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the UI thread; the 500 ms delay defers the extra pages.
        new Handler().postDelayed(mPreloadRunnable, 500);
    }

    private void adapterUpdate() {
        mHandlingPages = true;
        if (mAdapter == null) {
            if (mFragmentHost != null) {
                // Inside a fragment host, the child fragment manager owns the pages; otherwise the
                // activity's manager does.
                mAdapter = new SCalendarPagerAdapter(mFragmentHost.getChildFragmentManager(), mFragments);
                setAdapter(mAdapter);
            } else if (mHost != null) {
                mAdapter = new SCalendarPagerAdapter(mHost.getSupportFragmentManager(), mFragments);
                setAdapter(mAdapter);
            }
        } else {
            mAdapter.notifyDataSetChanged();
        }
        mHandlingPages = false;
        // Positions shift when months are added before the current one, so the current index is
        // read again from the key.
        mCurPosition = mFragments.indexOfKey(mDepochBegin);
        log("mDepochBegin " + mDepochBegin);
        log("mCurPosition " + mCurPosition);
        setCurrentItem(mCurPosition);
    }

    private boolean createFragment(int depochMbegin, int min, int max) {
        log("createFragment => " + min + " ~ " + max);
        // Months outside the bounds are refused, and false tells the caller the map did not
        // change.
        if (!beginDayInRange(depochMbegin, min, max)) {
            log("createFragment FAILED " + depochMbegin);
            return false;
        }
        log("createFragment " + depochMbegin);
        SCalendarFragment fragment = SCalendarFragment.newInstance(depochMbegin);
        fragment.setCalView(mCalView);
        mFragments.put(depochMbegin, fragment);
        return true;
    }

    private static void log(String text) {
    }

    private void update(int position, boolean animate) {
        // The check guards against -1 from indexOfKey and against an index left stale after pages
        // are removed.
        if (position >= 0 && position < mFragments.size()) {
            SCalendarFragment fragment = mFragments.valueAt(position);
            log("update: " + position + " " + animate);
            fragment.update(animate);
        }
    }

    void updateCurPage() {
        log("updateCurPage");
        update(mCurPosition, true);
    }

    private void pageChanged() {
        if (mCurPosition >= 0 && mCurPosition < mFragments.size()) {
            // The selected page's key becomes the current month and is passed to the event
            // handler.
            mDepochBegin = mFragments.keyAt(mCurPosition);
            if (mEventHandler != null) {
                mEventHandler.onMonthChanged(mDepochBegin);
            }
            if (mCurPosition < PAGE_PRELOAD_EDGE || mCurPosition >= (mFragments.size() - PAGE_PRELOAD_EDGE)) {
                tryCreateFragment();
            }
        }
    }

    int getCurMonthBegin() {
        if (mCurPosition >= 0 && mCurPosition < mFragments.size()) {
            return mFragments.keyAt(mCurPosition);
        }
        // 0 means no page is selected.
        return 0;
    }

    void returnToday() {
        int today = SDateTime.getDepoch(0);
        // Jumps only when today's month page already exists; otherwise nothing happens.
        int position = mFragments.indexOfKey(getMonthBegin(today));
        if (position >= 0 && position < mFragments.size()) {
            setCurrentItem(position);
        }
    }

    /**
     * Converts a depoch value to its day's start, then to its month's start, then back to depoch,
     * so any day maps to its month's key.
     */
    private int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getMonthBegin(epoch);
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    private boolean beginDayInRange(int depochMBegin, int min, int max) {
        if (min > 0 && depochMBegin < min) {
            return false;
        }
        if (max > 0 && depochMBegin > max) {
            return false;
        }
        return true;
    }

    void setRange(int min, int max) {
        int today = SDateTime.getDepoch(0);
        // A range that does not include today is ignored and leaves the old bounds in place.
        if (min > 0 && min > today) {
            return;
        }
        if (max > 0 && today > max) {
            return;
        }
        mMinDepoch = min;
        mMaxDepoch = max;
        int minDepochMbegin = -1, maxDepochMbegin = -1;
        boolean adapterUpdate = false;

        if (mMinDepoch > 0) {
            minDepochMbegin = getMonthBegin(mMinDepoch);
            if (mDepochBegin < minDepochMbegin) {
                mDepochBegin = minDepochMbegin;
                adapterUpdate = true;
            }
        }
        if (mMaxDepoch > 0) {
            maxDepochMbegin = getMonthBegin(mMaxDepoch);
            if (mDepochBegin > maxDepochMbegin) {
                mDepochBegin = maxDepochMbegin;
                adapterUpdate = true;
            }
        }

        // Goes from the end because each removal shifts the indexes after it.
        for (int i = mFragments.size() - 1; i >= 0; i --) {
            int depochMbegin = mFragments.keyAt(i);
            if (!beginDayInRange(depochMbegin, minDepochMbegin, maxDepochMbegin)) {
                mFragments.remove(depochMbegin);
                adapterUpdate = true;
            } else {
                log("begin: " + depochMbegin);
            }
        }
        if (adapterUpdate) {
            adapterUpdate();
        }
    }

    PointF getCenterPoint(int row, int col) {
        if (mCurPosition >= 0 && mCurPosition < mFragments.size()) {
            SCalendarFragment fragment = mFragments.valueAt(mCurPosition);
            return fragment.getCenterPoint(row, col);
        }
        // Returns null when no page is selected, so callers must check for it.
        return null;
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }
}
