/*
 * Shows a line of text for a while: show resets any tip in progress, picks the colour, fades the
 * view in and posts mHideRunnable, which fades it out and makes it INVISIBLE. Because show starts
 * with release, a second show restarts the timer instead of letting the first tip's hide cut the
 * new one short.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A tip line: show() fades it in and hides it again after the given time.
 */
public class STipTextView extends AppCompatTextView {

    public static final int TYPE_INFO = 0;
    public static final int TYPE_ERROR = 1;

    private static final int FADE_DURATION = 200;
    private static final int COLOR_ERROR = 0xffe53935;

    /**
     * Read once at construction, before any show recolours the text, so an info tip that follows
     * an error tip gets its colour back.
     */
    private final int mInfoColor;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE, not GONE, so the tip keeps its room in the layout.
            animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(INVISIBLE);
                }
            }).start();
        }
    };

    public STipTextView(Context context) {
        this(context, null);
    }

    public STipTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInfoColor = getCurrentTextColor();
    }

    /**
     * type TYPE_ERROR shows the text in red; durationMs is how long it stays.
     */
    public void show(int type, int durationMs) {
        release();
        setTextColor(type == TYPE_ERROR ? COLOR_ERROR : mInfoColor);
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(FADE_DURATION).start();
        // The delay counts from the start of the fade-in: 2000 gives 200 ms of fade-in, 1800 fully
        // shown, then a 200 ms fade-out.
        postDelayed(mHideRunnable, durationMs);
    }

    /**
     * Cancels the pending hide and the running fade, and hides a shown tip.
     */
    public void release() {
        removeCallbacks(mHideRunnable);
        // A cancelled fade-out skips its withEndAction, so the next line sets INVISIBLE itself.
        animate().cancel();
        if (getVisibility() == VISIBLE) setVisibility(INVISIBLE);
    }
}
