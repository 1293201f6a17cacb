/*
 * Drives the daily report screen over records stored through the shared DataController and checks
 * what it shows: the date, the percentage of the goal, the record list, the progress bar and the
 * day arrows. Records are added before the activity is set up, so its first load sees them. The
 * main looper is idled after each action, so posted UI updates have run before the asserts.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    private DataController mDc;
    private int mToday;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        mDc = DataController.getInstance(ctx);
        mToday = SDateTime.getDepoch(0);
    }

    @Test
    public void reportOfADayWithTwoRecordsAndRemovingOne() {
        int dayBegin = SDateTime.getDayBeginEpoch(mToday);
        // Twelve hours before today's start lands on yesterday, so today holds only the 250 and
        // 400 ml records: 650 of 1000 gives the 65% asserted below.
        mDc.addRecord(dayBegin - 12 * 3600, 0, 300, 1000);
        mDc.addRecord(dayBegin + 8 * 3600, 1, 250, 1000);
        mDc.addRecord(dayBegin + 9 * 3600, 2, 400, 1000);
        ReportActivity a = Robolectric.setupActivity(ReportActivity.class);
        idle();

        assertEquals(SDateTime.getDateString(mToday), text(a, R.id.tv_report_day));
        assertEquals("65%", text(a, R.id.tv_report_percent));
        ViewGroup list = a.findViewById(R.id.slv_report_list);
        assertEquals(2, list.getChildCount());
        String ml = a.getString(R.string.unit_ml);
        assertEquals("250" + ml, text(list.getChildAt(0), R.id.item_tv_ml));
        assertEquals("400" + ml, text(list.getChildAt(1), R.id.item_tv_ml));
        assertEquals(SDateTime.getClockString(a, SDateTime.getClock(dayBegin + 8 * 3600)),
                text(list.getChildAt(0), R.id.item_tv_clock));
        // Prev shows because yesterday has data; next hides because today is the newest day.
        assertEquals(View.VISIBLE, a.findViewById(R.id.sib_report_prev).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.sib_report_next).getVisibility());
        // Waits 50 ms of looper time before reading the bar width, so anything the screen posts to
        // size the bar has run. The expected width uses integer division, e.g. a 333 px background
        // gives 333 * 65 / 100 = 216 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View bg = a.findViewById(R.id.lay_report_compl_bg);
        assertEquals(bg.getWidth() * 65 / 100, a.findViewById(R.id.lay_report_compl_fg).getLayoutParams().width);

        // Remove the first record through the confirm prompt.
        list.getChildAt(0).findViewById(R.id.item_iv_del).performClick();
        // The delete icon raises a prompt in the decor view and its first answer confirms. Only
        // 400 of 1000 is left, hence 40%, and the store itself now holds one record for today.
        a.getWindow().getDecorView().findViewById(R.id.slib_pmt_stb_answer1).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("400" + ml, text(list.getChildAt(0), R.id.item_tv_ml));
        assertEquals("40%", text(a, R.id.tv_report_percent));
        assertEquals(1, mDc.getReports(mToday).size());

        // The day before holds the first record; it is the first day, so prev hides.
        a.findViewById(R.id.sib_report_prev).performClick();
        idle();
        assertEquals(SDateTime.getDateString(mToday - 1), text(a, R.id.tv_report_day));
        // Yesterday's single 300 ml record against 1000 gives 30%.
        assertEquals("30%", text(a, R.id.tv_report_percent));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.sib_report_prev).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sib_report_next).getVisibility());
    }

    @Test
    public void withNoDataOnlyTheEmptyNoteShows() {
        ReportActivity a = Robolectric.setupActivity(ReportActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_report_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.slv_report_list).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_report_sel).getVisibility());
    }

    /**
     * Accepts either a View or an Activity as the search root; any other object fails the cast.
     */
    private static String text(Object root, int id) {
        View v = root instanceof View ? ((View) root).findViewById(id)
                : ((android.app.Activity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
