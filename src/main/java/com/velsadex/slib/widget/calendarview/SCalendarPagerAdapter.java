/*
 * Feeds month pages to a FragmentPagerAdapter from a SparseArray, where a page's position is its
 * index in the array. The item id is the page's month-begin day number, so the fragment manager
 * tags and reuses fragments by month rather than by position. getItemPosition reports a page's
 * current index, or POSITION_NONE once it is no longer in the array, so a data-set change can drop
 * or move pages. The array passed in is kept, not copied, so the caller's later edits to it reach
 * this adapter.
 */
package com.velsadex.slib.widget.calendarview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

class SCalendarPagerAdapter extends FragmentPagerAdapter {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarPagerAdapter";

    /**
     * Keys are kept sorted by SparseArray, so positions follow key order.
     */
    private SparseArray<SCalendarFragment> mFragments;

    SCalendarPagerAdapter(FragmentManager fm, SparseArray<SCalendarFragment> fragments) {
        super(fm);
        // A null array gives an empty adapter with a count of zero.
        if (fragments == null) {
            mFragments = new SparseArray<>();
        } else {
            mFragments = fragments;
        }
    }

    @Override
    public Fragment getItem(int position) {
        log("getItem position " + position);

        if ((position >= 0) && (position < mFragments.size())) {
            return mFragments.valueAt(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * The manager may hand back a page it kept under this month's id, such as one it restored when
     * the activity was recreated. That page takes the new page's place and calendar view, so
     * updates and taps reach the page shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SCalendarFragment fragment = (SCalendarFragment) super.instantiateItem(container, position);
        if (fragment != mFragments.valueAt(position)) {
            fragment.setCalView(mFragments.valueAt(position).getCalView());
            mFragments.setValueAt(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof SCalendarFragment) {
            // SparseArray.indexOfValue compares by reference, so only the exact fragment held in
            // the array is found.
            int index = mFragments.indexOfValue((SCalendarFragment)object);
            if (index >= 0) {
                log("getItemPosition " + index);
                return index;
            } else {
                log("getItemPosition NONE ");
                return POSITION_NONE;
            }
        }
        return super.getItemPosition(object);
    }

    @Override
    public long getItemId(int position) {
        if ((position >= 0) && (position < mFragments.size())) {
            // Because the id is the month, a page keeps its fragment when positions shift after
            // months are added before it.
            int depoch = mFragments.valueAt(position).getBeginDepoch();
            log("getItemId at " + position + " is " + depoch);
            return depoch;
        }
        log("getItemId 000 0");
        // Out of range positions all get id 0.
        return 0;
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
