/*
 * Robolectric tests of the tab and guide screen bases. STabActivityBase builds its title, a
 * seven-slot nav bar and a ViewPager from the STabPageInfo array that onFrameworkCreate returns,
 * and asks getSTabPage for one Page fragment per index. SGuideActivityBase takes only a page count
 * and moves with nextPage and prevPage. Page switches scroll the pager, so settle runs the looper
 * and the scroll before anything is checked. After recreate the fragment manager restores the
 * pages, so those tests find them by index instead of through the activity's arrays.
 */
package com.velsadex.slib.activity.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TabFrameworkTest {

    /**
     * Minimal page: init and update do nothing, and newArguments stores the index that
     * restoredPage later reads back through ARG_INDEX.
     */
    public static class Page extends STabFragmentBase {
        int topClicks;

        static Page newInstance(int index) {
            Page page = new Page();
            page.setArguments(newArguments(index, R.layout.slib_fragment_photo_viewer));
            return page;
        }

        @Override
        protected void init() {
        }

        @Override
        public void update() {
        }

        @Override
        public void onTopBtnClick() {
            // Counts top-button clicks so a test can see which page the screen sent the click to.
            topClicks++;
        }
    }

    /** A two-page tab screen: "Today" without a top button, "History" with one. */
    public static class TwoTabs extends STabActivityBase {
        /**
         * Filled as the screen asks for each page, so tests can reach the fragments it created.
         */
        final Page[] pages = new Page[2];

        @Override
        protected STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState) {
            STabPageInfo today = new STabPageInfo();
            today.title = "Today";
            // Tab labels are framework strings, so tests compare against getString of the same
            // ids.
            today.tabNameResId = android.R.string.ok;
            today.titleColorResId = R.color.colorChartPrimary;
            STabPageInfo history = new STabPageInfo();
            history.title = "History";
            history.tabNameResId = android.R.string.cancel;
            history.titleColorResId = R.color.colorChartText;
            // Only History sets a top-button drawable, so the button shows only while History is
            // current.
            history.pageTopBtnResId = R.drawable.xml_lib_done;
            return new STabPageInfo[] {today, history};
        }

        @Override
        protected STabFragmentBase getSTabPage(int pageIndex) {
            pages[pageIndex] = Page.newInstance(pageIndex);
            return pages[pageIndex];
        }
    }

    /** Three tabs: two left of the center slot, one right of it. */
    public static class ThreeTabs extends STabActivityBase {
        @Override
        protected STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState) {
            int[] names = {android.R.string.ok, android.R.string.cancel, android.R.string.copy};
            STabPageInfo[] infos = new STabPageInfo[3];
            for (int i = 0; i < 3; i++) {
                infos[i] = new STabPageInfo();
                infos[i].tabNameResId = names[i];
                infos[i].titleColorResId = R.color.colorChartPrimary;
            }
            return infos;
        }

        @Override
        protected STabFragmentBase getSTabPage(int pageIndex) {
            return Page.newInstance(pageIndex);
        }
    }

    /** A three-step wizard with the back key off. */
    public static class Wizard extends SGuideActivityBase {
        final Page[] pages = new Page[3];

        @Override
        protected int onFrameworkCreate(Bundle savedInstanceState) {
            // With the back key off, the back key is consumed and the wizard stays open, as the
            // last test checks.
            disableBackKey = true;
            return 3;
        }

        @Override
        protected STabFragmentBase getSTabPage(int index) {
            pages[index] = Page.newInstance(index);
            return pages[index];
        }
    }

    /** Lets a pager's scroll run to its end. */
    private static void settle(ViewPager pager) {
        // Runs a second of looper time for the scroll, then computeScroll moves the pager's
        // scroller on, and a final idle runs what that step posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void tabScreenSwitchesPagesWithTitleTabsAndTopButton() {
        TwoTabs a = Robolectric.buildActivity(TwoTabs.class).setup().get();
        ViewPager pager = a.findViewById(R.id.slib_avt_vp_cont);
        ViewGroup nav = a.findViewById(R.id.slib_avt_lay_nav);
        View topButton = a.findViewById(R.id.slib_avt_sib_button);
        int highlight = ContextCompat.getColor(a, R.color.colorChartPrimary);
        int dimmed = ContextCompat.getColor(a, R.color.colorTabDimmed);

        assertEquals("Today", text(a.findViewById(R.id.slib_avt_tv_title)));
        assertEquals(View.GONE, topButton.getVisibility());
        // two pages: the first left-hand slot and the first right-hand slot, no center button
        ViewGroup first = (ViewGroup) nav.getChildAt(0);
        // As these tests use the bar, children 0 to 2 are left-hand slots, 3 the center, and 4 to
        // 6 right-hand slots; child 1 of a slot is its label.
        ViewGroup second = (ViewGroup) nav.getChildAt(4);
        for (int i : new int[] {1, 2, 3, 5, 6})
            assertEquals(View.GONE, nav.getChildAt(i).getVisibility());
        assertEquals(a.getString(android.R.string.ok), text(first.getChildAt(1)));
        // The current tab's label takes its page's titleColorResId, while the others use
        // colorTabDimmed.
        assertEquals(highlight, ((TextView) first.getChildAt(1)).getCurrentTextColor());
        assertEquals(a.getString(android.R.string.cancel), text(second.getChildAt(1)));
        assertEquals(dimmed, ((TextView) second.getChildAt(1)).getCurrentTextColor());

        second.performClick();
        settle(pager);
        // The pager and the screen's own index must agree after the switch.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, a.getCurPageIndex());
        assertEquals("History", text(a.findViewById(R.id.slib_avt_tv_title)));
        assertEquals(dimmed, ((TextView) first.getChildAt(1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, topButton.getVisibility());
        topButton.performClick();
        // The click went to page 1, the current page.
        assertEquals(1, a.pages[1].topClicks);

        // Switching by code goes through the same path as a tab click, including the title and the
        // top button.
        a.selectPage(0);
        settle(pager);
        assertEquals("Today", text(a.findViewById(R.id.slib_avt_tv_title)));
        assertEquals(View.GONE, topButton.getVisibility());
    }

    @Test
    public void oddPageCountGivesEachPageItsOwnTab() {
        ThreeTabs a = Robolectric.buildActivity(ThreeTabs.class).setup().get();
        ViewGroup nav = a.findViewById(R.id.slib_avt_lay_nav);
        // Three pages fill left slots 0 and 1 and right slot 4, so index 1 is in child 1 and index
        // 2 is in child 4.
        ViewGroup left = (ViewGroup) nav.getChildAt(1);
        ViewGroup right = (ViewGroup) nav.getChildAt(4);
        assertEquals(a.getString(android.R.string.cancel), text(left.getChildAt(1)));
        assertEquals(a.getString(android.R.string.copy), text(right.getChildAt(1)));

        right.performClick();
        settle((ViewPager) a.findViewById(R.id.slib_avt_vp_cont));
        assertEquals(2, a.getCurPageIndex());
        assertEquals(a.getString(android.R.string.copy), text(right.getChildAt(1)));
    }

    /** The page the fragment manager restored for the given index. */
    private static Page restoredPage(ActivityController<? extends SActivityBase> c, int index) {
        // Matches the restored fragments on their stored index and returns null when no fragment
        // has that index.
        for (Fragment f : c.get().getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(STabFragmentBase.ARG_INDEX) == index)
                return (Page) f;
        return null;
    }

    @Test
    public void pagesRestoredAfterRecreationStillGetTitlesAndTopButtons() {
        ActivityController<TwoTabs> tabs = Robolectric.buildActivity(TwoTabs.class).setup();
        // After recreation the restored page 1 must still receive top-button clicks.
        tabs.recreate();
        tabs.get().selectPage(1);
        settle((ViewPager) tabs.get().findViewById(R.id.slib_avt_vp_cont));
        tabs.get().findViewById(R.id.slib_avt_sib_button).performClick();
        assertEquals(1, restoredPage(tabs, 1).topClicks);

        ActivityController<Wizard> guide = Robolectric.buildActivity(Wizard.class).setup();
        guide.recreate();
        // A restored guide page still updates the screen title.
        restoredPage(guide, 0).setTitle("Step 1");
        assertEquals("Step 1", text(guide.get().findViewById(R.id.slib_avt_tv_title)));
    }

    @Test
    public void guideWizardStepsThroughItsPages() {
        Wizard a = Robolectric.buildActivity(Wizard.class).setup().get();
        ViewPager pager = a.findViewById(R.id.slib_avt_vp_cont);
        TextView title = a.findViewById(R.id.slib_avt_tv_title);
        assertEquals(3, pager.getAdapter().getCount());

        a.pages[0].setTitle("Step 1");
        // Only the current page's title reaches the title view, so page 1's title is ignored while
        // page 0 is current.
        a.pages[1].setTitle("not the current page");
        assertEquals("Step 1", title.getText().toString());

        a.nextPage();
        settle(pager);
        assertEquals(1, a.getCurPageIndex());
        assertEquals(1, pager.getCurrentItem());
        a.pages[1].setSubTitle("Weight");
        assertEquals("Weight", text(a.findViewById(R.id.slib_avt_tv_sub_title)));

        a.nextPage();
        settle(pager);
        // nextPage on the last page leaves the index at 2.
        a.nextPage(); // already on the last page
        settle(pager);
        assertEquals(2, a.getCurPageIndex());
        assertEquals(2, pager.getCurrentItem());

        a.prevPage();
        settle(pager);
        assertEquals(1, pager.getCurrentItem());

        // the back key is off in this wizard
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
    }
}
