/*
 * Robolectric tests of STextInputActivity, started with title, content, hint and max-length
 * extras. While the user edits, a counter shows "(length/max)". Done finishes with result 1 and
 * the text, and both back paths finish with 2 and no intent. The max length cuts long starting
 * content and blocks further typing, and a max of 0 removes both the limit and the counter. The
 * static starter only launches for request codes 10020 to 10029.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class STextInputActivityTest {

    /**
     * Bare activity that plays the caller for startActivityForResult.
     */
    public static class Host extends SActivityBase {
    }

    /**
     * Builds the activity from an intent with the same extra keys the activity reads, so tests
     * control title, starting text, hint and limit.
     */
    private STextInputActivity start(String content, int maxLength) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), STextInputActivity.class)
                .putExtra("EXTRA_TITLE", "Reminder text")
                .putExtra("EXTRA_CONTENT", content)
                .putExtra("EXTRA_HINT", "Time to drink")
                .putExtra("EXTRA_MAX_LENGTH", maxLength);
        return Robolectric.buildActivity(STextInputActivity.class, intent).setup().get();
    }

    private static String text(STextInputActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void doneReturnsTheTextWithResult1() {
        STextInputActivity a = start("Drink", 20);
        assertEquals("Reminder text", text(a, R.id.slib_tia_tv_title));
        assertEquals("Time to drink", ((EditText) a.findViewById(R.id.slib_tia_ste_text_input)).getHint().toString());
        // "Drink" is 5 characters out of a limit of 20.
        assertEquals("(5/20)", text(a, R.id.slib_tia_tv_count));

        ((EditText) a.findViewById(R.id.slib_tia_ste_text_input)).getText().append(" water");
        // Appending " water" adds 6 characters: 5 + 6 = 11.
        assertEquals("(11/20)", text(a, R.id.slib_tia_tv_count));

        a.findViewById(R.id.slib_tia_sib_done).performClick();
        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(1, sa.getResultCode());
        // The edited text comes back under EXTRA_TEXT_INPUT_RESULT.
        assertEquals("Drink water", sa.getResultIntent().getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT));
    }

    @Test
    public void backButtonAndSystemBackReturn2() {
        STextInputActivity a = start("Drink", 20);
        a.findViewById(R.id.slib_tia_sib_back).performClick();
        assertTrue(a.isFinishing());
        assertEquals(2, shadowOf(a).getResultCode());

        STextInputActivity b = start("Drink", 20);
        // System back must behave exactly like the back button: code 2.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(2, shadowOf(b).getResultCode());
        // Back paths set only the code, with no result intent.
        assertNull(shadowOf(b).getResultIntent());
    }

    @Test
    public void limitCutsLongTextAndZeroLimitLetsAnyTextIn() {
        // 30 characters of content with a limit of 20: only the first 20 are kept.
        STextInputActivity a = start("123456789012345678901234567890", 20);
        EditText editor = a.findViewById(R.id.slib_tia_ste_text_input);
        assertEquals("12345678901234567890", editor.getText().toString());
        // Typing past the limit is dropped, and the counter reads "(20/20)".
        editor.getText().append("x");
        assertEquals("12345678901234567890", editor.getText().toString());
        assertEquals("(20/20)", text(a, R.id.slib_tia_tv_count));

        // A limit of 0 means no limit: the long text goes in whole and the counter stays empty.
        STextInputActivity b = start("", 0);
        EditText free = b.findViewById(R.id.slib_tia_ste_text_input);
        free.getText().append("a limit of 0 turns the counter off");
        assertEquals("a limit of 0 turns the counter off", free.getText().toString());
        assertEquals("", text(b, R.id.slib_tia_tv_count));
    }

    @Test
    public void startsOnlyForRequestCodes10020To10029() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // 10030 lies just outside 10020 to 10029, so nothing is started.
        STextInputActivity.startActivityForResult(host, 10030, "t", "c", "h", 10);
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        STextInputActivity.startActivityForResult(host, 10021, "t", "c", "h", 10);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(10021, started.requestCode);
        assertEquals(STextInputActivity.class.getName(), started.intent.getComponent().getClassName());
        // The limit passed to the starter travels as EXTRA_MAX_LENGTH.
        assertEquals(10, started.intent.getIntExtra("EXTRA_MAX_LENGTH", 0));
    }
}
