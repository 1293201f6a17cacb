/*
 * Robolectric tests of the library's widgets, driven the way a user would drive them. They send
 * synthetic touches to the number slider and the clip frame, click selector options, the
 * countdown, the photo viewer's pages and the prompt window, and call the date picker, chart and
 * endless list directly. setUp loads SScreen with the application context before any test builds a
 * widget. The clip frame tests use native graphics so crops hold real pixels, and each source
 * column's index is encoded in its colour, so a crop's pixel tells how far the image moved.
 * Widgets that need an activity run inside PhotoHost, a minimal SActivityBase.
 */
package com.velsadex.slib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        // Only x matters; y is fixed at 50, inside the 100 px tall strip, and the meta state is 0.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, 50, 0);
        s.onTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void sliderTapSelectsTheValueUnderTheFingerAfterScrolling() {
        SNumSlider slider = new SNumSlider(ctx);
        // 12 lies outside the 1..10 range and is clamped to 10.
        slider.setValue(12, 10, 1);
        assertEquals(10, slider.getValue());

        slider.layout(0, 0, 500, 100); // 5 cells of 100 px; values 1..10
        touch(slider, MotionEvent.ACTION_DOWN, 230);
        touch(slider, MotionEvent.ACTION_UP, 230);
        // x = 230 falls in the third 100 px cell, so the value is 3.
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

        // Being off side A marks the chosen option, and the first option starts chosen.
        assertFalse(a.isOnSideA());
        assertTrue(b.isOnSideA());
        assertTrue(c.isOnSideA());

        // Choosing c puts a back on side A, so exactly one option is off side A at a time.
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
        // The countdown passes itself, the tapped view, to the listener.
        assertSame(countdown, tapped[0]);
    }

    @Test
    public void datePickerWidgetReportsItselfAndKeepsItsBounds() throws Exception {
        SDatePicker picker = new SDatePicker(ctx);
        final Object[] got = new Object[4];
        // init sets 2024, 1, 10 and registers the listener; updateDate then fires it with the new
        // values.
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
        // An unparsable max date must not throw.
        picker.setMaxDate("not a date");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The min date is midnight of that day in the default zone, in millis, as SimpleDateFormat
        // parses it.
        assertEquals(f.parse("2024-03-01").getTime(), picker.getMinDate());
    }

    @Test
    public void sliderTapBeyondTheLastValueSelectsTheMaximum() {
        SNumSlider slider = new SNumSlider(ctx);
        slider.setValue(1, 1, 3);
        slider.layout(0, 0, 500, 100); // 5 cells of 100 px, only the first three hold values
        touch(slider, MotionEvent.ACTION_DOWN, 450);
        // x = 450 is in the fifth cell, past the last value, so the slider takes the maximum, 3.
        touch(slider, MotionEvent.ACTION_UP, 450);
        assertEquals(3, slider.getValue());
    }

    @Test
    public void imageButtonTintsOnlyItsOwnImage() {
        SImageButton a = new SImageButton(ctx);
        SImageButton b = new SImageButton(ctx);
        a.setImageResource(R.drawable.img_cup_a);
        b.setImageResource(R.drawable.img_cup_a);
        // Disabling a must filter only a's drawable; b, loaded from the same resource, stays
        // unfiltered, so the two buttons do not share one drawable state.
        a.setEnabled(false);
        assertNotNull(a.getDrawable().getColorFilter());
        assertNull(b.getDrawable().getColorFilter());
    }

    // A 400x400 bitmap whose pixels tell their column, in a 200x400 frame: the image is shown at
    // 0.8 and is wider than the source rect, so a drag scrolls the source.
    private SClipFrame clipFrame() {
        Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                // Red holds x mod 256 and green holds x / 256, so column() recovers any x up to
                // 399.
                bmp.setPixel(x, y, Color.rgb(x % 256, x / 256, 0));
            }
        }
        SClipFrame frame = new SClipFrame(ctx);
        frame.setup(bmp, SClipFrame.SHAPE_RECT, 1f, 0);
        frame.layout(0, 0, 200, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the zoom to 0.8 ends
        return frame;
    }

    private static void drag(SClipFrame frame, float dx) {
        long t = SystemClock.uptimeMillis();
        // Down at 100, then move and up at 100 + dx, all with the same timestamp.
        float[] xs = {100, 100 + dx, 100 + dx};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t, actions[i], xs[i], 200, 0);
            frame.onTouchEvent(ev);
            ev.recycle();
        }
    }

    private static int column(Bitmap crop, int x) {
        int c = crop.getPixel(x, 0);
        return Color.red(c) + 256 * Color.green(c);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipFrameImageFollowsTheFingerAtItsScale() {
        SClipFrame frame = clipFrame();
        int before = column(frame.getBitmap(), 0);
        drag(frame, 40);
        // 40 screen px divided by 0.8 is 50 source columns; dragging right brings earlier columns
        // into view.
        assertEquals(50, before - column(frame.getBitmap(), 0)); // 40 px at 0.8
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipFrameDraggedToTheImageEdgesRedrawsAlikeAndCropsWithinThem() {
        SClipFrame frame = clipFrame();
        // 300 px to the right goes past the left edge, and two draws in a row must match, so the
        // clamped position stays put.
        drag(frame, 300);
        Bitmap first = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(first));
        frame.draw(new Canvas(second));
        assertTrue(first.sameAs(second));
        // The crop then starts at source column 0 or 1.
        assertTrue(column(frame.getBitmap(), 0) <= 1);
        // 600 px to the left goes past the right edge, so the crop's last pixel must be source
        // column 399.
        drag(frame, -600);
        Bitmap crop = frame.getBitmap();
        assertEquals(399, column(crop, crop.getWidth() - 1));
    }

    // chart, photo viewer, list with an empty loop and prompt window

    @Test
    public void lineChartPutsAllZeroValuesOnItsBaseLine() {
        SLineBarChart chart = new SLineBarChart(ctx);
        chart.layout(0, 0, 300, 200);
        chart.update(new float[] {0, 0, 0});
        final List<Float> ys = new ArrayList<>();
        // This Canvas subclass records the y of every line end and circle centre instead of
        // drawing.
        chart.onDraw(new Canvas() {
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { ys.add(y0); ys.add(y1); }
            @Override public void drawCircle(float x, float y, float r, Paint p) { ys.add(y); }
        });
        assertEquals(2 + 2 * 2 + 3 * 2, ys.size()); // base line, two segments, two circles a dot
        // With all values at zero, every recorded y equals the first one, the base line.
        for (float y : ys) assertEquals(ys.get(0), y, 0.01f);
    }

    public static class PhotoHost extends SActivityBase {
        /**
         * Package-visible so the tests can read the viewer from the activity.
         */
        SPhotoViewer viewer;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            viewer = new SPhotoViewer(this);
            viewer.setId(R.id.slib_fgr_spv_photo);
            setContentView(viewer);
            // Every creation of the activity, recreation included, shows a.png and b.png.
            viewer.init(this, Arrays.asList("file:///a.png", "file:///b.png"));
        }
    }

    /** Taps each page's picture and returns the URLs the viewer's handler got. */
    private static List<String> tapPages(SPhotoViewer viewer) {
        final List<String> urls = new ArrayList<>();
        viewer.setEventHandler(new SPhotoViewer.EventHandler() {
            @Override public void onClick(int pos, String url) { urls.add(url); }
        });
        // Idling lets the pages get laid out before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < viewer.getChildCount(); i++)
            viewer.getChildAt(i).findViewById(R.id.iv_image).performClick();
        return urls;
    }

    @Test
    public void photoViewerShowsTheNewUrlsAndTakesTapsAfterRecreation() {
        ActivityController<PhotoHost> controller = Robolectric.buildActivity(PhotoHost.class).setup();
        // Re-initialising the same viewer with new URLs must replace the pages' URLs.
        controller.get().viewer.init(controller.get(), Arrays.asList("file:///c.png", "file:///d.png"));
        List<String> urls = tapPages(controller.get().viewer);
        assertEquals(2, urls.size());
        assertTrue(urls.containsAll(Arrays.asList("file:///c.png", "file:///d.png")));

        controller.recreate(); // e.g. a rotation; the new activity shows a.png and b.png again
        urls = tapPages(controller.get().viewer);
        assertEquals(2, urls.size());
        // The recreated viewer answers taps with its own URLs, not the earlier c and d.
        assertTrue(urls.containsAll(Arrays.asList("file:///a.png", "file:///b.png")));
    }

    @Test
    public void endlessListWithNoItemsShowsOnePlaceholderRow() {
        SListView list = new SListView(ctx);
        list.setLoopedCnt(SListView.LOOP_UNLIMITED);
        list.init(new ArrayList<SListViewItem>(), new SparseIntArray());
        for (int i = 0; i < 2; i++) { // the first layout attaches the adapter, the second binds
            list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 500, 1000);
        }
        // An empty unlimited list reports one row rather than zero, and that row is laid out as a
        // child.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void promptWindowClosesOnceAndOnlyWhenOpen() {
        // PhotoHost serves only as an activity for the window to attach to.
        PhotoHost host = Robolectric.buildActivity(PhotoHost.class).setup().get();
        SPromptWindow window = new SPromptWindow(host);
        final int[] closed = {0};
        window.setOnWindowClosed(new SOnWindowClosed() {
            @Override public void onClosed(int answer) { closed[0]++; }
        });
        // Closing before any open must not call the listener.
        window.close();
        window.open(SPromptWindow.TYPE_SIMPLE, "Title", "Text");
        window.close();
        // A second close on a window that is already shut must not call the listener again.
        window.close();
        assertEquals(1, closed[0]);
    }
}
