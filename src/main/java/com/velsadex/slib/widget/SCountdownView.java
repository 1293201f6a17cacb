/*
 * Draws a circular countdown ring: a thin background circle, a foreground arc spanning from the
 * minimum to the current value, and a thick round dot marking the value. Geometry and paint colors
 * are applied by setupViews only once the view has a width. Until then mLayoutPending blocks
 * drawing, the setters just store their inputs, and a layout listener runs setupViews on the first
 * layout with a nonzero width. After that, geometry is recomputed only when setColors,
 * setupMargins or update is called.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class SCountdownView extends View {
    static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static final String TAG = "SCountdownView";

    private static final int BG_LINE_STROKE_WIDTH_DP = 3;
    private static final int FG_LINE_STROKE_WIDTH_DP = 5;
    private static final int PAD_STROKE_WIDTH_DP = 10;
    private static final float START_ANGLE = -90f;
    private static final float TOTAL_ANGLE = 360f;
    private static final float DEF_MIN_VALUE = 0;
    private static final float DEF_MAX_VALUE = 100;

    private Paint mPaintBg;
    private Paint mPaintFg;
    private Paint mPaintPad;
    private int mBgColor = 0xffb7a79f;
    private int mFgColor = 0xffff5555;
    private RectF mViewRect = new RectF();
    private OnClickListener mOnClickListener;
    private float mMarginW = 30f;
    private float mMarginTop = 30f;
    private float mValue = 30f;
    private float mValueMin = DEF_MIN_VALUE;
    private float mValueMax = DEF_MAX_VALUE;
    private float mRadius;

    private boolean mLayoutPending;

    public SCountdownView(Context context) {
        this(context, null, 0);
    }

    public SCountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCountdownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setStrokeWidth(SScreen.dp2Px(BG_LINE_STROKE_WIDTH_DP));

        mPaintFg = new Paint();
        mPaintFg.setAntiAlias(true);
        mPaintFg.setStyle(Paint.Style.STROKE);
        mPaintFg.setStrokeJoin(Paint.Join.ROUND);
        mPaintFg.setStrokeCap(Paint.Cap.ROUND);
        mPaintFg.setStrokeWidth(SScreen.dp2Px(FG_LINE_STROKE_WIDTH_DP));

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_STROKE_WIDTH_DP));

        // Before the first layout the width is 0, so this branch leaves the setup to the layout
        // listener below.
        if (this.getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        }
        else {
            mLayoutPending = true;
        }
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener acts only while layout is pending, so later size changes do not
                // recompute the ring on their own.
                if (mLayoutPending) {
                    if (getWidth() > 0) {
                        mLayoutPending = false;
                        setupViews();
                        invalidate();
                    }
                }
            }
        });
    }

    private void setupViews() {
        mPaintBg.setColor(mBgColor);
        mPaintFg.setColor(mFgColor);
        mPaintPad.setColor(mFgColor);

        initViewRect();
    }

    private void initViewRect() {
        final int width = getWidth();
        final int height = getHeight();
        float marginW, top;
        //noinspection ConstantConditions
        if (mMarginW > 0 && mMarginW < .5f) {
            marginW = width * mMarginW;
        }
        else {
            marginW = SScreen.dpToPx(mMarginW);
        }
        //noinspection ConstantConditions
        if (mMarginTop > 0 && mMarginTop < 1f) {
            top = height * mMarginTop;
        }
        else {
            top = SScreen.dpToPx(mMarginTop);
        }
        // The circle's diameter comes from the width alone, so the height only moves the circle
        // down.
        final float size = width - marginW * 2f;

        mRadius = size / 2f;
        mViewRect = new RectF(marginW, top, marginW + size, top + size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending) return;

        canvas.drawColor(0xffffffff);
        drawBgCircle(canvas);
        // When max is not above min there is no value range, so only the background circle is
        // shown.
        if (mValueMax > mValueMin) {
            drawFgArc(canvas);
            drawPad(canvas);
        }
    }

    private void drawBgCircle(Canvas canvas) {
        canvas.drawOval(mViewRect, mPaintBg);
    }

    private void drawFgArc(Canvas canvas) {
        drawValueArc(canvas, mValueMin, mValue, mPaintFg);
    }

    private void drawPad(Canvas canvas) {
        // Start and end are both the value, so getArcSweep returns its 0.1-degree sweep, and the
        // round caps of the 10dp pad stroke turn that into a dot.
        drawValueArc(canvas, mValue, mValue, mPaintPad);
    }

    private void drawValueArc(Canvas canvas, float startValue, float endValue, Paint paint) {
        final float startAngle = getArcStart(startValue, endValue);
        final float sweepAngle = getArcSweep(startValue, endValue);

        // The sweep is negated, so every arc runs counterclockwise from its start angle.
        canvas.drawArc(mViewRect, startAngle, -sweepAngle, false, paint);
    }

    private float getArcStart(float startValue, float endValue) {
        final float range = mValueMax - mValueMin;
        float scale = 0f;
        if (range > 0) {
            scale = TOTAL_ANGLE / range;
        }
        // Values map to degrees measured from the top (-90) going counterclockwise. With a range
        // of 0..100 the scale is 3.6, so a start value of 25 gives -90 - 90 = -180.
        return START_ANGLE - (startValue - mValueMin) * scale;
    }

    private float getArcSweep(float startValue, float endValue) {
        final float range = mValueMax - mValueMin;
        float scale = 0f;
        if (range > 0) {
            scale = TOTAL_ANGLE / range;
        }
        float sweep = 0f;
        // A zero scale (empty range) or an end past the max draws the full 360 degrees, and an end
        // at or before the start gives a minimal 0.1-degree sweep instead of none. For example,
        // range 0..100 with start 0 and end 30 gives 108 degrees.
        if (scale == 0f || endValue > mValueMax) {
            sweep = TOTAL_ANGLE;
        }
        else if (endValue <= startValue) {
            sweep = 0.1f;
        }
        else {
            sweep = (endValue - startValue) * scale;
        }
        return sweep;
    }

    /**
     * A non-null l makes the view clickable through a base listener that hands each tap on to l,
     * kept in mOnClickListener. Null clears the base listener.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        mOnClickListener = l;
        if (l == null) {
            super.setOnClickListener(null);
        }
        else {
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onClick(v);
                }
            });
        }
    }

    public void setColors(int bgColor, int fgColor) {
        mBgColor = bgColor;
        mFgColor = fgColor;
        // Unlike update, this does not call invalidate, so the new colors show on the next redraw.
        if (!mLayoutPending) {
            setupViews();
        }
    }

    public void setupMargins(float marginW, float marginTop) {
        mMarginW = marginW;
        mMarginTop = marginTop;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    /**
     * Takes ints but stores them as floats. While layout is pending, the values are only kept, and
     * the layout listener's setupViews applies them later.
     */
    public void update(int value, int valueMin, int valueMax) {
        mValue = value;
        mValueMin = valueMin;
        mValueMax = valueMax;
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
