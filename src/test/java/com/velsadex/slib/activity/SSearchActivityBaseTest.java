/*
 * Robolectric tests of SSearchActivityBase. Typing into the search field runs search off the main
 * thread, and the rows it finds reach the RecyclerView only after the main looper is idled. That
 * is why the tests sleep and idle in loops. FruitSearch matches a fixed list of names by prefix,
 * and its Row items bind through the view-type-to-layout map. HeldSearch blocks non-empty searches
 * on a latch so a test can press clear while one is running and check that two searches never
 * overlap.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SSearchActivityBaseTest {

    /**
     * List item whose view type 1 picks slib_item_option through getLayoutResMap; setupView puts
     * the name into that layout's title view.
     */
    static class Row extends SListViewItem {
        final String name;

        Row(String name) {
            this.name = name;
            // Must equal the key put into the map at getLayoutResMap, or the adapter has no layout
            // for this row.
            ViewType = 1;
        }

        @Override
        protected void setupView(View view) {
            ((TextView) view.findViewById(R.id.slib_iv_item_title)).setText(name);
        }
    }

    /** Searches a fixed list of names by prefix. */
    public static class FruitSearch extends SSearchActivityBase {
        static final String[] NAMES = {"apple", "apricot", "banana", "cherry"};
        /**
         * Volatile because search writes it on a worker thread while getItemList reads it on the
         * main thread.
         */
        volatile List<SListViewItem> found = new ArrayList<>();
        /**
         * Records which thread ran the last search, so tests can assert it was not the main
         * looper's thread.
         */
        volatile Thread searchThread;

        @Override
        protected void search(String text) {
            searchThread = Thread.currentThread();
            List<SListViewItem> rows = new ArrayList<>();
            // Prefix match in array order: "ap" gives apple and apricot (2 rows), and empty text
            // matches all four names.
            for (String name : NAMES)
                if (name.startsWith(text))
                    rows.add(new Row(name));
            // The whole list is swapped in one assignment, so a reader sees either the old list or
            // the complete new one.
            found = rows;
        }

        @Override
        protected List<SListViewItem> getItemList() {
            return found;
        }

        @Override
        protected SparseIntArray getLayoutResMap() {
            SparseIntArray map = new SparseIntArray();
            map.put(1, R.layout.slib_item_option);
            return map;
        }
    }

    @Test
    public void backgroundQueryFillsTheResultList() throws Exception {
        FruitSearch a = Robolectric.buildActivity(FruitSearch.class).setup().get();
        RecyclerView list = a.findViewById(R.id.slib_sra_slv_result);
        View clear = a.findViewById(R.id.slib_sra_sib_clear);
        // The clear button stays hidden while the input is empty and appears once text is typed.
        assertEquals(View.INVISIBLE, clear.getVisibility());

        ((EditText) a.findViewById(R.id.slib_sra_ste_text_input)).setText("ap");
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Polls up to 200 times with a 10 ms sleep, about 2 s, and stops early at two rows; each
        // idle runs whatever the search posted back to the main thread.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(Looper.getMainLooper().getThread(), a.searchThread);
        assertEquals(2, list.getAdapter().getItemCount());

        // Measuring and laying out makes the RecyclerView create child views; child 1 is the
        // second match, apricot, because rows keep NAMES order.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1000);
        assertEquals("apricot", ((TextView) list.getChildAt(1).findViewById(R.id.slib_iv_item_title)).getText().toString());

        // clearing searches the empty text on the executor too
        clear.performClick();
        settle();
        assertNotSame(Looper.getMainLooper().getThread(), a.searchThread);
        // Four rows show that clearing searched the empty text, which every name matches.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** Holds a search for typed text until the test lets it go; notes searches that overlap. */
    public static class HeldSearch extends FruitSearch {
        /**
         * started opens once a non-empty search is inside search; go is opened by the test to let
         * that search finish.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        final AtomicInteger running = new AtomicInteger();
        volatile boolean overlapped;

        @Override
        protected void search(String text) {
            // getAndIncrement returns the count before this call, so any value above 0 means
            // another search is still running.
            if (running.getAndIncrement() > 0)
                overlapped = true;
            try {
                // Only typed text blocks, so the empty-text search that clearing starts runs
                // straight through.
                if (!text.isEmpty()) {
                    started.countDown();
                    // The 2 s timeout keeps a stuck test from hanging; the result is ignored, so
                    // the search goes on either way.
                    go.await(2, TimeUnit.SECONDS);
                }
                super.search(text);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // Runs even when the wait is interrupted, so the running count stays balanced.
                running.decrementAndGet();
            }
        }
    }

    @Test
    public void clearingDuringASearchShowsAllNamesAndNeverSearchesTwiceAtOnce() throws Exception {
        HeldSearch a = Robolectric.buildActivity(HeldSearch.class).setup().get();
        RecyclerView list = a.findViewById(R.id.slib_sra_slv_result);
        ((EditText) a.findViewById(R.id.slib_sra_ste_text_input)).setText("ap");
        // Waits until the "ap" search is actually held inside search before clearing.
        assertTrue(a.started.await(2, TimeUnit.SECONDS));

        // Clear is pressed while "ap" is still held. The later empty search must not overlap it,
        // and the final count of 4, not 2, shows the cleared text's results came last.
        a.findViewById(R.id.slib_sra_sib_clear).performClick();
        a.go.countDown();
        settle();
        assertFalse(a.overlapped);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** Gives the executor time to run what is queued and delivers its results. */
    private static void settle() throws InterruptedException {
        // Fixed wait of 100 rounds of 10 ms, about 1 s, idling the main looper each round; there
        // is no early exit.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
