/*
 * Collects one line of text in a full-screen editor and hands it back to the caller through the
 * activity result. A caller starts it through one of the two static launchers, which pack the
 * title, starting content, hint and length limit into extras; onCreate wires the views and then
 * parseIntentExtra applies those extras. A text watcher keeps the "(n/max)" counter in step with
 * every edit. The Done button returns result code 1 with the text under EXTRA_TEXT_INPUT_RESULT;
 * any other exit leaves result code 2.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextEditor;

public class STextInputActivity extends SActivityBase {
    static final boolean DEBUG = false;

    private static final String TAG = "STextInputActivity";

    /**
     * Key under which the Done button puts the entered text in the result Intent.
     */
    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LENGTH = "EXTRA_MAX_LENGTH";

    private TextView mTvTitle;
    private STextEditor mSteText;
    private TextView mTvCount;
    private int mMaxLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already has this layout id while it runs its
        // own setup.
        passwordProtectLayResId = R.id.slib_tia_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_text_input);

        mTvTitle = findViewById(R.id.slib_tia_tv_title);

        mSteText = findViewById(R.id.slib_tia_ste_text_input);
        // Every change to the text, including those made by setText below, runs updateCount.
        mSteText.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateCount();
            }

            @Override public void afterTextChanged(Editable editable) {
            }
        });
        mTvCount = findViewById(R.id.slib_tia_tv_count);

        findViewById(R.id.slib_tia_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Result code 2 goes back with no data when the user leaves without confirming.
                setResult(2);
                finish();
            }
        });

        findViewById(R.id.slib_tia_sib_done).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                // The editor's current text is returned as is; any limit was already applied while
                // it was typed or set.
                intent.putExtra(EXTRA_TEXT_INPUT_RESULT, mSteText.getText().toString());
                setResult(1, intent);
                finish();
            }
        });

        // Set as the default here, so that leaving by the system back key or any path other than
        // Done still reports code 2; only the Done handler replaces it with code 1.
        setResult(2);

        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one.
        mSteText.open(this);
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras the views keep their layout defaults and mMaxLength stays 0, so no
        // counter is shown.
        if (bundle == null)
            return;

        String title = bundle.getString(EXTRA_TITLE, "");
        String content = bundle.getString(EXTRA_CONTENT, "");
        String hint = bundle.getString(EXTRA_HINT, "");
        // A limit of 0 or less turns the counter off in updateCount, and the length filter too.
        mMaxLength = bundle.getInt(EXTRA_MAX_LENGTH, 0);

        // The filter is installed before setText, so the starting content is held to the limit as
        // well as typed input.
        if (mMaxLength > 0)
            mSteText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});
        mTvTitle.setText(title);
        mSteText.setText(content);
        mSteText.setHint(hint);
        // Called directly so the counter shows even when setting the content changes nothing, for
        // example empty content.
        updateCount();
    }

    private void updateCount() {
        if(mMaxLength <= 0)
            return;

        String text = mSteText.getText().toString();
        // If the text is longer than the limit it is cut and set again; that setText fires
        // onTextChanged once more, which finds the length equal to the limit and only refreshes
        // the label. With a limit of 10 and 12 characters, the text becomes its first 10 and the
        // label reads "(10/10)".
        if(text.length() > mMaxLength) {
            text = text.substring(0, mMaxLength);
            mSteText.setText(text);
        }

        String note = "(" + text.length() + "/" + mMaxLength + ")";
        mTvCount.setText(note);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the fade pair when this activity leaves the foreground.
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
    }

    public static void startActivityForResult(SActivityBase activity,
                                              int requestCode,
                                              String title,
                                              String content,
                                              String hint,
                                              int maxLength) {
        if(activity == null)
            return;

        // Only request codes from 10020 to 10029 start the activity; any other code, like a null
        // activity, returns without doing anything.
        if(requestCode < 10020 || requestCode > 10029)
            return;

        Intent intent = new Intent(activity, STextInputActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
        activity.startActivityForResult(intent, requestCode);

        activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    /**
     * Same extras as startActivityForResult, but the Intent is built from the dialog's context and
     * started through the dialog, and no fade transition is applied.
     */
    public static void startActivityFromDialog(SDialogBase dialog,
                                               int requestCode,
                                               String title,
                                               String content,
                                               String hint,
                                               int maxLength) {
        if(dialog == null)
            return;

        if (requestCode < 10020 || requestCode > 10029)
            return;

        Intent intent = new Intent(dialog.getContext(), STextInputActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
        dialog.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("ConstantConditions")
    private static void log(String str) {
        // DEBUG is a compile-time false, so logging is off unless that constant is changed.
        if(!DEBUG)
            return;

        Log.i(TAG, str);
    }
}
