/*
 * Robolectric tests of STermsOfUseActivity and the SBrowserActivity it starts. A tapped row's
 * launch intent is captured from the shadow activity and used to build the browser. The test then
 * checks the browser's title, the URL its WebView loaded, the open button that sends that URL to
 * an ACTION_VIEW intent, and the back button that finishes it. Back on the terms screen finishes
 * it with result code 2.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The terms-of-use screen and the in-app browser it opens. */
@RunWith(RobolectricTestRunner.class)
public class STermsOfUseActivityTest {

    /**
     * Clicks a row, takes the intent Robolectric recorded for the next started activity, and
     * asserts it targets SBrowserActivity. It returns the intent so the browser can be built with
     * the same extras.
     */
    private static Intent tap(STermsOfUseActivity terms, int rowId) {
        terms.findViewById(rowId).performClick();
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(SBrowserActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void userTermsOpenInTheBrowserUnderTheirTitleAndCanGoOutside() {
        STermsOfUseActivity terms = Robolectric.buildActivity(STermsOfUseActivity.class).setup().get();
        Intent next = tap(terms, R.id.slib_tua_lay_user_terms);

        // Built from the captured intent, so the title and URL shown come only from what the terms
        // screen put into it.
        SBrowserActivity browser = Robolectric.buildActivity(SBrowserActivity.class, next).setup().get();
        assertEquals("User terms", ((TextView) browser.findViewById(R.id.slib_bra_tv_title)).getText().toString());
        String url = shadowOf((WebView) browser.findViewById(R.id.slib_bra_wv_page)).getLastLoadedUrl();
        // The URL is passed as the assertion message so a failure prints the URL that was loaded.
        assertTrue(url, url.startsWith("http://"));
        assertTrue(url, url.contains("/groups/web?page=user_terms&gid=1&pkg=com.pridator.drinkwaterreminder&lang="));

        // the page's own URL is the outside link: the system browser gets it
        View open = browser.findViewById(R.id.slib_bra_sib_open);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        // The browser's back button only has to finish the activity; no result is checked.
        browser.findViewById(R.id.slib_bra_sib_back).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void privacyGoesToItsOwnPageAndBackAnswers2() {
        STermsOfUseActivity terms = Robolectric.buildActivity(STermsOfUseActivity.class).setup().get();
        Intent next = tap(terms, R.id.slib_tua_lay_privacy_policy);
        SBrowserActivity browser = Robolectric.buildActivity(SBrowserActivity.class, next).setup().get();
        assertTrue(shadowOf((WebView) browser.findViewById(R.id.slib_bra_wv_page)).getLastLoadedUrl()
                .contains("page=privacy&"));

        terms.findViewById(R.id.slib_tua_sib_back).performClick();
        ShadowActivity sa = shadowOf(terms);
        assertTrue(terms.isFinishing());
        // Code 2 is the result the terms screen sets when its back button is pressed.
        assertEquals(2, sa.getResultCode());
    }
}
