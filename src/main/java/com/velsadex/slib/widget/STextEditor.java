/*
 * Adds open to AppCompatEditText: it takes focus and puts the caret at the end, then, given an
 * Activity, asks both the window and the input method for the soft keyboard.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * EditText of the slib screens (ids prefixed ste_). open focuses it and brings up the soft
 * keyboard.
 */
public class STextEditor extends AppCompatEditText {
    public STextEditor(Context context) {
        super(context);
    }

    public STextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Focuses the editor with the cursor after the text and shows the soft keyboard for a's
     * window.
     */
    public void open(Activity a) {
        requestFocus();
        // length() is the text length, so "abc" puts the caret at 3, after the last character.
        setSelection(length());

        // Without an Activity, focus and caret still move; only the keyboard is skipped.
        if (a == null)
            return;
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input method service skips the request. SHOW_IMPLICIT marks the request as not
        // made directly by the user.
        if (imm != null)
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }
}
