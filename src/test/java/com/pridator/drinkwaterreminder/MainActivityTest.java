/*
 * Drives MainActivity with the choreographer paused, so every test moves time by hand through
 * idle(). Each test sets up Configs and DataController records first, then builds the activity. It
 * then reads views, dialogs found by fragment tag, registered receivers or running animators. All
 * waits go in 16 ms frames, so animations advance step by step instead of all at once.
 */
package com.pridator.drinkwaterreminder;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.widget.SNumberPicker;
import com.velsadex.slib.widget.listview.SListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the first-run guide, drinking from a pad and the cup setup. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // frames come only as the clock moves: the main screen's waves never stop
        ShadowChoreographer.setPaused(true);
        // Loaded before any test changes a setting or builds the activity.
        Configs.load(RuntimeEnvironment.getApplication());
    }

    /** Lets ms pass on the main thread, a frame at a time. */
    private static void idle(long ms) {
        // Steps round up: idle(100) runs seven 16 ms frames, which is 112 ms.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1500 ms lets the opening animations settle before the asserts read sizes and texts.
        idle(1500);
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Dialog dialog(MainActivity main, String tag) {
        // Waits 100 ms first so a just-shown DialogFragment is attached. Returns null when no
        // fragment has the tag, which is how tests see a dialog closed.
        idle(100);
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /** The main screen's own receivers registered now. */
    private static int basicReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getName().endsWith("MainActivity$BasicReceiver")) n++;
        return n;
    }

    @Test
    public void mainScreenShowsTheStoredTotalAndItsPercent() {
        Configs.setGuideOn(false);
        Configs.setDailyGoal(2000);
        // Stored before the screen is built: 500 ml toward a 2000 ml goal, which is 25 %.
        DataController.getInstance(RuntimeEnvironment.getApplication()).addRecord(0, 500, 2000);

        MainActivity main = startMain();

        assertEquals("500ml", text(main.getWindow().getDecorView(), R.id.tv_main_current));
        assertEquals("Goal: 2000ml", text(main.getWindow().getDecorView(), R.id.tv_main_goal));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lay_main_prev).getVisibility());
        assertEquals("500ml", text(main.getWindow().getDecorView(), R.id.tv_main_prev));
        // the water stands at 25 % of the water area
        int area = main.findViewById(R.id.lay_main_data).getHeight();
        assertTrue(area > 0);
        // The expected height uses integer math. For example, an area of 802 px gives 802 * 25 /
        // 100 = 200 px.
        assertEquals(area * 25 / 100, main.findViewById(R.id.lay_main_water_bar).getLayoutParams().height);
        // Nothing has been started yet, so the intent queue the loop below reads holds only the
        // loop's own starts.
        assertNull(shadowOf(main).getNextStartedActivity());

        // the stat, menu and last-drink buttons open their screens
        int[] buttons = {R.id.sib_main_stat, R.id.sib_main_menu, R.id.lay_main_prev};
        Class<?>[] screens = {StatActivity.class, SettingsActivity.class, ReportActivity.class};
        // Each click must add exactly one start; reading the next started activity right after
        // pairs button i with screens[i].
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theScreenListensOnlyWhileResumedAndKeepsOneWaveLoop() {
        Configs.setGuideOn(false);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1500);
        // Three pause/resume rounds. Each pause must leave no BasicReceiver registered, and after
        // the last resume exactly one must remain, so resumes do not stack registrations.
        for (int i = 0; i < 3; i++) {
            mc.pause();
            assertEquals(0, basicReceivers());
            mc.resume();
        }
        idle(1500);
        assertEquals(1, basicReceivers());

        // each refresh restarts the one wave loop
        int running = ReflectionHelpers.callStaticMethod(ValueAnimator.class, "getCurrentAnimationsCount");
        for (int i = 0; i < 3; i++) RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle(100);
        assertEquals(running, (int) ReflectionHelpers.callStaticMethod(ValueAnimator.class, "getCurrentAnimationsCount"));
    }

    @Test
    public void anInterruptedRiseOfTheWaterStillEndsAtTheFullBar() {
        Configs.setGuideOn(false);
        Configs.setDailyGoal(1000);
        DataController dc = DataController.getInstance(RuntimeEnvironment.getApplication());
        // Half of a 1000 ml goal, so the screen has a rise to animate when it opens.
        dc.addRecord(0, 500, 1000);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        View bar = mc.get().findViewById(R.id.lay_main_water_bar);

        // paused mid-rise, then back
        idle(300);
        // The pause and resume come 300 ms into the rise; the 1500 ms after must still bring the
        // bar's scaleY to exactly 1.
        mc.pause().resume();
        idle(1500);
        assertEquals(1f, bar.getScaleY(), 0f);

        // a second drink mid-rise; a clock change refreshes the screen
        dc.addRecord(0, 100, 1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle(300);
        dc.addRecord(0, 100, 1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle(1500);
        assertEquals(1f, bar.getScaleY(), 0f);
        // The zero tolerance means both the bar's scale and wave A's offset must land exactly, not
        // just close.
        assertEquals(0f, mc.get().findViewById(R.id.lay_main_wave_a).getTranslationY(), 0f);
    }

    @Test
    public void aFirstRunOpensTheGuideAndTheMainScreenShowsWhenItEnds() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        // With the default Configs the guide is on, so setup starts GuideActivity for result with
        // REQUEST_CODE_GUIDE and the total stays empty.
        ShadowActivity.IntentForResult started = shadowOf(mc.get()).getNextStartedActivityForResult();
        assertEquals(GuideActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_GUIDE, started.requestCode);
        assertEquals("", text(mc.get().getWindow().getDecorView(), R.id.tv_main_current));

        // the guide's start button turns it off and closes it; the main screen comes back
        mc.pause().stop();
        // Only the guide's effect is applied: its flag goes off while the main screen is stopped.
        // Restart and resume must then skip the guide and show 0 ml.
        Configs.setGuideOn(false);
        mc.restart().resume();
        idle(1500);
        assertNull(shadowOf(mc.get()).getNextStartedActivityForResult());
        assertEquals("0ml", text(mc.get().getWindow().getDecorView(), R.id.tv_main_current));
    }

    @Test
    public void aTapOnTheDrinkDialogRecordsTheCupAndShowsThePercentThenTheCongratulations() {
        Configs.setGuideOn(false);
        Configs.setDailyGoal(1000);
        MainActivity main = startMain();

        // pad 1 holds cup 0 with 150 ml
        main.findViewById(R.id.sib_main_drink_button1).performClick();
        // The dialog is looked up by its fragment tag after 100 ms, and its message shows the
        // pad's amount.
        Dialog dlg = dialog(main, "DrinkDialog");
        assertEquals("150ml", text(dlg.getWindow().getDecorView(), R.id.drk_dlg_tv_msg));
        dlg.findViewById(R.id.drk_dlg_lay_body).performClick();
        // One second lets the tap's result show: 150 of the 1000 ml goal is 15 %, which appears in
        // the hint, in the stored total and on the main screen.
        idle(1000);
        assertEquals("Completed 15%", text(dlg.getWindow().getDecorView(), R.id.drk_dlg_tv_hint));
        assertEquals(150, DataController.getInstance(main).getTodayTotal());
        assertEquals("150ml", text(main.getWindow().getDecorView(), R.id.tv_main_current));
        // The share button stays hidden below the goal and appears only with the congratulations
        // further down.
        assertEquals(View.GONE, dlg.findViewById(R.id.drk_dlg_stb_share).getVisibility());
        // the next tap closes it
        dlg.findViewById(R.id.drk_dlg_lay_body).performClick();
        assertNull(dialog(main, "DrinkDialog"));

        // pad 3 holds cup 2 with 400 ml: 150 + 500 + 400 passes the goal
        DataController.getInstance(main).addRecord(0, 500, 1000);
        main.findViewById(R.id.sib_main_drink_button3).performClick();
        dlg = dialog(main, "DrinkDialog");
        dlg.findViewById(R.id.drk_dlg_lay_body).performClick();
        idle(1000);
        assertEquals("Congratulations!", text(dlg.getWindow().getDecorView(), R.id.drk_dlg_tv_msg));
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.drk_dlg_stb_share).getVisibility());
        assertEquals(1050, DataController.getInstance(main).getTodayTotal());
    }

    @Test
    public void aPadWithNoCupOpensTheCupSetupWhichStoresThePadsCupAndAmount() {
        Configs.setGuideOn(false);
        MainActivity main = startMain();
        // An empty label marks pad 4 as having no cup yet.
        assertEquals("", text(main.getWindow().getDecorView(), R.id.tv_main_drink_button4));

        main.findViewById(R.id.sib_main_drink_button4).performClick();
        // dialog() waits before each lookup; no DrinkDialog may exist, only the cup setup.
        assertNull(dialog(main, "DrinkDialog"));
        Dialog dlg = dialog(main, "CupSetupDialog");
        assertNotNull(dlg);
        assertEquals("Choose a cup", text(dlg.getWindow().getDecorView(), R.id.cup_dlg_tv_title));

        // the sixth cup of the grid, then the amount page
        SListView list = dlg.findViewById(R.id.cup_dlg_slv1);
        // The grid holds twelve cups. Child 5 is the sixth, and its index is what the pad stores
        // below as its icon.
        assertEquals(12, list.getAdapter().getItemCount());
        list.getChildAt(5).performClick();
        assertEquals("Choose the amount", text(dlg.getWindow().getDecorView(), R.id.cup_dlg_tv_title));
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.cup_dlg_lay2).getVisibility());
        // one step down the picker, as the D-pad does it: 250 ml (the cup's default) to 260 ml
        idle(100);
        SNumberPicker picker = dlg.findViewById(R.id.cup_dlg_snp_amount);
        // The picker counts in 10 ml steps: 25 is 250 ml and 26 is 260 ml.
        assertEquals(25, picker.getValue());
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        idle(500);
        // computeScroll is called by hand so the picker finishes its scroll and updates its value
        // before it is read.
        picker.computeScroll();
        assertEquals(26, picker.getValue());

        // closing stores the pad
        dlg.findViewById(R.id.cup_dlg_lay_title).performClick();
        idle(100);
        // Pad 4 is index 3. It stores the tapped cup index 5 and 26 * 10 = 260 ml, and its label
        // shows the amount without a unit.
        assertEquals(5, Configs.getPadIcon(3));
        assertEquals(260, Configs.getPadMl(3));
        assertEquals("260", text(main.getWindow().getDecorView(), R.id.tv_main_drink_button4));

        // now a tap offers a drink from it, and the dialog's edit button leads back to the setup
        main.findViewById(R.id.sib_main_drink_button4).performClick();
        dlg = dialog(main, "DrinkDialog");
        assertEquals("260ml", text(dlg.getWindow().getDecorView(), R.id.drk_dlg_tv_msg));
        dlg.findViewById(R.id.drk_dlg_sib_edit).performClick();
        // The edit button closes the drink dialog and opens the cup setup again.
        assertNull(dialog(main, "DrinkDialog"));
        assertNotNull(dialog(main, "CupSetupDialog"));
    }
}
