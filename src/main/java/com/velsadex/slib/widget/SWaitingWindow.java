/*
 * Holds at most one inflated waiting layout. open inflates it and adds it to the owner at full
 * size, or reuses the one already there, then sets the message and raises it. close removes it and
 * drops the reference, so the next open inflates it afresh.
 */
package com.velsadex.slib.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Busy overlay: a spinner with an optional message, added over the owner view, which it keeps
 * from being touched until close(). Type 1 is the only style: a dimmed full cover.
 */
public class SWaitingWindow {

    private ViewGroup mOwner;
    private View mLayWindow;

    public SWaitingWindow(ViewGroup owner, int type) {
        mOwner = owner;
    }

    /**
     * An empty msg shows the spinner alone. Opening an open window only updates the message.
     */
    public void open(SActivityBase host, String msg) {
        // Without an owner, open does nothing.
        if (mOwner == null) return;

        if (mLayWindow == null) {
            // Inflated with no root; the MATCH_PARENT params come from addView.
            mLayWindow = View.inflate(host, R.layout.slib_lay_waiting_window, null);
            mOwner.addView(mLayWindow, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        TextView tv = mLayWindow.findViewById(R.id.slib_wtw_tv_msg);
        tv.setText(msg);
        tv.setVisibility(msg == null || msg.isEmpty() ? View.GONE : View.VISIBLE);
        // Views added to the owner after the overlay would otherwise draw and take touches above
        // it.
        mLayWindow.bringToFront();
    }

    /**
     * Does nothing when the window is not open.
     */
    public void close() {
        if (mLayWindow == null) return;
        mOwner.removeView(mLayWindow);
        // Clearing the reference makes a second close return early and lets the next open add a
        // new layout.
        mLayWindow = null;
    }
}
