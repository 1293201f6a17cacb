/*
 * Shows the drinking report for one day, selected by a day number (depoch) that ranges from the
 * first recorded day up to today. The prev and next buttons step mCurDepoch by one within that
 * range, and every change goes through update. For the chosen day, update shows the date, the
 * completion percent and the list of records. It then sizes a progress bar to match the percent.
 * Because the bar width depends on the measured background view, the resize runs either at once or
 * after the next layout pass, and is always posted with a short delay through mHandler. If nothing
 * has been recorded yet, only an empty-state text is shown.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.List;

public class ReportActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ReportActivity";

    private DataController mDc;
    /**
     * 0 means no day chosen yet; the first update sets it to today.
     */
    private int mCurDepoch = 0;
    private int mCurPercent = 0;
    private Handler mHandler;
    /**
     * Set while the bar resize waits for the background view to be laid out, so that the layout
     * listener acts only once per wait.
     */
    private boolean mLayoutPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        mDc = DataController.getInstance(this);

        findViewById(R.id.sib_report_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.sib_report_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no recorded first day, today is used as the lower bound, so prev cannot
                // move back at all.
                int initialDepoch = DataController.getInstance(ReportActivity.this).getInitialDepoch();
                if (initialDepoch <= 0)
                    initialDepoch = SDateTime.getDepoch(0);
                if (mCurDepoch > initialDepoch) {
                    mCurDepoch --;
                    update();
                }
            }
        });
        findViewById(R.id.sib_report_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDepoch(0) is taken as today's day number, the upper bound for next.
                int lastDepoch = SDateTime.getDepoch(0);
                if (mCurDepoch < lastDepoch) {
                    mCurDepoch ++;
                    update();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Cancels a resize that has not run yet, so it cannot touch the views after the
            // activity is destroyed.
            mHandler.removeCallbacks(mRunnableUpdatePercent);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void update() {
        int initialDepoch = DataController.getInstance(this).getInitialDepoch();
        int lastDepoch = SDateTime.getDepoch(0);

        if (mCurDepoch <= 0)
            mCurDepoch = lastDepoch;

        // A non-positive initial depoch means no data, so every report section is hidden and
        // update stops here.
        if (initialDepoch <= 0) {
            findViewById(R.id.lay_report_sel).setVisibility(View.GONE);
            findViewById(R.id.lay_report_compl).setVisibility(View.GONE);
            findViewById(R.id.slv_report_list).setVisibility(View.GONE);
            findViewById(R.id.tv_report_empty).setVisibility(View.VISIBLE);

            return;
        }

        findViewById(R.id.lay_report_sel).setVisibility(View.VISIBLE);
        findViewById(R.id.lay_report_compl).setVisibility(View.VISIBLE);
        findViewById(R.id.slv_report_list).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_report_empty).setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the arrow's space, so the date label does not shift
        // when an edge day is reached.
        if (mCurDepoch > initialDepoch)
            findViewById(R.id.sib_report_prev).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sib_report_prev).setVisibility(View.INVISIBLE);

        if (mCurDepoch < lastDepoch)
            findViewById(R.id.sib_report_next).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sib_report_next).setVisibility(View.INVISIBLE);

        mCurPercent = mDc.getDayPercent(mCurDepoch);
        log("mCurPercent " + mCurPercent);

        ((TextView)findViewById(R.id.tv_report_day)).setText(SDateTime.getDateString(mCurDepoch));

        ((TextView)findViewById(R.id.tv_report_percent)).setText(mCurPercent + "%");

        List<SListViewItem> itemList = mDc.getReports(mCurDepoch);
        setupEventHandler(itemList);
        ((SListView)findViewById(R.id.slv_report_list)).init(itemList, ReportItem.getLayoutResMap());

        View bgView = findViewById(R.id.lay_report_compl_bg);
        View fgView = findViewById(R.id.lay_report_compl_fg);

        // Views with zero size have not been measured yet, so the percent bar is resized now only
        // if both views have a size; otherwise the resize waits for the background's layout
        // change.
        if (bgView.getWidth() > 0 && bgView.getHeight() > 0 && fgView.getHeight() > 0) {
            mLayoutPending = false;
            updatePercent();
        } else {
            mLayoutPending = true;
            bgView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A listener is added on each deferred update, and the pending flag keeps all
                    // but the first from resizing.
                    if (mLayoutPending && v.getWidth() > 0 && v.getHeight() > 0) {
                        mLayoutPending = false;
                        updatePercent();
                    }
                }
            });
        }
    }

    private void updatePercent() {
        // The 30 ms delay runs the resize on the main thread after the current layout work has
        // finished.
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUpdatePercent, 30);
    }

    private Runnable mRunnableUpdatePercent = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that onDestroy has no callback left to cancel once this has run.
            mHandler = null;
            View bgView = findViewById(R.id.lay_report_compl_bg);
            View fgView = findViewById(R.id.lay_report_compl_fg);

            ViewGroup.LayoutParams lp = fgView.getLayoutParams();
            // Multiplies before dividing so that the integer maths keeps precision, e.g. a 400 px
            // background at 37% gives 400 * 37 / 100 = 148 px.
            lp.width = bgView.getWidth() * mCurPercent / 100;
            log("lp.width " + lp.width);
            fgView.setLayoutParams(lp);
        }
    };

    private void setupEventHandler(List<SListViewItem> list) {
        for (SListViewItem item : list) {
            ReportItem ritem = (ReportItem) item;
            ritem.setEventHandler(new ReportItem.EventHandler() {
                @Override
                public void onRemoveClick(final ReportItem item) {
                    askRemoveItem(item);
                }
            });
        }
    }

    private void askRemoveItem(final ReportItem item) {
        SPromptWindow window = new SPromptWindow(this);
        window.setupButtons(
                getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED,
                getString(R.string.slib_cancel), SPromptWindow.BUTTON_DIMMED
        );
        window.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int action) {
                if (action == SPromptWindow.ANSWER_BUTTON1) {
                    // Passes every field of the record to DataController, then update reloads the
                    // percent and the list for the same day.
                    mDc.removeRecord(item.id, item.depoch, item.ml, item.combo, item.createdAt);
                    update();
                }
            }
        });
        window.open(SPromptWindow.TYPE_SIMPLE, getString(R.string.remove_record_question), null);
    }

    private static void log(String s) {
    }
}
