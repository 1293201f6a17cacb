package com.velsadex.slib.widget.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SCalendarViewTest {
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** Cells show nothing; each call is recorded as {depoch, row, col, monthBegin}. */
    static class TestCalendar extends SCalendarViewBase {
        final SparseArray<int[]> cells = new SparseArray<>();

        TestCalendar(Context context) {
            super(context);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.slib_fragment_photo_viewer;
        }

        @Override
        protected boolean itemUpdate(ViewGroup view, int depochBegin, int depoch, int row, int col, int monthBegin) {
            cells.put(row * 7 + col, new int[] {depoch, row, col, monthBegin});
            return monthBegin == depochBegin;
        }

        @Override
        protected boolean selectable(int depochBegin) {
            return true;
        }
    }

    public static class Host extends SActivityBase {
        TestCalendar calendar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            calendar = new TestCalendar(this);
            setContentView(calendar);
        }
    }

    private static int depoch(int y, int m, int d) {
        return (int) LocalDate.of(y, m, d).toEpochDay();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void calendarShowsMonthPagesWithPreviousAndNext() {
        // west of UTC, where a depoch's UTC midnight is still the day before
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // as on a touch screen, where the day cells take no focus and the arrows turn pages
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        final List<Integer> months = new ArrayList<>();
        host.calendar.setEventHandler(new SCalendarViewBase.EventHandler() {
            @Override public void onMonthChanged(int monthBegin) { months.add(monthBegin); }
            @Override public boolean onSelected(int depochBegin, int row, int col) { return true; }
            @Override public void onBlankClicked(int depochBegin, int row, int col) { }
            @Override public void onScrollStatusChanged(boolean dragging) { }
        });
        host.calendar.init(host, null);
        idle(600); // the other months are added 500 ms later

        LocalDate first = LocalDate.now().withDayOfMonth(1);
        SCalendarViewPager pager = host.findViewById(R.id.slib_cv_cvp_pager);
        TextView month = host.findViewById(R.id.slib_cv_tv_month);
        assertEquals(16, pager.getAdapter().getCount()); // this month, 7 before and 8 after
        assertEquals(first.toEpochDay(), host.calendar.getCurMonthBegin());
        assertEquals(String.format("%04d-%02d", first.getYear(), first.getMonthValue()), month.getText().toString());

        host.findViewById(R.id.slib_cv_sib_next).performClick();
        idle(1000);
        pager.computeScroll();
        idle(1000);
        LocalDate next = first.plusMonths(1);
        assertEquals(next.toEpochDay(), host.calendar.getCurMonthBegin());
        assertEquals((int) next.toEpochDay(), (int) months.get(months.size() - 1));
        assertEquals(String.format("%04d-%02d", next.getYear(), next.getMonthValue()), month.getText().toString());

        host.findViewById(R.id.slib_cv_sib_prev).performClick();
        idle(1000);
        pager.computeScroll();
        idle(1000);
        host.findViewById(R.id.slib_cv_sib_prev).performClick();
        idle(1000);
        pager.computeScroll();
        idle(1000);
        assertEquals(first.minusMonths(1).toEpochDay(), host.calendar.getCurMonthBegin());
    }

    @Test
    public void monthPageFillsAndRefreshesAfterRecreation() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().calendar.init(controller.get(), null);
        idle(600);
        controller.recreate(); // e.g. a rotation: the system brings back the pages it had
        TestCalendar cal = controller.get().calendar;
        cal.init(controller.get(), null);
        idle(100);
        assertEquals(42, cal.cells.size());
        assertEquals(cal.getCurMonthBegin(), cal.cells.get(14)[3]); // the third row is in the month

        cal.cells.clear();
        cal.update();
        assertEquals(42, cal.cells.size());
    }

    private static SCalendarFragment sPage;

    private static TestCalendar showMonth(int depochBegin) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SCalendarFragment page = SCalendarFragment.newInstance(depochBegin);
        page.setCalView(host.calendar);
        sPage = page;
        FrameLayout frame = new FrameLayout(host);
        frame.setId(android.view.View.generateViewId());
        host.setContentView(frame);
        host.getSupportFragmentManager().beginTransaction().add(frame.getId(), page).commitNow();
        idle(100);
        return host.calendar;
    }

    @Test
    public void monthPageStartsOnTheFirstsWeekdayAndHoldsTheMonthsDays() {
        // February 2024 starts on a Thursday (column 4) and has 29 days
        int feb = depoch(2024, 2, 1);
        TestCalendar cal = showMonth(feb);
        assertEquals(42, cal.cells.size());
        assertEquals(depoch(2024, 1, 28), cal.cells.get(0)[0]);
        assertEquals(depoch(2024, 1, 1), cal.cells.get(3)[3]);
        assertEquals(feb, cal.cells.get(4)[0]);
        int inMonth = 0;
        for (int i = 0; i < 42; i++)
            if (cal.cells.get(i)[3] == feb) inMonth++;
        assertEquals(29, inMonth);
        assertEquals(depoch(2024, 2, 29), cal.cells.get(4 * 7 + 4)[0]);
        assertEquals(depoch(2024, 3, 1), cal.cells.get(4 * 7 + 5)[3]);

        // a tap on a day of the month selects it; a tap outside it does not
        ViewGroup row1 = sPage.getView().findViewById(R.id.slib_cv_lay_row1);
        row1.getChildAt(0).performClick();
        assertEquals(-1, cal.getSelectedDepoch());
        row1.getChildAt(5).performClick();
        assertEquals(depoch(2024, 2, 2), cal.getSelectedDepoch());

        // September 2024 starts on a Sunday (column 0) and has 30 days
        int sep = depoch(2024, 9, 1);
        cal = showMonth(sep);
        assertEquals(sep, cal.cells.get(0)[0]);
        inMonth = 0;
        for (int i = 0; i < 42; i++)
            if (cal.cells.get(i)[3] == sep) inMonth++;
        assertEquals(30, inMonth);
        assertTrue(cal.cells.get(41)[3] > sep);
    }
}
