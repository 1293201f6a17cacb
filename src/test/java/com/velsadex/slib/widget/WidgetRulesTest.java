package com.velsadex.slib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SScreen.load(ctx);
    }

    private static void touch(SNumSlider s, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, 50, 0);
        s.onTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void sliderTapSelectsTheValueUnderTheFingerAfterScrolling() {
        SNumSlider slider = new SNumSlider(ctx);
        slider.setValue(12, 10, 1);
        assertEquals(10, slider.getValue());

        slider.layout(0, 0, 500, 100); // 5 cells of 100 px; values 1..10
        touch(slider, MotionEvent.ACTION_DOWN, 230);
        touch(slider, MotionEvent.ACTION_UP, 230);
        assertEquals(3, slider.getValue());

        // drag the strip 250 px to the left, then tap at 130 px: content x 380, the fourth cell
        touch(slider, MotionEvent.ACTION_DOWN, 400);
        touch(slider, MotionEvent.ACTION_MOVE, 150);
        touch(slider, MotionEvent.ACTION_UP, 150);
        assertEquals(3, slider.getValue()); // a drag selects nothing
        touch(slider, MotionEvent.ACTION_DOWN, 130);
        touch(slider, MotionEvent.ACTION_UP, 130);
        assertEquals(4, slider.getValue());
    }

    @Test
    public void selectorStartsOnItsFirstOptionAndKeepsOneChoice() {
        SSelector selector = new SSelector(ctx);
        SImageOption a = new SImageOption(ctx);
        SImageOption b = new SImageOption(ctx);
        SImageOption c = new SImageOption(ctx);
        selector.addView(a);
        selector.addView(b);
        selector.addView(c);
        selector.onFinishInflate(); // as LayoutInflater does once the XML children are added

        assertFalse(a.isOnSideA());
        assertTrue(b.isOnSideA());
        assertTrue(c.isOnSideA());

        c.performClick();
        assertTrue(a.isOnSideA());
        assertTrue(b.isOnSideA());
        assertFalse(c.isOnSideA());

        b.performClick();
        assertFalse(b.isOnSideA());
        assertTrue(c.isOnSideA());
        assertTrue(a.isOnSideA());
    }

    @Test
    public void countdownHandsATapOnToItsListener() {
        SCountdownView countdown = new SCountdownView(ctx);
        final View[] tapped = new View[1];
        countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapped[0] = v;
            }
        });
        countdown.performClick();
        assertSame(countdown, tapped[0]);
    }

    @Test
    public void datePickerWidgetReportsItselfAndKeepsItsBounds() throws Exception {
        SDatePicker picker = new SDatePicker(ctx);
        final Object[] got = new Object[4];
        picker.init(2024, 1, 10, new SDatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(SDatePicker view, int year, int monthOfYear, int dayOfMonth) {
                got[0] = view;
                got[1] = year;
                got[2] = monthOfYear;
                got[3] = dayOfMonth;
            }
        });
        picker.updateDate(2024, 2, 3);
        assertSame(picker, got[0]);
        assertEquals(2024, got[1]);
        assertEquals(2, got[2]);
        assertEquals(3, got[3]);

        picker.setMinDate("2024-03-01");
        picker.setMaxDate("not a date");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        assertEquals(f.parse("2024-03-01").getTime(), picker.getMinDate());
    }
}
