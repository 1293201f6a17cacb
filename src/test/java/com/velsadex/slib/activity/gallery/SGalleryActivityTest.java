/*
 * Robolectric tests of SGalleryActivity picking images from a test media store. setUp grants
 * storage read permission, installs TestMediaStore and builds a Host activity. Each test adds
 * images under a DCIM folder in the cache, asks for the gallery through one of the
 * startActivityForResult overloads, and then builds the gallery from the recorded intent. open
 * waits until the grid shows the camera cell plus every item. Tapping a cell opens a review page
 * with select and clip buttons, and the tests check the returned paths, back handling, clipping
 * and the selection limit.
 */
package com.velsadex.slib.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.media.TestMediaStore;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

// Native graphics would need java.io opened to BitmapFactory.decodeFile on JDK 17.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SGalleryActivityTest {

    /** The screen that asks for media. */
    public static class Host extends SActivityBase {
    }

    /**
     * Folder under the app cache where test images are written; images with a larger last addImage
     * argument come earlier in the grid, as the tests' cell positions show.
     */
    private File mDcim;
    private Host mHost;

    @Before
    public void setUp() {
        // Granted before any activity is built, so every test starts with storage read permission
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Installed before the host starts, so every later media query sees the test store.
        TestMediaStore.install();
        mDcim = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        mHost = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, so delayed posts
     * and animations finish.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the gallery the host just asked for and waits until the grid shows all items. */
    private SGalleryActivity open(int items) throws InterruptedException {
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        assertEquals(SGalleryActivity.class.getName(), intent.getComponent().getClassName());
        SGalleryActivity a = Robolectric.buildActivity(SGalleryActivity.class, intent).setup().get();
        // Up to 200 rounds, each advancing 50 ms of looper time and sleeping 10 ms of real time
        // for background loading. The count is items + 1 because position 0 is the camera cell,
        // and the last position must have a bound holder before cells are clicked.
        for (int i = 0; i < 200; i++) {
            idle(50);
            SMediaLibView v = a.findViewById(R.id.slib_fgl_mlv_media);
            if (v != null && v.getAdapter() != null && v.getAdapter().getItemCount() == items + 1
                    && v.findViewHolderForAdapterPosition(items) != null) return a;
            Thread.sleep(10);
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("the grid did not fill");
        return null;
    }

    private static View cell(SGalleryActivity a, int position) {
        SMediaLibView v = a.findViewById(R.id.slib_fgl_mlv_media);
        // Needs a holder already bound at that position; open ensures the last item is bound.
        return v.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(SGalleryActivity a, int id) {
        a.findViewById(id).performClick();
        idle(200);
    }

    private static void review(SGalleryActivity a, int position) {
        cell(a, position).performClick();
        idle(200);
        // The select button only exists while the review page is showing.
        assertNotNull(a.findViewById(R.id.slib_fgr_stb_select));
    }

    @Test
    public void pickTwoReturnsTheirPathsInPickOrder() throws Exception {
        String older = TestMediaStore.addImage(mHost, mDcim, "older.png", 40, 30, 100);
        String newer = TestMediaStore.addImage(mHost, mDcim, "newer.png", 40, 30, 200);
        SGalleryActivity.startActivityForResult(mHost, 10030, 2, 4, null);
        SGalleryActivity a = open(2);

        // Newest first, after the camera cell: newer at 1, older at 2.
        review(a, 2);
        // Started without clip settings, so the review page hides the clip button.
        assertEquals(View.GONE, a.findViewById(R.id.slib_fgr_stb_clip).getVisibility());
        click(a, R.id.slib_fgr_stb_select);
        // Selecting closes the review page, so its select button is gone.
        assertNull(a.findViewById(R.id.slib_fgr_stb_select));
        review(a, 1);
        click(a, R.id.slib_fgr_stb_select);
        // Picking items does not finish the gallery; only confirm does.
        assertFalse(a.isFinishing());

        click(a, R.id.slib_fgl_stb_confirm);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        // Paths come back in the order they were picked, older then newer, not in grid order.
        assertEquals(Arrays.asList(older, newer), shadowOf(a).getResultIntent()
                .getStringArrayListExtra(SGalleryActivity.EXTRA_RESULT_PATH_LIST));
    }

    @Test
    public void backClosesTheReviewThenLeavesWith2() throws Exception {
        TestMediaStore.addImage(mHost, mDcim, "a.png", 40, 30, 100);
        SGalleryActivity.startActivityForResult(mHost, 10039, 0, 3, null);
        SGalleryActivity a = open(1);
        review(a, 1);

        // The first back only closes the review page; the second leaves with result code 2.
        a.onBackPressed();
        idle(200);
        assertNull(a.findViewById(R.id.slib_fgr_stb_select));
        assertFalse(a.isFinishing());

        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void clipReturnsAPngOfTheClippedSize() throws Exception {
        String path = TestMediaStore.addImage(mHost, mDcim, "img.png", 400, 300, 100);
        SGalleryActivity.startActivityForResult(mHost, 10031, 4, "_c", SGalleryActivity.CLIP_SHAPE_CIRCLE,
                0, 0, 120, "Move the picture into the circle");
        SGalleryActivity a = open(1);
        review(a, 1);

        click(a, R.id.slib_fgr_stb_clip);
        // A longer idle gives the clip screen time to load the 400×300 image before its note is
        // read.
        idle(1000);
        assertEquals("Move the picture into the circle", ((TextView) a.findViewById(R.id.tv_note)).getText().toString());
        click(a, R.id.sib_confirm);

        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Arrays.asList(path), result.getStringArrayListExtra(SGalleryActivity.EXTRA_RESULT_PATH_LIST));
        String clip = result.getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
        // The clip file takes the source's base name plus the "_c" suffix passed in, saved as PNG:
        // img.png becomes img_c.png.
        assertTrue(clip, clip.endsWith(File.separator + "img_c.png"));
        Bitmap bmp = BitmapFactory.decodeFile(clip);
        // 120×120 matches the size passed to the starter.
        assertEquals(120, bmp.getWidth());
        assertEquals(120, bmp.getHeight());
    }

    @Test
    public void selectionStopsAtTheMaximum() throws Exception {
        String a1 = TestMediaStore.addImage(mHost, mDcim, "1.png", 40, 30, 300);
        String a2 = TestMediaStore.addImage(mHost, mDcim, "2.png", 40, 30, 200);
        String a3 = TestMediaStore.addImage(mHost, mDcim, "3.png", 40, 30, 100);
        // The caller's earlier picks are kept up to the maximum.
        SGalleryActivity.startActivityForResult(mHost, 10030, 2, 4,
                "[\"" + a3 + "\",\"" + a1 + "\",\"" + a2 + "\"]");
        SGalleryActivity a = open(3);
        SMediaLibView v = a.findViewById(R.id.slib_fgl_mlv_media);
        // Of the three earlier picks only the first two, a3 and a1, are kept in their given order,
        // and a2 is dropped.
        assertEquals(Arrays.asList(a3, a1), Arrays.asList(v.getSelectedItems().get(0).path, v.getSelectedItems().get(1).path));
        idle(100);
        // a3 sits at cell 3 and shows number 1 because it is first in the selection.
        assertEquals("1", ((TextView) cell(a, 3).findViewById(R.id.item_tv_num)).getText().toString());
        // A full selection hides the selectors of the others and refuses more.
        assertEquals(View.GONE, cell(a, 2).findViewById(R.id.item_lay_sel).getVisibility());
        review(a, 2);
        click(a, R.id.slib_fgr_stb_select);
        // Selecting from the review page is refused, so the selection still has two items.
        assertEquals(2, v.getSelectedItems().size());

        // Unpicking one makes room again, and the rest renumber.
        cell(a, 3).findViewById(R.id.item_lay_sel).performClick();
        idle(100);
        assertEquals(View.VISIBLE, cell(a, 2).findViewById(R.id.item_lay_sel).getVisibility());
        // With a3 gone, a1 at cell 1 moves up to number 1.
        assertEquals("1", ((TextView) cell(a, 1).findViewById(R.id.item_tv_num)).getText().toString());
        // Picks a2, which now fits, so confirm returns a1 then a2.
        cell(a, 2).findViewById(R.id.item_lay_sel).performClick();
        click(a, R.id.slib_fgl_stb_confirm);
        assertEquals(Arrays.asList(a1, a2), shadowOf(a).getResultIntent()
                .getStringArrayListExtra(SGalleryActivity.EXTRA_RESULT_PATH_LIST));
    }
}
