/*
 * Hosts a set of fragment pages in a ViewPager under a shared header and a row of tab items, for
 * subclasses that supply the page descriptions through onFrameworkCreate and the fragments through
 * getSTabPage. onCreate picks one of three layouts from tabStyle. init then wires the pager, draws
 * the header and top buttons for the current page, builds the tab row, and finally applies the
 * page queued for selectPage. When a swipe or tap settles on a new page, the pager listener calls
 * onScrolledAtPage, which moves mCurPageIndex and refreshes the header, top buttons, tab row and
 * page fragment. The mTabPageInfoList entries are shared state: the public setters write them and
 * the update methods read them back, while the adapter records each fragment by position so key,
 * result and button events reach the shown page.
 */
package com.velsadex.slib.activity.tab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 通用标签Activity基类
 */
public abstract class STabActivityBase extends SActivityBase {
    private static final String TAG = "STabActivityBase";
    private static final boolean DEBUG = false;
    /**
     * The top button box is 48 dp square for a resource icon; a URL image is 34 dp with 7 dp
     * margins on every side, so its box also measures 34 + 2 × 7 = 48 dp.
     */
    private static final int ICON_HEIGHT_IN_DP = 48;
    private static final int URL_HEIGHT_IN_DP = 34;
    private static final int URL_MARGIN_IN_DP = 7;

    /**
     * Tab icon sizes in the all-top style: 36 dp with no margin for the current page, 24 dp pushed
     * down by a 6 dp top margin for the others.
     */
    private static final int TOP_ICON_MAJOR_SIZE_IN_DP = 36;
    private static final int TOP_ICON_MINOR_SIZE_IN_DP = 24;
    private static final int TOP_ICON_MARGIN_SIZE_IN_DP = 6;

    /**
     * Length in milliseconds of the pop-up scale in navPopUp; navResume shrinks the tab back in
     * half of it, 100 ms.
     */
    private static final int NAV_ANIM_DURATION = 200;

    /**
     * TAB_PAGE_MAX caps how many slots setupNav and updateNav fill in the center-top and all-top
     * styles.
     */
    protected static final int TAB_PAGE_MIN = 2;
    protected static final int TAB_PAGE_MAX = 6;

    /**
     * During an all-top swipe the current tab scales between this value and 1.0, as traced in
     * scrollPage.
     */
    private static final float ALL_TOP_BASE_SCALE = 0.7F; // 放大0.3的大小

    private static final float OFFSET_SWITCH_CHECK_POINT = 0.5F;
    private static final float OFFSET_BOUND_CHECK_POINT = 0.1F;

    private static final float SCROLL_BASE_ALPHA = 0.5F;

    /**
     * Upper bound for the offscreen page limit that init gives the pager.
     */
    private static final int BUFFERED_PAGE_MAX_SIZE = 2;

    /**
     * Peak scale the current all-top tab reaches in navPopUp before navResume returns it to 1.0.
     */
    private static final float NAV_POP_UP_SCALE = 1.2F;

    /**
     * Style codes read by onCreate to choose the layout and by the nav code to place slots.
     * TAB_STYLE_NORMAL and TAB_STYLE_BOTTOM_TAB share the value 0, and any value other than 1 or 2
     * falls through to the default layout.
     */
    protected static final int TAB_STYLE_NORMAL = 0;
    protected static final int TAB_STYLE_BOTTOM_TAB = 0;
    protected static final int TAB_STYLE_ALL_TOP = 1;
    protected static final int TAB_STYLE_CENTER_TOP = 2;

    /**
     * Subclasses need to set these options inside onFrameworkCreate: onCreate reads tabStyle right
     * after that call, and init reads the rest while building the header and tab row.
     */
    protected int tabStyle = TAB_STYLE_NORMAL;
    protected boolean showTabIcons = true;
    protected boolean showHeader = true;
    protected boolean centerHeader = false;
    protected boolean gradientHeader = false;
    protected int centerButtonResId = 0; // resId为0时会隐藏
    protected int homePageIndex = 0; // 设置程序开启时选中page index，0,1,2...

    /**
     * Page descriptions returned by onFrameworkCreate, indexed by page; the setters write into
     * these entries so a later redraw of that page picks up the change.
     */
    private STabPageInfo[] mTabPageInfoList;

    /**
     * Fragment for each page position, filled in by TabPagerAdapter.instantiateItem.
     */
    private STabFragmentBase[] mTabFragments;

    /**
     * Created lazily in onPageScrolled and dropped in onPause together with any pending
     * mAnimRunnable.
     */
    private Handler mHandler;
    /**
     * The running pop-up or return animation on the current all-top tab, or null when none runs.
     */
    private AnimatorSet mAnimatorSet;

    private FragmentManager mFragmentManager;
    private ViewPager mViewPager;
    /**
     * Page whose header, top buttons and tab highlight are shown. onCreate sets it to
     * homePageIndex; afterwards only onScrolledAtPage and the clamp in updateTitle change it.
     */
    private int mCurPageIndex = 0;

