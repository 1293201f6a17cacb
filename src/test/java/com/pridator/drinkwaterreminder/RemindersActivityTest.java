/*
 * Drives RemindersActivity through its list rows and time-picker dialog, checking what
 * DataController stores after each action. It then checks MainActivity's next-reminder line
 * against the list. Rows are found by their shown clock text and reminders by their clock in
 * minutes since midnight, so every step idles the main looper first to let the list rebuild.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {
    private RemindersActivity mActivity;
    private DataController mDc;

    @Before
    public void setUp() {
        // setupActivity creates, starts and resumes the screen; mDc is used to read the reminders
        // it stores.
        mActivity = Robolectric.setupActivity(RemindersActivity.class);
        mDc = DataController.getInstance(mActivity);
    }

    @Test
    public void addEditToggleAndRemoveAReminder() {
        // Add through the "add" row and the time picker.
        row(-1).findViewById(R.id.item_lay_new).performClick();
        // 7:07 is 7 * 60 + 7 = 427 minutes, and a new reminder's flags are expected to be 0xff.
        pickTime(7, 7);
        assertEquals(0xff, flagsOf(427));
        // The row is matched by the same clock string the screen formats with the activity's
        // context.
        assertEquals(SDateTime.getClockString(mActivity, 427),
                ((TextView) row(427).findViewById(R.id.item_tv_clock)).getText().toString());

        // Change its time by tapping the clock.
        row(427).findViewById(R.id.item_tv_clock).performClick();
        pickTime(8, 13);
        // Editing moves the reminder: nothing is left at 427, and 8:13 = 493 carries flags 0xff.
        assertEquals(-1, flagsOf(427));
        assertEquals(0xff, flagsOf(493));

        // Switch it off, then drop Monday from its days in the opened row.
        row(493).findViewById(R.id.item_sis_enable).performClick();
        // After the switch, reminderEnabled reads false from the stored flags.
        assertFalse(DataController.reminderEnabled(flagsOf(493)));
        row(493).findViewById(R.id.item_sib_open).performClick();
        idle();
        assertEquals(View.VISIBLE, row(493).findViewById(R.id.item_lay_opened_weeks).getVisibility());
        row(493).findViewById(R.id.item_lay_w1).performClick();
        // Weekday 1 goes off while weekday 2 stays on, so only the tapped day changed.
        assertFalse(DataController.reminderWeekdayOn(flagsOf(493), 1));
        assertTrue(DataController.reminderWeekdayOn(flagsOf(493), 2));

        // Remove it through the confirm prompt.
        row(493).findViewById(R.id.item_tv_remove).performClick();
        // The confirm prompt is found in the activity's own window, and its first answer confirms
        // the removal.
        View ok = mActivity.getWindow().getDecorView().findViewById(R.id.slib_pmt_stb_answer1);
        assertNotNull(ok);
        ok.performClick();
        idle();
        assertEquals(-1, flagsOf(493));
        assertEquals(1, mDc.getReminderList().size());
        assertNotNull(row(-1));
    }

    @Test
    public void theMainScreensNextReminderFollowsTheList() {
        // a reminder at 23:59 must still be ahead today: late in the day, go west by 12 hours
        TimeZone zone = TimeZone.getDefault();
        // 23 * 60 + 58 = 1438. From 23:58 on, the zone moves to GMT-12:00 so that 23:59 still lies
        // ahead, and finally restores the zone for later tests.
        if (SDateTime.getClock(SDateTime.getEpochTime()) >= 23 * 60 + 58)
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        try {
            nextReminderFollowsTheList();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void nextReminderFollowsTheList() {
        Configs.load(mActivity);
        Configs.setGuideOn(false);
        row(-1).findViewById(R.id.item_lay_new).performClick();
        pickTime(23, 59);
        idle();

        // the main screen's waves never stop: from here, frames come only when the clock moves
        ShadowChoreographer.setPaused(true);
        // The main screen is built after the reminder is stored, so its first load sees 23:59 =
        // 1439 as the next one.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.lay_main_next).getVisibility());
        assertEquals(SDateTime.getClockString(mActivity, 1439),
                ((TextView) main.get().findViewById(R.id.tv_main_next)).getText().toString());

        // Switched off in the list, it is no longer next.
        row(1439).findViewById(R.id.item_sis_enable).performClick();
        // The pause and resume make the screen reload; the next-reminder line then turns
        // INVISIBLE, keeping its space, not GONE.
        main.pause().resume();
        idle();
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.lay_main_next).getVisibility());
    }

    /** The stored flags of the reminder at clock, -1 when there is none. */
    private int flagsOf(int clock) {
        List<SListViewItem> list = mDc.getReminderList();
        for (SListViewItem item : list) {
            ReminderItem r = (ReminderItem) item;
            // Items with a negative clock are passed over. A missing clock returns -1, which the
            // tests read as "removed".
            if (r.clock >= 0 && r.clock == clock)
                return r.flags;
        }
        return -1;
    }

    /** The row on screen showing clock, or the "add" row for -1. */
    private View row(int clock) {
        idle();
        ViewGroup list = mActivity.findViewById(R.id.slv_rmds_list);
        // For -1 no text is formed; the loop then looks for the row holding the add layout
        // instead.
        String text = clock < 0 ? null : SDateTime.getClockString(mActivity, clock);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView tv = v.findViewById(R.id.item_tv_clock);
            if (clock < 0 ? v.findViewById(R.id.item_lay_new) != null
                    : tv != null && text.equals(tv.getText().toString()))
                return v;
        }
        // Failing here names the missing clock instead of handing a null view to the caller.
        throw new AssertionError("no row for " + clock);
    }

    private void pickTime(int hour, int min) {
        idle();
        // The latest dialog is the picker opened by the preceding click, so pickTime must directly
        // follow that click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        setPicker(dialog.findViewById(R.id.slib_dlg_tp_snp_hour), hour);
        setPicker(dialog.findViewById(R.id.slib_dlg_tp_snp_min), min);
        dialog.findViewById(R.id.slib_dlg_tp_stb_ok).performClick();
        idle();
    }

    /** Turns the picker as a swipe would: the value, then its change listener. */
    private static void setPicker(NumberPicker picker, int value) {
        // setValue does not call the change listener, so the listener is read from the private
        // mOnValueChangeListener field and called with the old and new values.
        NumberPicker.OnValueChangeListener l = ReflectionHelpers.getField(picker, "mOnValueChangeListener");
        int old = picker.getValue();
        picker.setValue(value);
        l.onValueChange(picker, old, value);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
