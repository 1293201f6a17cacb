/*
 * Runs a statistics screen that pages between weekly, monthly and yearly fragments in a ViewPager,
 * with a row of nav labels, current and best streak counts, and a share button that exports the
 * body layout as an image. onCreate builds the three fragments and posts a delayed runnable that
 * attaches the pager adapter. onResume refreshes the nav highlight and the streak text. Swipes and
 * nav taps both end in onPageSelected, which stores the page index and redraws the nav. The
 * package-private getters supply the daily goal and a day range to other code in this package.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SDateTime;

public class StatActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "StatActivity";

    /**
     * The two id arrays are parallel: entry i is the label and indicator layout for page i, and
     * their length also sizes mFragments.
     */
    private static final int[] TV_NAV_IDS        = { R.id.tv_stat_week,  R.id.tv_stat_month,  R.id.tv_stat_year};
    private static final int[] LAY_NAV_IDS       = { R.id.lay_stat_week, R.id.lay_stat_month, R.id.lay_stat_year};

    /**
     * Slots are filled in onCreate in week, month, year order, so a page index is both a fragment
     * index and a nav index.
     */
    private Fragment[] mFragments = new Fragment[TV_NAV_IDS.length];
    private ViewPager mViewPager;
    /**
     * Starts at 0, so the updateNav call from onResume highlights the first label even when the
     * pager is not yet attached.
     */
    private int mCurPageIndex = 0;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the value is already in place when the base onCreate
        // runs.
        adActivityClass = SAdActivity.class;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stat);

        findViewById(R.id.sib_stat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.sib_stat_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        // This order must match TV_NAV_IDS and LAY_NAV_IDS, because updateNav and the adapter use
        // the same index for both.
        mFragments[0] = StatWeeklyFragment.newInstance();
        mFragments[1] = StatMonthlyFragment.newInstance();
        mFragments[2] = StatYearlyFragment.newInstance();

        // The view pager is set up shortly after the layout is created
        mHandler = new Handler();
        // If the activity is destroyed within the 10 ms delay, onDestroy removes this runnable
        // before it can touch the views.
        mHandler.postDelayed(mRunnableInitViewPager, 10);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, so streak counts are read again from DataController after returning
        // to this screen.
        update();
    }

    @Override
    protected void onDestroy() {
        // mHandler is already null once the runnable has run, so this branch only cancels an
        // initialization that is still pending.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableInitViewPager);
            mHandler = null;
        }

        super.onDestroy();
    }

    private Runnable mRunnableInitViewPager = new Runnable() {
        @Override
        public void run() {
            // Clearing the field marks initialization as done, so onDestroy skips removeCallbacks
            // afterwards.
            mHandler = null;
            initViewPager();
        }
    };

    private void initViewPager() {
        mViewPager = findViewById(R.id.vp_stat_frame);
        // With three pages a limit of 2 keeps every page attached, so switching pages never
        // rebuilds a fragment's views.
        mViewPager.setOffscreenPageLimit(mFragments.length - 1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                // Nav taps call setCurrentItem, which also lands here, so this is the single place
                // where the selected index changes.
                mCurPageIndex = position;
                updateNav();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        mViewPager.setAdapter(new PagerAdapter(fragmentManager));
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem position " + position);
            // getCount bounds the pager to 0..length-1, so the null branch is only reached by
            // out-of-range calls.
            if ((position >= 0) && (position < mFragments.length)) {
                return mFragments[position];
            }
            return null;
        }

        @Override
        public int getCount() {
            log("getCount " + mFragments.length);
            return mFragments.length;
        }
    }

    private void update() {
        updateNav();
        updateCombo();
    }

    /**
     * Styles the selected entry in the major color with no click listener and a visible indicator;
     * every other entry gets the minor color, a tap handler for its page and an INVISIBLE
     * indicator, which keeps its layout space.
     */
    private void updateNav() {
        int colorMinor = ContextCompat.getColor(this, R.color.colorMinorText);
        int colorMajor = ContextCompat.getColor(this, R.color.colorMajorText);
        for (int i = 0; i < TV_NAV_IDS.length; i++) {
            TextView tvNav = findViewById(TV_NAV_IDS[i]);
            View layNav = findViewById(LAY_NAV_IDS[i]);
            if (i == mCurPageIndex) {
                tvNav.setTextColor(colorMajor);
                tvNav.setOnClickListener(null);
                layNav.setVisibility(View.VISIBLE);
            } else {
                tvNav.setTextColor(colorMinor);
                // The loop variable is copied into a final local so the anonymous listener
                // captures this entry's index.
                final int index = i;
                tvNav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(index);
                    }
                });
                layNav.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each count has the localized day unit appended, so a streak of 5 displays as "5" followed by
     * that unit.
     */
    private void updateCombo() {
        DataController dataController = DataController.getInstance(this);
        TextView tvCur = findViewById(R.id.tv_stat_cur_combo);
        tvCur.setText(dataController.getCurCombo() + getString(R.string.slib_unit_day));

        TextView tvTop = findViewById(R.id.tv_stat_top_combo);
        tvTop.setText(dataController.getMaxCombo() + getString(R.string.slib_unit_day));
    }

    private void share() {
        View view = findViewById(R.id.lay_stat_body);
        SShare.shareViewAsImage(this, getString(R.string.share_image_title), view, true);
    }

    /**
     * A positive user goal wins; otherwise the height and weight recommendation is used after
     * truncation to a multiple of GOAL_STEP, e.g. with a step of 50, 1937 / 50 * 50 gives 1900.
     */
    int getGoal() {
        int recommended = Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight());
        // Round down to a multiple of 50
        recommended = recommended / Configs.GOAL_STEP * Configs.GOAL_STEP;
        int userGoal = Configs.getDailyGoal();
        return userGoal > 0 ? userGoal : recommended;
    }

    /**
     * A stored value of 0 or less falls back to SDateTime.getDepoch(0), the same value
     * getRecentDepoch starts from.
     */
    int getInitialDepoch() {
        int initialDepoch = DataController.getInstance(this).getInitialDepoch();
        if (initialDepoch <= 0) {
            initialDepoch = SDateTime.getDepoch(0);
        }

        return initialDepoch;
    }

    /**
     * Returns the larger of SDateTime.getDepoch(0) and the stored last depoch, so a stored day
     * beyond the former extends the range.
     */
    int getRecentDepoch() {
        int recentDepoch = SDateTime.getDepoch(0);
        int lastDepoch = DataController.getInstance(this).getLastDepoch();
        if (recentDepoch <= lastDepoch) {
            recentDepoch = lastDepoch;
        }

        return recentDepoch;
    }

    /**
     * With DEBUG false this method does nothing, so the log calls in the listeners and the adapter
     * produce no output.
     */
    private static void log(String txt) {
        if (DEBUG) {
            Log.d(TAG, txt);
        }
    }
}