    /**
     * Page requested through selectPage while setup was unfinished; -1 when nothing is pending.
     */
    private int mToSelectPageIndex = -1;
    /**
     * False while init builds the pager, so pager callbacks during adapter setup are ignored and
     * selectPage only records its index.
     */
    private boolean mUpdateFinished = false;

    // Suppresses nav scaling while a page change is driven by a tab tap or selectPage
    private boolean mDoNotScroll = false;

    /**
     * Posted 30 ms after the pager settles on a new page, so the pop-up starts after
     * onScrolledAtPage has run, including updateNav's reset of the tab scales.
     */
    private Runnable mAnimRunnable = new Runnable() {
        @Override
        public void run() {
            navPopUp();
        }
    };

    private float mPrevOffset = 0.0F;

    /**
     * Called first in onCreate, before any view exists. The returned array fixes the page count
     * for the whole activity, and the option fields set during the call decide the layout.
     */
    protected abstract STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState);

    /**
     * Called by the pager adapter only when the FragmentManager holds no fragment yet for
     * pageIndex, so it has to build a new page for that position.
     */
    protected abstract STabFragmentBase getSTabPage(int pageIndex);

    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class
        // runs its onCreate.
        passwordProtectLayResId = R.id.slib_avt_lay_password_protect;

        super.onCreate(savedInstanceState);

        log("onCreate");

        // The layout switch comes after this call because the subclass sets tabStyle during it.
        mTabPageInfoList = onFrameworkCreate(savedInstanceState);
        log("tabStyle " + tabStyle);

        int id;
        switch (tabStyle) {
            case TAB_STYLE_ALL_TOP:
                id = R.layout.slib_activity_tab_all_top;
                break;
            case TAB_STYLE_CENTER_TOP:
                id = R.layout.slib_activity_tab_center_top;
                break;
            default:
                id = R.layout.slib_activity_tab;
                break;
        }
        setContentView(id);

        // Entries stay null until the pager adapter creates or restores them, which is why every
        // access checks for null.
        mTabFragments = new STabFragmentBase[mTabPageInfoList.length];

        mFragmentManager = getSupportFragmentManager();
        // The home page becomes current before init, so the first header and tab highlight are
        // drawn for it.
        mCurPageIndex = homePageIndex;

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only once, so the bar setup repeats each time the activity
        // returns to the foreground.
        setupSystemBars(this, R.id.slib_avt_lay_status_bar, R.id.slib_avt_lay_navigation_bar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending pop-up and stops any scale animation while paused; a new Handler is
        // created on the next settled swipe.
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimRunnable);
            mHandler = null;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Only fragments the adapter has created or restored are released, and they are released
        // before the activity itself is torn down.
        for (STabFragmentBase tabPage : mTabFragments)
            if (tabPage != null)
                tabPage.onRelease();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page shown now gets the result, and only if the adapter has created its
        // fragment.
        if (mTabFragments[mCurPageIndex] != null) {
            mTabFragments[mCurPageIndex].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With disableBackKey set the key is consumed. Otherwise the current page may consume
            // it through onBackPressed, and the activity default runs only when that returns false
            // or the fragment does not exist yet.
            if(disableBackKey)
                return true;
            else
                return (mTabFragments[mCurPageIndex] != null && mTabFragments[mCurPageIndex].onBackPressed()) || super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void init() {
        log("init");

        mUpdateFinished = false;
        // The current page is queued so the selectPage call at the end of init moves the pager to
        // it once setup is done.
        mToSelectPageIndex = mCurPageIndex;

        mViewPager = findViewById(R.id.slib_avt_vp_cont);
        // Keeps neighbours alive without holding every page: 6 pages give 5, capped to 2; 3 pages
        // give 2; 2 pages give 1.
        int offscreenPageLimit = mTabPageInfoList.length - 1;
        if (offscreenPageLimit > BUFFERED_PAGE_MAX_SIZE)
            offscreenPageLimit = BUFFERED_PAGE_MAX_SIZE;
        mViewPager.setOffscreenPageLimit(offscreenPageLimit);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);

                // Callbacks that arrive while init attaches the adapter are skipped.
                if (!mUpdateFinished) return;

                // A non-zero offset means a swipe is in progress. Zero means the pager has settled
                // on the page at position.
                if (positionOffset != 0.0F) {
                    // Taps and selectPage set mDoNotScroll, so a page change they cause happens
                    // without the all-top tab scaling along the way.
                    if (!mDoNotScroll) {
                        scrollPage(position, positionOffset);
                    }

                } else {
                    // scrolling has settled on the page at position
                    if (position != mCurPageIndex) {
                        // Settling on the page that is already current does nothing, so repeated
                        // zero-offset callbacks do not re-run the refresh.
                        log("onScrolledAtPage at " + position);
                        onScrolledAtPage(position);

                        // Recreated here because onPause drops the Handler.
                        if (mHandler == null)
                            mHandler = new Handler();
                        // The pop-up is posted rather than run here so it starts after this
                        // callback and after the nav refresh inside onScrolledAtPage.
                        mHandler.postDelayed(mAnimRunnable, 30);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only logged; the page switch is handled once onPageScrolled reports a settled
                // offset.
                log("onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);

                if (!mUpdateFinished) return;

                // Each time the pager stops moving, the scroll tracking is reset.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    scrollPageReset();
            }
        });
        // The adapter is attached while mUpdateFinished is still false, so its setup callbacks are
        // skipped.
        mViewPager.setAdapter(new TabPagerAdapter(mFragmentManager));

        // Header, top buttons and tab row are drawn for mCurPageIndex. updateTopButton has to run
        // after updateTitle because updateTitle hides the left button and updateTopButton shows it
        // again when the page defines one.
        updateTitle();

        updateTopButton();

        setupNav();

        scrollPageReset();

        // From here on pager callbacks count, and the queued page is applied through selectPage,
        // which clears mToSelectPageIndex.
        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    private void setupNav() {
        // Nothing is built for a missing or empty page list.
        if (mTabPageInfoList == null || mTabPageInfoList.length == 0) return;

        LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
        LinearLayout lineLayout = findViewById(R.id.slib_avt_lay_line);
        // With showTabIcons false the whole row and its line are hidden and no slot gets a
        // listener.
        if (showTabIcons) {
            navLayout.setVisibility(View.VISIBLE);
            if (lineLayout != null)
                lineLayout.setVisibility(View.VISIBLE);

            // Only the normal style has a center button; its click hands the page current at that
            // moment to onCenterButtonClicked.
            if (tabStyle == TAB_STYLE_NORMAL) {
                ImageView centerButton = findViewById(R.id.slib_avt_sib_center);
                if (centerButtonResId == 0)
                    centerButton.setVisibility(View.GONE);
                else {
                    centerButton.setImageResource(centerButtonResId);
                    centerButton.setVisibility(View.VISIBLE);
                }
                centerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCenterButtonClicked(mCurPageIndex);
                    }
                });
            }

            // In the center-top layout each tab takes three consecutive children (item, icon,
            // title) after two leading children, so slot i uses children 2 + 3i to 4 + 3i; with 20
            // children the loop covers (20 - 2) / 3 = 6 slots. The other styles use one child per
            // slot.
            int step = 1;
            int offset = 0;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                step = 3;
                offset = 2;
            }

            for (int i = 0; i < (navLayout.getChildCount() - offset) / step; i++) {
                int index = i;
                boolean isVisible = true;
                if (tabStyle == TAB_STYLE_CENTER_TOP) {
                    // At most six slots are filled, and slots past the page count are hidden.
                    if (index >= TAB_PAGE_MAX) break;
                    if (index < mTabPageInfoList.length) {
                        // pages list
                        index = i;
                    } else {
                        isVisible = false;
                    }

                    log("== i " + i);
                    log("== index " + index);
                    log("== visible " + isVisible);

                    View navItem = navLayout.getChildAt(i * step + offset + 0);
                    ImageView icon = (ImageView) navLayout.getChildAt(i * step + offset + 1);
                    TextView title = (TextView) navLayout.getChildAt(i * step + offset + 2);

                    if (isVisible) {
                        setupTabItems(icon, title, mTabPageInfoList[index], index);
                        navItem.setVisibility(View.VISIBLE);
                        icon.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);
                        final int finalIndex = index;
                        // Icon and title both select the page, since in this layout they are
                        // separate children rather than one clickable item.
                        icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDoNotScroll = true;
                                mViewPager.setCurrentItem(finalIndex);
                            }
                        });
                        title.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDoNotScroll = true;
                                mViewPager.setCurrentItem(finalIndex);
                            }
                        });
                    } else {
                        navItem.setVisibility(View.GONE);
                        icon.setVisibility(View.GONE);
                        title.setVisibility(View.GONE);
                    }
                } else {
                    // Here each slot is a LinearLayout whose child 0 is the icon and child 1 the
                    // title, as setupTabItems expects.
                    final LinearLayout navItem = (LinearLayout) navLayout.getChildAt(i);

                    if (tabStyle == TAB_STYLE_NORMAL) {
                        // child 3 is the center button slot; tabs are split to its left and right
                        if (i == 3) {
                            if (centerButtonResId == 0)
                                navItem.setVisibility(View.GONE);
                            else
                                navItem.setVisibility(View.VISIBLE);
                            continue;
                        } else if (i >= 3) {
                            // Right-hand slots past n / 2 + 3 are hidden: with 6 pages slots up to
                            // 6 stay visible, with 4 pages up to 5, with 3 pages only slot 4.
                            if (i > mTabPageInfoList.length / 2 + 3) isVisible = false;
                            // Right-hand slots 4, 5, 6 map to the pages after the left-hand
                            // ones. With 6 pages, index = i + 3 - 4, so slots 4, 5, 6 show pages
                            // 3, 4, 5. With 4 pages, slots 4 and 5 show pages 2 and 3; with 3
                            // pages, slot 4 shows page 2.
                            index = i + (mTabPageInfoList.length + 1) / 2 - 4;
                        } else { // index 0,1,2
                            // Left slots take the first (n + 1) / 2 pages: with 5 pages, (5 - 1) /
                            // 2 = 2 keeps slots 0 to 2 for pages 0 to 2, and right-hand slots 4
                            // and 5 then show pages 3 and 4.
                            if (i > (mTabPageInfoList.length - 1) / 2) isVisible = false;
                        }

                    } else if (tabStyle == TAB_STYLE_ALL_TOP) {
                        // All-top slots map one to one to pages, up to six.
                        if (i >= TAB_PAGE_MAX) break;
                        if (i < mTabPageInfoList.length) {
                            // pages list
                            index = i;
                        } else {
                            isVisible = false;
                        }
                    } else {
                        // Any other style value maps slot i to page i and hides slots beyond the
                        // page count.
                        if (i >= mTabPageInfoList.length) isVisible = false;
                    }

                    log("== i " + i);
                    log("== index " + index);
                    log("== visible " + isVisible);

                    if (isVisible) {
                        setupTabItems((ImageView) navItem.getChildAt(0), (TextView) navItem.getChildAt(1), mTabPageInfoList[index], index);
                        navItem.setVisibility(View.VISIBLE);
                        final int finalIndex = index;
                        // In these styles the whole item is the click target.
                        navItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDoNotScroll = true;
                                mViewPager.setCurrentItem(finalIndex);
                            }
                        });
                    } else {
                        navItem.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            navLayout.setVisibility(View.GONE);
            if (lineLayout != null)
                lineLayout.setVisibility(View.GONE);
        }
    }

    private void updateTitle() {
        log("updateTitle: " + mCurPageIndex);

        // Layouts without a title bar skip the header entirely.
        View title = findViewById(R.id.slib_avt_lay_title);
        if (title == null) return;
        if (showHeader) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
            return;
        }

        if (mTabPageInfoList == null || mTabPageInfoList.length == 0)
            return;

        // The clamp moves mCurPageIndex itself: with 3 pages, a homePageIndex of 5 makes page 2
        // current when this runs.
        if (mCurPageIndex >= mTabPageInfoList.length) mCurPageIndex = mTabPageInfoList.length - 1;

        STabPageInfo pageInfo = mTabPageInfoList[mCurPageIndex];

        TextView titleTv = findViewById(R.id.slib_avt_tv_title);
        // An explicit title set through setTitle wins over titleResId; with neither, the title is
        // empty.
        String str = "";
        if (pageInfo.title != null)
            str = pageInfo.title;
        else {
            if (pageInfo.titleResId != 0)
                str = getString(pageInfo.titleResId);
        }
        titleTv.setText(str);

        // The listener reads mCurPageIndex at click time, so it reaches the page shown at that
        // moment, and does nothing before that page's fragment exists.
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabFragments && mCurPageIndex >= 0 && mCurPageIndex < mTabFragments.length)
                    if (null != mTabFragments[mCurPageIndex]) {
                        mTabFragments[mCurPageIndex].onTitleBtnClick();
                    }
            }
        });

        View leftBtn = findViewById(R.id.slib_avt_sib_button_left);
        View gapView = findViewById(R.id.slib_avt_v_gap_left);
        if (leftBtn != null) {
            // INVISIBLE keeps the left button's space so a centered title stays centered, while
            // GONE gives the space up; updateTopButton, called after this, shows the button again
            // when the current page defines one.
            if (centerHeader) {
                leftBtn.setVisibility(View.INVISIBLE);
                gapView.setVisibility(View.INVISIBLE);
            } else {
                leftBtn.setVisibility(View.GONE);
                gapView.setVisibility(View.GONE);
            }
        }

        // Passing zeros clears drawables left over from the previous page.
        if (pageInfo.titleDrawableLeftResId == 0 && pageInfo.titleDrawableRightResId == 0) {
            titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            titleTv.setCompoundDrawablesWithIntrinsicBounds(pageInfo.titleDrawableLeftResId, 0, pageInfo.titleDrawableRightResId, 0);
        }

        View statusBar = findViewById(R.id.slib_avt_lay_status_bar);
        // A gradient header uses one drawable for every page; otherwise the status bar and title
        // take the page's titleColorResId, which must name an existing color resource or
        // ContextCompat.getColor throws.
        if (gradientHeader) {
            statusBar.setBackgroundResource(R.drawable.xml_tab_header_bg);
            title.setBackgroundResource(R.drawable.xml_tab_header_bg);
        } else {
            int color = ContextCompat.getColor(this, pageInfo.titleColorResId);
            statusBar.setBackgroundColor(color);
            title.setBackgroundColor(color);
        }
    }

    /**
     * Stores the title on the page entry, so it also appears when that page is drawn later; the
     * view changes now only for the current page. With showHeader false or an index out of range
     * nothing is stored.
     */
    public void setTitle(int pageIndex, String pageTitle) {
        if (!showHeader) return;
        if (pageIndex >= 0 && pageIndex < mTabPageInfoList.length)
            mTabPageInfoList[pageIndex].title = pageTitle;
        else return;

        TextView titleView = findViewById(R.id.slib_avt_tv_title);
        if (titleView == null) return;

        if (pageIndex == mCurPageIndex) {
            String str = "";
            if (mTabPageInfoList[pageIndex].title != null)
                str = mTabPageInfoList[pageIndex].title;
            else {
                if (mTabPageInfoList[pageIndex].titleResId != 0)
                    str = getString(mTabPageInfoList[pageIndex].titleResId);
            }
            titleView.setText(str);
        }
    }

    /**
     * Sets both right and left top buttons of a page. In prepareTopButton a non-zero resource id
     * wins over the URL, and id 0 with a null or empty URL hides the button. The views change at
     * once only for the current page.
     */
    public void setTopButton(int pageIndex, int topBtnRightResId, int topBtnLeftResId, String topBtnRightUrl, String topBtnLeftUrl) {
        if (pageIndex >= 0 && pageIndex < mTabPageInfoList.length) {
            mTabPageInfoList[pageIndex].pageTopBtnResId = topBtnRightResId;
            mTabPageInfoList[pageIndex].pageTopBtnUrl = topBtnRightUrl;
            mTabPageInfoList[pageIndex].pageTopBtnLeftResId = topBtnLeftResId;
            mTabPageInfoList[pageIndex].pageTopBtnLeftUrl = topBtnLeftUrl;
        } else return;

        if (pageIndex == mCurPageIndex) {
            updateTopButton();
        }
    }

    /**
     * Rebuilds both top buttons from the current page's entry; each click handler reads
     * mCurPageIndex at click time and forwards to that page's fragment if it exists.
     */
    private void updateTopButton() {
        STabPageInfo pageInfo = mTabPageInfoList[mCurPageIndex];
        ImageView topButtonRight = prepareTopButton(R.id.slib_avt_sib_button, pageInfo.pageTopBtnResId, pageInfo.pageTopBtnUrl);
        // A null result means the button is hidden or absent, so no listener is set.
        if (topButtonRight != null)
            topButtonRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mTabFragments && mCurPageIndex >= 0 && mCurPageIndex < mTabFragments.length)
                        if (null != mTabFragments[mCurPageIndex]) {
                            mTabFragments[mCurPageIndex].onTopBtnClick();
                        }
                }
            });

        ImageView topButtonLeft = prepareTopButton(R.id.slib_avt_sib_button_left, pageInfo.pageTopBtnLeftResId, pageInfo.pageTopBtnLeftUrl);
        if (topButtonLeft != null)
            topButtonLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mTabFragments && mCurPageIndex >= 0 && mCurPageIndex < mTabFragments.length)
                        if (null != mTabFragments[mCurPageIndex]) {
                            mTabFragments[mCurPageIndex].onTopBtnLeftClick();
                        }
                }
            });
    }

    // Util for updateTopButton
    private ImageView prepareTopButton(int resId, int topBtnResId, String buttonUrl) {
        // Shows the button from a resource id, else from a URL, else hides it. It returns the view
        // to receive a listener, or null when the button is hidden or the layout has no such view.
        ImageView topButton = findViewById(resId);
        if (topButton != null) {
            if (topBtnResId != 0) {
                topButton.setVisibility(View.VISIBLE);
                topButton.setScaleType(ImageView.ScaleType.CENTER);
                topButton.setImageResource(topBtnResId);

                // Resource icons fill the full 48 dp box with no margins and are centered without
                // scaling.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topButton.getLayoutParams();
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = 0;
                layoutParams.width = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
                layoutParams.height = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
                topButton.setLayoutParams(layoutParams);

            } else {
                if (buttonUrl == null || buttonUrl.isEmpty()) {
                    // INVISIBLE keeps the slot's width in the layouts where the title is centered,
                    // so hiding a button does not shift the title.
                    if (tabStyle == TAB_STYLE_CENTER_TOP || (tabStyle == TAB_STYLE_NORMAL && centerHeader))
                        topButton.setVisibility(View.INVISIBLE);
                    else
                        topButton.setVisibility(View.GONE);
                    // The old listener is cleared so a hidden button cannot fire for the previous
                    // page.
                    topButton.setOnClickListener(null);
                    return null;
                }
                topButton.setVisibility(View.VISIBLE);
                topButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The URL image is 34 dp with 7 dp on each side, so its box still measures 48 dp
                // like a resource icon.
                int margin = SScreen.dp2Px(URL_MARGIN_IN_DP);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topButton.getLayoutParams();
                layoutParams.topMargin = margin;
                layoutParams.bottomMargin = margin;
                layoutParams.rightMargin = margin;
                layoutParams.leftMargin = margin;
                layoutParams.width = SScreen.dp2Px(URL_HEIGHT_IN_DP);
                layoutParams.height = SScreen.dp2Px(URL_HEIGHT_IN_DP);
                topButton.setLayoutParams(layoutParams);

                try {
                    // A corner radius of half the 34 dp side, 17 dp, rounds the square image into
                    // a circle. Exceptions thrown while starting the load are only logged, and the
                    // button stays visible.
                    int radius = SScreen.dp2Px(URL_HEIGHT_IN_DP) / 2;
                    Glide.with(this)
                            .load(buttonUrl)
                            .apply(new RequestOptions().transforms(new RoundedCorners(radius)))
                            .into(topButton);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        }
        return topButton;
    }

    /**
     * Changes only the right button's resource id; stored URLs stay, so id 0 falls back to the
     * stored right URL.
     */
    public void setTopButton(int pageIndex, int topBtnResId) {
        if (pageIndex >= 0 && pageIndex < mTabPageInfoList.length)
            mTabPageInfoList[pageIndex].pageTopBtnResId = topBtnResId;
        else return;

        if (pageIndex == mCurPageIndex) {
            updateTopButton();
        }
    }

    // 设置icon及title文字，是否被选中的颜色
    private void updateNav() {
        // Re-applies highlight state for the new current page without touching the click listeners
        // that setupNav set once, so its slot-to-page mapping has to match setupNav's.
        if (!showTabIcons || mTabPageInfoList == null || mTabPageInfoList.length == 0) return;

        log("updateNav: " + mCurPageIndex);

        int index;
        LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
        int step = 1;
        int offset = 0;
        if (tabStyle == TAB_STYLE_CENTER_TOP) {
            step = 3;
            offset = 2;
        }
        for (int i = 0; i < (navLayout.getChildCount() - offset) / step; i++) {
            index = i;
            boolean isVisible = true;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                if (index >= TAB_PAGE_MAX) break;
                // Slots past the page count are hidden again on every pass.
                isVisible = i < mTabPageInfoList.length;
                View navItem = navLayout.getChildAt(i * step + offset + 0);
                ImageView icon = (ImageView) navLayout.getChildAt(i * step + offset + 1);
                TextView title = (TextView) navLayout.getChildAt(i * step + offset + 2);

                if (isVisible) {
                    navItem.setVisibility(View.VISIBLE);
                    icon.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    setupTabItems(icon, title, mTabPageInfoList[index], index);
                } else {
                    navItem.setVisibility(View.GONE);
                    icon.setVisibility(View.GONE);
                    title.setVisibility(View.GONE);
                }
            } else {
                LinearLayout navItem = (LinearLayout) navLayout.getChildAt(i);
                // clear height scale settings
                navItem.setPivotX(0);
                // The pivot moves to the item's bottom-left corner and the scale returns to 1,
                // undoing scaling from scrollPage and navPopUp; that pivot stays for later
                // scaling, which then grows from that corner.
                navItem.setPivotY(navItem.getHeight());
                navItem.setScaleX(1);
                navItem.setScaleY(1);

                if (tabStyle == TAB_STYLE_NORMAL) {
                    // child 3 is the center button slot; tabs are split to its left and right
                    if (i == 3) {
                        if (centerButtonResId == 0)
                            navItem.setVisibility(View.GONE);
                        else
                            navItem.setVisibility(View.VISIBLE);
                        // The center slot is skipped as in setupNav so the right-hand indices line
                        // up.
                        continue;
                    } else if (i >= 3) {
                        if (i > mTabPageInfoList.length / 2 + 3) isVisible = false;
                        index = i + (mTabPageInfoList.length + 1) / 2 - 4;
                    } else { // index 0,1,2
                        if (i > (mTabPageInfoList.length - 1) / 2) isVisible = false;
                    }

                } else if (tabStyle == TAB_STYLE_ALL_TOP) {
                    // Slots past the page count keep the GONE state setupNav gave them, since only
                    // visible slots are redrawn.
                    if (index >= TAB_PAGE_MAX) break;
                    if (i >= mTabPageInfoList.length) isVisible = false;
                } else {
                    if (i >= mTabPageInfoList.length) isVisible = false;
                }
                if (isVisible)
                    setupTabItems((ImageView) navItem.getChildAt(0), (TextView) navItem.getChildAt(1), mTabPageInfoList[index], index);
            }
            log("-- i " + i);
            log("-- index " + index);
            log("-- visible " + isVisible);
        }
    }

    /**
     * Draws a tab as selected when index equals mCurPageIndex, else as dimmed, using the page's
     * high or background icon and hiding the icon when that id is 0. In the all-top style the
     * selected icon is 36 dp with its title shown and the others 24 dp with a 6 dp top margin and
     * no title; in center-top the selected title is 18 dp text and the others 15. tabNameResId
     * must name an existing string resource.
     */
    private void setupTabItems(ImageView icon, TextView title, STabPageInfo tabPageInfo, int index) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        log("mCurPageIndex " + mCurPageIndex);
        log("mCurPageIndex i " + index);
        if (index == mCurPageIndex) {
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                layoutParams.width = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                layoutParams.height = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                layoutParams.topMargin = SScreen.dp2Px(0);

                title.setVisibility(View.VISIBLE);

            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {

                title.setVisibility(View.VISIBLE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }
            if (tabPageInfo.pageHiIconResId == 0)
                icon.setVisibility(View.GONE);
            else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(tabPageInfo.pageHiIconResId);
            }
            title.setTextColor(ContextCompat.getColor(this, tabPageInfo.titleColorResId));
        } else {
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                layoutParams.width = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                layoutParams.height = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                layoutParams.topMargin = SScreen.dp2Px(TOP_ICON_MARGIN_SIZE_IN_DP);

                title.setVisibility(View.GONE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {

                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                title.setVisibility(View.VISIBLE);
            }

            if (tabPageInfo.pageBgIconResId == 0)
                icon.setVisibility(View.GONE);
            else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(tabPageInfo.pageBgIconResId);
            }
            title.setTextColor(ContextCompat.getColor(this, R.color.colorTabDimmed));
        }
        // Only the all-top style changes the icon size, so only there are the edited params
        // applied.
        if (tabStyle == TAB_STYLE_ALL_TOP)
            icon.setLayoutParams(layoutParams);
        title.setText(getString(tabPageInfo.tabNameResId));
        // Alpha goes back to fully opaque on every redraw.
        icon.setAlpha(1.0F);
        title.setAlpha(1.0F);
    }

    /**
     * Hook for subclasses; here it only logs the page that was current when the center button was
     * tapped.
     */
    protected void onCenterButtonClicked(int pageIndex) {
        log("onCenterButtonClicked " + pageIndex);
    }

    /**
     * Stores the title drawables on the page and redraws them at once if that page is current;
     * otherwise updateTitle reads them the next time it draws that page. Ignored when showHeader
     * is false.
     */
    public void setTitleDrawables(int pageIndex, int drawableLeftResId, int drawableRightResId) {
        if (!showHeader) return;
        if(pageIndex<0 || pageIndex>=mTabPageInfoList.length)
            return;
        STabPageInfo pageInfo = mTabPageInfoList[pageIndex];
        pageInfo.titleDrawableLeftResId = drawableLeftResId;
        pageInfo.titleDrawableRightResId = drawableRightResId;

        if (pageIndex == mCurPageIndex) {
            TextView titleTV = findViewById(R.id.slib_avt_tv_title);
            if (pageInfo.titleDrawableLeftResId == 0 && pageInfo.titleDrawableRightResId == 0) {
                titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                titleTV.setCompoundDrawablesWithIntrinsicBounds(pageInfo.titleDrawableLeftResId, 0, pageInfo.titleDrawableRightResId, 0);
            }
        }
    }

    /**
     * resId is a color resource, resolved through ContextCompat.
     */
    public void setBgColor(int resId) {
        View bodyLay = findViewById(R.id.slib_avt_lay_body);
        bodyLay.setBackgroundColor(ContextCompat.getColor(this, resId));
    }

    /**
     * Unlike selectPage, leaves mDoNotScroll false, so in the all-top style the tab scales with
     * the page movement; the call is also never deferred.
     */
    public void scrollToPage(int index) {
        if (mTabPageInfoList == null || index >= mTabPageInfoList.length) return;
        mDoNotScroll = false;
        mViewPager.setCurrentItem(index);
    }

    // the current selected tab item is not defined before updating render
    // selectPage can schedule page to display after the update is finished
    public void selectPage(int index) {
        if (mTabPageInfoList == null ||
                index < 0 || index >= mTabPageInfoList.length) return;

        log("selectPage out " + index);

        // While mUpdateFinished is false only the index is recorded, and init passes
        // mToSelectPageIndex to selectPage when it sets the flag; init resets that index to the
        // current page at its start, so a request recorded before then is replaced.
        if (!mUpdateFinished) {
            mToSelectPageIndex = index;
            return;
        }
        mToSelectPageIndex = -1;

        log("selectPage in " + index);
        // The jump is flagged so the all-top tab does not scale during it; onScrolledAtPage clears
        // the flag.
        mDoNotScroll = true;
        mViewPager.setCurrentItem(index);
    }

    /**
     * Runs once the pager rests on a page other than the current one. mCurPageIndex moves first
     * because every refresh below reads it.
     */
    private void onScrolledAtPage(int index) {
        if (mTabPageInfoList == null ||
                index >= mTabPageInfoList.length) return;

        log("onScrolledAtPage");

        mDoNotScroll = false;

        mCurPageIndex = index;
        // The header is redrawn only in the normal style; the other styles keep the header drawn
        // in init, apart from what the public setters change.
        if (tabStyle == TAB_STYLE_NORMAL)
            updateTitle();

        updateTopButton();

        updateNav();

        // The fragment is told to refresh only if the adapter has already created it.
        if (mTabFragments[mCurPageIndex] != null)
            mTabFragments[mCurPageIndex].update();
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    // called by onPageScrolled
    // position is page index, positionOffset is a value of 0 ~ 1 denoting which page is scrolled
    private void scrollPage(int position, float positionOffset) {
        // Only the all-top style reacts, scaling the tab of the page being left; slot i is page i
        // in that style, so the index is used as a child index.
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
            // Stops when the index has no matching child.
            if (mCurPageIndex < 0 || mCurPageIndex >= navLayout.getChildCount()) return;

            LinearLayout navItem = (LinearLayout) navLayout.getChildAt(mCurPageIndex);

            float offsetBase = positionOffset; // 0 -> 1
            if (position == mCurPageIndex) // main tab is going to be dismissed
                offsetBase = 1.0F - offsetBase;

            // Leaving page 2 toward page 3 gives position 2 and offset 0.25, so offsetBase is 0.75
            // and scale 0.7 + 0.75 × 0.3 = 0.925. Leaving toward page 1 by the same distance gives
            // position 1, offset 0.75 and the same 0.925. The tab shrinks toward 0.7 as the swipe
            // nears the next page.
            float scale = ALL_TOP_BASE_SCALE + offsetBase * (1 - ALL_TOP_BASE_SCALE);

            navItem.setScaleX(scale);
            navItem.setScaleY(scale);
        }
    }

    /**
     * After the pager settles, the new current all-top tab grows from 1.0 to 1.2 over 200 ms, and
     * the end listener starts navResume to shrink it back.
     */
    private void navPopUp() {
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLayout.getChildCount()) return;

            LinearLayout navItem = (LinearLayout) navLayout.getChildAt(mCurPageIndex);

            // An earlier set is cancelled first so it stops driving the same scale.
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            mAnimatorSet = new AnimatorSet();

            Collection<Animator> animators = new ArrayList<>();
            ObjectAnimator objectAnimatorX = new ObjectAnimator();
            objectAnimatorX.setTarget(navItem);
            objectAnimatorX.setPropertyName("scaleX");
            objectAnimatorX.setFloatValues(1.0F, NAV_POP_UP_SCALE);
            animators.add(objectAnimatorX);
            ObjectAnimator objectAnimatorY = new ObjectAnimator();
            objectAnimatorY.setTarget(navItem);
            objectAnimatorY.setPropertyName("scaleY");
            objectAnimatorY.setFloatValues(1.0F, NAV_POP_UP_SCALE);
            animators.add(objectAnimatorY);
            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.setDuration(NAV_ANIM_DURATION);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    navResume();
                }
            });
            mAnimatorSet.playTogether(animators);
            mAnimatorSet.start();
        }
    }

    private void navResume() {
        // Runs only while a set is held and the style is all-top. The new set shrinks the tab from
        // 1.2 back to 1.0 in 100 ms and clears mAnimatorSet when it ends, leaving nothing for the
        // next navPopUp to cancel.
        if (mAnimatorSet != null && tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLayout.getChildCount()) return;

            LinearLayout navItem = (LinearLayout) navLayout.getChildAt(mCurPageIndex);

            mAnimatorSet = new AnimatorSet();

            Collection<Animator> animators = new ArrayList<>();
            ObjectAnimator objectAnimatorX = new ObjectAnimator();
            objectAnimatorX.setTarget(navItem);
            objectAnimatorX.setPropertyName("scaleX");
            objectAnimatorX.setFloatValues(NAV_POP_UP_SCALE, 1.0F);
            animators.add(objectAnimatorX);
            ObjectAnimator objectAnimatorY = new ObjectAnimator();
            objectAnimatorY.setTarget(navItem);
            objectAnimatorY.setPropertyName("scaleY");
            objectAnimatorY.setFloatValues(NAV_POP_UP_SCALE, 1.0F);
            animators.add(objectAnimatorY);
            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.setDuration(NAV_ANIM_DURATION / 2);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mAnimatorSet = null;
                }
            });
            mAnimatorSet.playTogether(animators);
            mAnimatorSet.start();
        }
    }

    private void scrollPageAlpha(int position, float positionOffset) {
        if (!showTabIcons) return;
    }

    /**
     * Called when the pager goes idle and once during init.
     */
    private void scrollPageReset() {
        mPrevOffset = 0.0F;
    }

    /**
     * Lets subclasses ask the shown page to refresh; does nothing before that page's fragment
     * exists.
     */
    protected void updateCurrentPage() {
        if (mTabFragments[mCurPageIndex] != null) {
            mTabFragments[mCurPageIndex].update();
        }
    }

    /**
     * Messages reach logcat only when DEBUG is true.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**********
     * FragmentPagerAdapter
     **********/

    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Serves pages to the pager: the count comes from mTabPageInfoList, new fragments come
         * from getSTabPage, and every instantiated fragment is recorded in mTabFragments so the
         * activity can reach it.
         */
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            log("getCount");
            return mTabPageInfoList.length;
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem position " + position);
            // Positions outside the page list yield null.
            if (position >= 0 && position < mTabPageInfoList.length) {
                // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment
                // for that position. instantiateItem records the new fragment, as it does one
                // restored by the system.
                return getSTabPage(position);
            } else
                return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records every page, whether getItem made it or the system restored it.
            Object item = super.instantiateItem(container, position);
            // The cast requires every page fragment, including those restored by the system, to be
            // an STabFragmentBase.
            mTabFragments[position] = (STabFragmentBase) item;
            return item;
        }
    }
}
