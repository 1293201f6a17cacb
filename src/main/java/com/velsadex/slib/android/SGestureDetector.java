/*
 * Turns a stream of MotionEvents into gesture callbacks, keeping per-gesture state in fields
 * between calls. ACTION_DOWN resets that state, so a view must pass every event of a gesture in
 * order. Taps go through tap, which holds a click on the main-looper handler until the double-tap
 * timeout passes. One-finger moves go through trackMove, and a second finger switches to pinch
 * mode through startPinch and distance.
 */
package com.velsadex.slib.android;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects click, double click, pinch and swipe from the touch events of a view.
 *
 * onTouchEvent returns true for the events it claims: every event of a pinch (until the last
 * finger is up) and the up event that ends a click, double click or swipe. One-finger down and
 * move events are left to the view, e.g. for dragging.
 */
public class SGestureDetector {

    public enum SwipeDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    public interface OnBasicGestureListener {
        void onClicked(float x, float y);

        void onDoubleClicked(float x, float y);

        /**
         * scaleFactor is the finger distance over the distance at the start of the pinch. The start
         * itself is reported with a factor of exactly 1.0, and only then.
         */
        void onPinched(float scaleFactor, float x1, float y1, float x2, float y2);

        /**
         * first is the direction the finger first moved in, last the one it moved in at the end.
         */
        void onSwipe(SwipeDirection first, SwipeDirection last);
    }

    /**
     * Read once at class load; e.g. a density of 2.0 makes TOUCH_SLOP 16 px and DOUBLE_TAP_SLOP
     * 200 px.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    // Farther than this, a touch is a move, not a tap.
    private static final float TOUCH_SLOP = 8 * DENSITY;
    // The second tap of a double click must start this close to the first.
    private static final float DOUBLE_TAP_SLOP = 100 * DENSITY;
    /**
     * Serves both as the longest gap between two tap ups that still makes a double click and as
     * the delay before a lone click is reported.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnBasicGestureListener mListener;
    private boolean mDoubleClickEnabled = true;

    private float mDownX, mDownY;
    // Where the current swipe direction started.
    private float mAnchorX, mAnchorY;
    private boolean mMoved;
    private SwipeDirection mFirstDirection, mLastDirection;

    private boolean mPinching;
    // True from the start of a pinch until every finger is up.
    private boolean mPinchClaimed;
    /**
     * Never below 1, so the pinch factor cannot divide by zero when two fingers touch at one
     * point.
     */
    private float mPinchStartDistance;

    // A click waiting to see whether a second tap makes it a double click.
    private Runnable mPendingClick;
    private long mLastTapUpTime;
    private float mLastTapX, mLastTapY;

    public SGestureDetector() {
    }

    public void setOnBasicGestureListener(OnBasicGestureListener listener) {
        mListener = listener;
    }

    public void setDoubleClickEnabled(boolean enabled) {
        mDoubleClickEnabled = enabled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mAnchorX = event.getX();
                mDownY = mAnchorY = event.getY();
                mMoved = false;
                mFirstDirection = mLastDirection = null;
                mPinching = false;
                mPinchClaimed = false;
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger joining keeps the current
                // pair and start distance.
                if (event.getPointerCount() == 2) startPinch(event, -1);
                return mPinchClaimed;

            case MotionEvent.ACTION_MOVE:
                if (mPinching) {
                    // E.g. a pinch started 100 px apart and now 150 px apart gives 1.5.
                    float factor = distance(event, -1) / mPinchStartDistance;
                    // Exactly 1.0 means a new start, so it is not reported during a pinch.
                    if (factor != 1.0f && mListener != null) {
                        mListener.onPinched(factor, event.getX(0), event.getY(0),
                                event.getX(1), event.getY(1));
                    }
                    return true;
                }
                // After a pinch has dropped to one finger, that finger's moves are swallowed and
                // never become a swipe.
                if (mPinchClaimed) return true;
                trackMove(event.getX(), event.getY());
                return false;

            case MotionEvent.ACTION_POINTER_UP:
                if (mPinching) {
                    // The count still includes the finger being lifted, so more than two means at
                    // least two remain; the lifted index is skipped.
                    if (event.getPointerCount() > 2) {
                        // Go on with the remaining two fingers as a new pinch.
                        startPinch(event, event.getActionIndex());
                    } else {
                        // mPinchClaimed stays true, so the last finger's events are still claimed
                        // until its up.
                        mPinching = false;
                    }
                }
                return mPinchClaimed;

            case MotionEvent.ACTION_UP:
                if (mPinchClaimed) {
                    mPinchClaimed = false;
                    mPinching = false;
                    return true;
                }
                // The up position counts as a last move, so a short final stretch can still add a
                // direction.
                trackMove(event.getX(), event.getY());
                if (mMoved) {
                    if (mListener != null) mListener.onSwipe(mFirstDirection, mLastDirection);
                } else {
                    // Uses the up event's time, so the double-click gap is measured between the
                    // two ups.
                    tap(mDownX, mDownY, event.getEventTime());
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancel reports nothing, but a click already pending from an earlier tap still
                // fires.
                boolean claimed = mPinchClaimed;
                mPinching = false;
                mPinchClaimed = false;
                return claimed;
        }
        return false;
    }

