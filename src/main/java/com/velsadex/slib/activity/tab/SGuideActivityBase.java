/*
 * Hosts a ViewPager of tab pages that a subclass supplies, and sends back keys, activity results
 * and title changes to whichever page is current. onCreate gets the page count from
 * onFrameworkCreate and sizes the fragment array. init then wires the pager listener and adapter,
 * and the adapter fills the array as pages are instantiated. mCurPageIndex changes when scrolling
 * settles on a page at offset 0, which also refreshes that page, or when nextPage or prevPage
 * runs. mUpdateFinished keeps listener events and selection on hold until the adapter is set, and
 * a selection requested before then is parked in mToSelectPageIndex.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public abstract class SGuideActivityBase extends SActivityBase {

    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;

    private static void log(String message) {
        if (DEBUG) Log.i(TAG, message);
    }

    protected static final int TAB_PAGE_MIN = 2;
    protected static final int TAB_PAGE_MAX = 6;

    /**
     * Subclasses may set this inside onFrameworkCreate, which runs before it is applied to the
     * root view; 0 keeps the layout's own background.
     */
    protected int backgroundRes = 0;

    private ViewPager mViewPager;
    private FragmentManager mFragmentManager;
    private STabFragmentBase[] mTabFragments;
    private int mCurPageIndex = 0;
    /**
     * -1 means no selection is waiting for the adapter.
     */
    private int mToSelectPageIndex = -1;
    private boolean mUpdateFinished = false;
    /**
     * Set by selectPage so that offsets during a programmatic jump skip scrollPage; cleared once a
     * page settles or by scrollToPage.
     */
    private boolean mDoNotScroll = false;
    private static final float OFFSET_SWITCH_CHECK_POINT = 0.5f;
    private static final float OFFSET_BOUND_CHECK_POINT = 0.1f;
    private static final float SCROLL_BASE_ALPHA = 0.5f;
    /**
     * Last offset seen by scrollPage, compared with the next one to tell the drag direction; set
     * back to 0 whenever the pager goes idle.
     */
    private float mPrevOffset = 0f;

    /**
     * Must return the page count, at least 1, because index 0 is read on back key and activity
     * result. It runs before setContentView, so fields set here, such as backgroundRes, take
     * effect.
     */
    protected abstract int onFrameworkCreate(Bundle savedInstanceState);
    /**
     * Called from the adapter's getItem only when the fragment manager has no fragment for that
     * position yet.
     */
    protected abstract STabFragmentBase getSTabPage(int index);

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        fullscreen = true;
        passwordProtectLayResId = R.id.slib_avt_lay_password_protect;
        super.onCreate(savedInstanceState);
        log("onCreate");

        int pageMax = onFrameworkCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_tab_guide);

        View v = findViewById(R.id.slib_activity_tab_guide);
        if (backgroundRes != 0)
            v.setBackgroundResource(backgroundRes);

        // Entries stay null until the adapter creates or restores that page, so every caller
        // checks for null.
        mTabFragments = new STabFragmentBase[pageMax];
        mFragmentManager = getSupportFragmentManager();
        mCurPageIndex = 0;

        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the current page only if the pager has already instantiated it.
        if (mTabFragments[mCurPageIndex] != null) {
            mTabFragments[mCurPageIndex].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey)
                return true;
            // A page that returns true from onBackPressed consumes the key; a missing page or a
            // false return falls through to default handling.
            if (mTabFragments[mCurPageIndex] == null || !mTabFragments[mCurPageIndex].onBackPressed())
                return super.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        log("init");
        mUpdateFinished = false;
        // The start page is parked as a pending selection and applied by the selectPage call once
        // the adapter is in place.
        mToSelectPageIndex = mCurPageIndex;

        mViewPager = findViewById(R.id.slib_avt_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
                // Events that arrive while the adapter is being attached are ignored.
                if (!mUpdateFinished)
                    return;
                // A nonzero offset means the pager is between position and position + 1; zero
                // means it has settled on position, which commits that page as current.
                if (positionOffset != 0) {
                    if (!mDoNotScroll) {
                        scrollPage(position, positionOffset);
                    }
                } else {
                    onScrolledAtPage(position);
                }
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                if (!mUpdateFinished)
                    return;
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Resetting on idle makes the next drag start its direction check from offset
                    // 0.
                    scrollPageReset();
                }
            }
        });
        mViewPager.setAdapter(new TabPagerAdapter(mFragmentManager));
        // The flag is raised before selectPage so the parked index is applied now rather than
        // parked again.
        mUpdateFinished = true;
        scrollPageReset();
        selectPage(mToSelectPageIndex);
    }

    public void setTitle(STabFragmentBase source, String title) {
        // Titles from preloaded off-screen pages are dropped, so only the visible page sets them;
        // before the array exists, any source is accepted.
        if (mTabFragments == null || source == mTabFragments[mCurPageIndex]) {
            TextView tvTitle = findViewById(R.id.slib_avt_tv_title);
            if (tvTitle != null)
                tvTitle.setText(title);
        }
    }

    public void setSubTitle(STabFragmentBase source, String title) {
        if (mTabFragments == null || source == mTabFragments[mCurPageIndex]) {
            TextView tvTitle = findViewById(R.id.slib_avt_tv_sub_title);
            if (tvTitle != null)
                tvTitle.setText(title);
        }
    }

    public void scrollToPage(int index) {
        // mDoNotScroll is left false, so this move runs its offsets through scrollPage, unlike
        // selectPage.
        if (mTabFragments != null && index < mTabFragments.length) {
            mDoNotScroll = false;
            mViewPager.setCurrentItem(index);
        }
    }

    public void selectPage(int index) {
        if (mTabFragments != null && index >= 0 && index < mTabFragments.length) {
            log("selectPage out " + index);
            // Before init finishes, the index is only remembered and is applied when init calls
            // selectPage.
            if (!mUpdateFinished) {
                mToSelectPageIndex = index;
                return;
            }
            mToSelectPageIndex = -1;
            log("selectPage in " + index);
            mDoNotScroll = true;
            mViewPager.setCurrentItem(index);
        }
    }

    private void onScrolledAtPage(int index) {
        // Commits the settled page as current and refreshes it if it has been created.
        if (mTabFragments != null && index < mTabFragments.length) {
            mDoNotScroll = false;
            mCurPageIndex = index;
            if (mTabFragments[mCurPageIndex] != null)
                mTabFragments[mCurPageIndex].update();
        }
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    public void nextPage() {
        // With 3 pages, index 1 becomes 2 and the pager is moved; at index 2 nothing happens.
        // mCurPageIndex changes here ahead of the pager, and onScrolledAtPage later sets the same
        // value.
        if (mCurPageIndex < mTabFragments.length - 1) {
            mCurPageIndex ++;
            selectPage(mCurPageIndex);
        }
    }

    public void prevPage() {
        if (mCurPageIndex > 0) {
            mCurPageIndex --;
            selectPage(mCurPageIndex);
        }
    }

    // Offsets wrapping across the 0.1/0.9 bounds count as moving in the opposite direction
    private void scrollPage(int position, float offset) {
        // For example, a previous offset of 0.05 and a new one of 0.95 takes the first branch as a
        // backward move. Equal offsets take neither branch and are only stored.
        if (offset < mPrevOffset || (offset > 0.9f && mPrevOffset < OFFSET_BOUND_CHECK_POINT)) {
            scrollPageAlpha(position, offset);
        } else if (offset > mPrevOffset || (offset < OFFSET_BOUND_CHECK_POINT && mPrevOffset > 0.9f)) {
            scrollPageAlpha(position, offset);
        }
        mPrevOffset = offset;
    }

    private void scrollPageReset() {
        mPrevOffset = 0;
    }

    private void scrollPageAlpha(int position, float offset) {
    }

    protected void updateCurrentPage() {
        // Lets subclasses refresh the visible page, and does nothing if the pager has not created
        // it yet.
        if (mTabFragments[mCurPageIndex] != null) {
            mTabFragments[mCurPageIndex].update();
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem position " + position);
            // Positions outside the page count yield null instead of asking the subclass.
            if (position < 0 || position >= mTabFragments.length)
                return null;
            return getSTabPage(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Stores the instance, whether getItem made it or the fragment manager restored it,
            // so back keys, results and titles can be routed to the current page.
            Object item = super.instantiateItem(container, position);
            // The cast requires every page to extend STabFragmentBase.
            mTabFragments[position] = (STabFragmentBase) item;
            return item;
        }

        @Override
        public int getCount() {
            log("getCount");
            // The count stays fixed at the value onFrameworkCreate returned.
            return mTabFragments.length;
        }
    }
}
