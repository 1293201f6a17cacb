/*
 * Paints a solid background over the whole view with a window cut out of it, shaped as a
 * rectangle, a rounded rectangle or a circle, and reports clicks only when they land inside that
 * window. The window's geometry needs the view's width, so it is computed on the first layout with
 * a non-zero width; until then drawing is skipped and touches are declined. Touches go to an
 * SGestureDetector, whose click callback hit-tests the window before firing the click. setup()
 * replaces the colour, shape and margins and recomputes the window if layout has already happened.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.utils.SScreen;

public class SWindowView extends View {
    static final boolean DEBUG = false;
    private static final String TAG = "SWindowView";
    /**
     * Values for mShape; anything other than these is drawn and hit-tested as a plain rectangle.
     */
    public static final int SHAPE_RECT       = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE     = 2;

    /**
     * True until the first layout with a non-zero width; while set, onDraw draws nothing and
     * onTouchEvent returns false.
     */
    private boolean mLayoutPending;
    private SGestureDetector mGestureDetector;
    private OnClickListener mOnClickListener;
    /**
     * Window bounds in view pixels; stays empty until initViewRect runs.
     */
    private RectF mWindowRect = new RectF();
    /**
     * Half the window width, used as the circle's radius and as the corner radii of the rounded
     * rectangle.
     */
    private float mRadius;
    private Paint mMaskPaint;
    private int mBgColor = Color.WHITE;
    private int mShape = SHAPE_CIRCLE;
    private float mMarginW = 30;
    private float mMarginTop = 30;

    private boolean mAnimPlaying = false;

    public SWindowView(Context context) {
        this(context, null, 0);
    }

    public SWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SWindowView(Context context, AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SWindowView(Context context, AttributeSet attrs,
                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        // DST_OUT keeps the destination only where the source is transparent, so the opaque shape
        // erases the background under it and the paint's own colour never shows.
        mMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mMaskPaint.setColor(Color.WHITE);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // In a constructor the width is normally still zero, so setup is usually left to the
        // layout listener below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onSwipe(SGestureDetector.SwipeDirection startDirection, SGestureDetector.SwipeDirection endDirection) {
                log("onSwipe");
            }

            @Override
            public void onPinched(float shiftX, float shiftY, float x, float y, float ratio) {
                log("onPinched " + shiftX);
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked " + x + ", " + y);
            }

            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                // Taps outside the window are dropped; performClick runs the empty placeholder
                // listener given to super, and the stored listener is then called directly.
                if (insideWindow(x, y)) {
                    performClick();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(SWindowView.this);
                    }
                }
            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the first layout with a width builds the window; later resizes keep the old
                // geometry unless setup() is called.
                if (mLayoutPending && (getWidth() > 0)) {
                    mLayoutPending = false;

                    setupViews();
                    invalidate();
                }
            }
        });
    }

    private void setupViews() {
        initViewRect();
    }

    private void initViewRect() {
        int width = getWidth();
        int height = getHeight();
        float marginW;
        float marginTop;
        // Values below the thresholds are ratios of the view size, others are dp
        if ((mMarginW > 0) && (mMarginW < 0.5f)) {
            marginW = width * mMarginW;
        } else {
            marginW = SScreen.dpToPx(mMarginW);
        }
        if ((mMarginTop > 0) && (mMarginTop < 1.0f)) {
            marginTop = height * mMarginTop;
        } else {
            marginTop = SScreen.dpToPx(mMarginTop);
        }
        // The window is square, its side taken from the width alone, so the view's height does not
        // limit it; with width 1080 and margin 108 the side is 864, the rect spans x 108 to 972
        // and mRadius is 432.
        float w = width - marginW * 2;
        float h = w;
        mRadius = w / 2;
        mWindowRect = new RectF(marginW, marginTop, marginW + w, marginTop + h);
    }

    private boolean insideWindow(float x, float y) {

        switch (mShape) {
            case SHAPE_CIRCLE:
                // Distance from the circle's centre; the strict comparison puts points on the edge
                // outside.
                double d = Math.hypot(x - (mWindowRect.left + mRadius), y - (mWindowRect.top + mRadius));
                return (d < mRadius);
            default:
                break;
        }

        // Rectangles and rounded rectangles share this bounds test, so the cut-off corners of a
        // rounded window still count as inside.
        return (mWindowRect.contains(x, y));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending) {
            return;
        }

        canvas.drawColor(0x00ffffff);
        drawWindow(canvas);
    }

    private void drawWindow(Canvas canvas) {
        // The offscreen layer confines the DST_OUT erase to the background drawn into it; without
        // it the erase would act on whatever the canvas already held.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(mBgColor);

        switch (mShape) {
            case SHAPE_ROUND_RECT:
                canvas.drawRoundRect(mWindowRect, mRadius, mRadius, mMaskPaint);
                break;

            case SHAPE_CIRCLE:
                canvas.drawOval(mWindowRect, mMaskPaint);
                break;

            case SHAPE_RECT:
            default:
                canvas.drawRect(mWindowRect, mMaskPaint);
                break;
        }

        // Composites the layer, background with its hole, back onto the canvas.
        canvas.restoreToCount(sc);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
        // The given listener is kept for the gesture callback, and super only receives an empty
        // placeholder, so View's own click handling never reaches it.
        if (l == null) {
            super.setOnClickListener(null);
        } else {
            // Clicks are dispatched from the gesture detector when inside the window
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining the gesture before layout leaves it to other views; after that every event is
        // consumed, even when disabled.
        if (mLayoutPending) {
            return false;
        }

        if (!isEnabled()) {
            return true;
        }

        if (mAnimPlaying) {
            return true;
        }

        log("onTouchEvent " + event.getX() + ", " + event.getY());

        // The result is only logged; clicks arrive through the detector's callback, not through
        // this return value.
        boolean gestureVal = mGestureDetector.onTouchEvent(event);
        log("mGestureDetector " + gestureVal);

        return true;
    }

    /**
     * Margins follow the ratio-or-dp rule of initViewRect; before layout the values are only
     * stored and used on the first layout, and no redraw is requested here.
     */
    public void setup(int bgColor, int shape, float marginW, float marginTop) {
        mBgColor = bgColor;
        mShape = shape;
        mMarginW = marginW;
        mMarginTop = marginTop;

        if (!mLayoutPending) {
            setupViews();
        }
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
