/*
 * Runs a search screen whose subclasses supply the search, the resulting items and the item
 * layouts. Each text change cancels the previous SearchTask and queues a new one on a
 * single-thread executor. search runs on that thread, and when it returns, the UI thread replaces
 * the list's items with getItemList(). Subclasses can poll isCancelled() from search, and may
 * change inputMaxLength or call setHint, which onResume applies to the editor.
 */
package com.velsadex.slib.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SSearchActivityBase extends SActivityBase {
    private static final String TAG = "SSearchActivityBase";
    static final boolean DEBUG = false;

    private String mHintText = "";
    private STextEditor mSteText;
    private SListView mSlvResult;
    private View mClearButton;

    // Runs searches one after another off the UI thread.
    private final ExecutorService mSearchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Latest task started; it is cancelled on the next text change or on destroy, and isCancelled
     * reads it.
     */
    private AsyncTask mSearchTask = null;

    /**
     * Applied as a length filter on each resume, so a subclass must set it before onResume for it
     * to take effect.
     */
    protected int inputMaxLength = 200;

    /**
     * The task returns nothing; after search returns, onPostExecute refreshes the list from
     * getItemList() on the UI thread, and AsyncTask skips that step for a task that was cancelled.
     */
    private final class SearchTask extends AsyncTask<String, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(String... params) {
            String filterStr = params[0];
            search(filterStr);

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> objects) {
            super.onPostExecute(objects);

            mSlvResult.setItemList(getItemList());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it already holds while the base class's onCreate runs.
        passwordProtectLayResId = R.id.slib_sra_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_search);

        mSteText = findViewById(R.id.slib_sra_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text, too, searches on the executor, after any running search, which is
                // cancelled so that its results do not reach the list.
                if (s.length() == 0) {
                    mClearButton.setVisibility(View.INVISIBLE);

                    if (mSearchTask != null)
                        mSearchTask.cancel(false);
                    mSearchTask = new SearchTask().executeOnExecutor(mSearchExecutor, "");
                } else {
                    // The clear button shows only while there is text.
                    mClearButton.setVisibility(View.VISIBLE);

                    if (mSearchTask != null) {
                        mSearchTask.cancel(false);
                        mSearchTask = null;
                    }

                    mSearchTask = new SearchTask().executeOnExecutor(mSearchExecutor, s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View vBack = findViewById(R.id.slib_sra_sib_back);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SSearchActivityBase.this.finish();
            }
        });

        mClearButton = findViewById(R.id.slib_sra_sib_clear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSteText.open(SSearchActivityBase.this);
                // Setting empty text fires onTextChanged, which hides this button and queues an
                // empty search.
                mSteText.setText("");
            }
        });
        mClearButton.setVisibility(View.INVISIBLE);

        mSlvResult = findViewById(R.id.slib_sra_slv_result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume, so inputMaxLength or a hint changed after onCreate takes
        // effect here.
        mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputMaxLength)});
        mSteText.setHint(mHintText);

        mSteText.open(this);

        mSlvResult.init(getItemList(), getLayoutResMap());
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);

    }

    @Override
    public void onDestroy() {
        if (mSearchTask != null) {
            // Only an unfinished task needs cancelling; shutdown then lets queued searches run but
            // accepts no new ones.
            if (mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
                mSearchTask.cancel(false);
            }
        }
        mSearchExecutor.shutdown();

        super.onDestroy();
    }

    /**
     * Reports the latest task's cancel flag, and true when no task has been started.
     */
    protected boolean isCancelled() {
        if (mSearchTask != null) {
            return mSearchTask.isCancelled();
        } else {
            return true;
        }
    }

    /**
     * Stored so that onResume can reapply it; mSteText is set in onCreate, so this must be called
     * only after onCreate has run.
     */
    protected void setHint(String hint) {
        mHintText = hint;

        mSteText.setHint(hint);
    }

    protected abstract void search(String text);

    protected abstract List<SListViewItem> getItemList();

    protected abstract SparseIntArray getLayoutResMap();

    private static void log(String s) {
    }
}