    private void tap(final float x, final float y, long time) {
        // With double clicks off, a click is reported at once, without the delay.
        if (!mDoubleClickEnabled) {
            if (mListener != null) mListener.onClicked(x, y);
            return;
        }
        // E.g. with a 300 ms timeout and a density of 2.0, a second up 250 ms after the first and
        // 50 px from it is a double click, and the pending click is dropped.
        if (mPendingClick != null && time - mLastTapUpTime <= DOUBLE_TAP_TIMEOUT
                && Math.hypot(x - mLastTapX, y - mLastTapY) <= DOUBLE_TAP_SLOP) {
            mHandler.removeCallbacks(mPendingClick);
            mPendingClick = null;
            if (mListener != null) mListener.onDoubleClicked(x, y);
            return;
        }
        if (mPendingClick != null) {
            // Too late or too far for a double click: the first tap is a click of its own.
            mHandler.removeCallbacks(mPendingClick);
            // Run directly, which also clears mPendingClick, so the old click is reported before
            // this tap's pending click is made.
            mPendingClick.run();
        }
        mLastTapUpTime = time;
        mLastTapX = x;
        mLastTapY = y;
        mPendingClick = new Runnable() {
            @Override
            public void run() {
                mPendingClick = null;
                if (mListener != null) mListener.onClicked(x, y);
            }
        };
        mHandler.postDelayed(mPendingClick, DOUBLE_TAP_TIMEOUT);
    }

    /**
     * Once the finger has left the tap area, each stretch of TOUCH_SLOP gives a direction.
     */
    private void trackMove(float x, float y) {
        // Nothing is tracked until the finger first leaves TOUCH_SLOP of the down point.
        if (!mMoved && Math.hypot(x - mDownX, y - mDownY) <= TOUCH_SLOP) return;
        mMoved = true;
        float dx = x - mAnchorX;
        float dy = y - mAnchorY;
        if (Math.hypot(dx, dy) <= TOUCH_SLOP && mFirstDirection != null) return;
        SwipeDirection direction;
        // Ties go to the horizontal. E.g. from an anchor at (0, 0) with a 16 px slop, (20, -5)
        // gives RIGHT and (-10, 30) gives DOWN.
        if (Math.abs(dx) >= Math.abs(dy)) {
            direction = dx < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT;
        } else {
            direction = dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN;
        }
        if (mFirstDirection == null) mFirstDirection = direction;
        mLastDirection = direction;
        mAnchorX = x;
        mAnchorY = y;
    }

    /**
     * Starts a pinch with the first two fingers other than the one at skipIndex (-1 for none).
     */
    private void startPinch(MotionEvent event, int skipIndex) {
        mPinching = true;
        mPinchClaimed = true;
        mPinchStartDistance = Math.max(distance(event, skipIndex), 1f);
        // Same index mapping as distance: a skip of -1, or of 2 and up, uses 0 and 1; a skip of 0
        // uses 1 and 2; a skip of 1 uses 0 and 2.
        int firstIndex = skipIndex == 0 ? 1 : 0;
        int secondIndex = skipIndex <= 1 && skipIndex >= 0 ? 2 : 1;
        if (mListener != null) {
            mListener.onPinched(1.0f, event.getX(firstIndex), event.getY(firstIndex),
                    event.getX(secondIndex), event.getY(secondIndex));
        }
    }

    private static float distance(MotionEvent event, int skipIndex) {
        int firstIndex = skipIndex == 0 ? 1 : 0;
        int secondIndex = skipIndex <= 1 && skipIndex >= 0 ? 2 : 1;
        return (float) Math.hypot(event.getX(firstIndex) - event.getX(secondIndex), event.getY(firstIndex) - event.getY(secondIndex));
    }
}
