/*
 * Drives the first-run guide as a user would: it builds the guide, reads the default height and
 * goal, presses back, then taps start, checking the guide flag in Configs before and after.
 */
package com.pridator.drinkwaterreminder;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The first-run guide: the back key does nothing, the start button ends it. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void theGuideSwallowsBackAndEndsWithItsStartButton() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(Configs.isGuideOn());
        // defaults: 160 cm and 50 kg, the recommended goal rounded down to 50 ml
        assertEquals("160cm", ((TextView) guide.findViewById(R.id.tv_guide_height)).getText().toString());
        // Integer division then multiplication rounds down to a multiple of 50. For example, 2130
        // / 50 = 42, and 42 * 50 = 2100.
        assertEquals(Configs.getRecomendedDailyGoal(160, 50) / 50 * 50 + "ml",
                ((TextView) guide.findViewById(R.id.tv_guide_goal)).getText().toString());

        // Both down and up are sent, as in a real key press, and the guide must still not be
        // finishing afterwards.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(guide.isFinishing());

        guide.findViewById(R.id.stb_guide_start).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(Configs.isGuideOn());
    }
}
