/*
 * Draws a horizontal strip of cells, one for each integer from a minimum to a maximum, with a set
 * number of cells fitting across the view. The user can drag or fling the strip, and can tap a
 * cell to select its value. Touch events move mOffset, the strip's horizontal shift, which onDraw
 * applies as a canvas translation. On release, a ValueAnimator either brings the offset back
 * inside its range or carries the fling on. setupViews computes the cell sizes and scroll range
 * once the view has a size, and again when the size, value range or cell count changes.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.utils.SScreen;

public class SNumSlider extends View {
    private static final String TAG = "SNumSlider";
    private static final boolean DEBUG = true;

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * If the finger moves farther than this from the down point, the touch becomes a drag, so
     * lifting the finger does not select a value.
     */
    private static final float CLICK_MOV_TOLERANCE = SScreen.dpToPx(4.0f);

    private static final int CELL_NUM_DEFAULT = 5;
    private static final int CELL_NUM_MAX = 9;

    /**
     * The finger x and the strip offset, captured on ACTION_DOWN; each move sets the offset from
     * these values rather than adding up per-event steps.
     */
    private float mX0, mOffset0; //data used while sliding
    /**
     * Zero puts the first cell at the left edge. At rest the offset lies in [-mMaxSpan, 0]; it
     * leaves that range only while dragging past an edge or easing back.
     */
    private float mOffset; //the offset of the scrolling view

    /*Callbacks for the item text and the selection*/
    public abstract class EventHandler {
        /**
         * Called with the new value after a tap selects it; setValue does not call it.
         */
        public abstract void onSelected(int value);
        /**
         * Returns the text drawn for each value; with no handler set, onDraw draws the plain
         * decimal number.
         */
        public String onItemDisplay(int value) {
            return "" + value;
        }
    }
    private EventHandler mEventHandler;

    /**
     * The selected value, drawn with the selected paint; setValue keeps it within [mMinValue,
     * mMaxValue].
     */
    private int mCurValue = CELL_NUM_DEFAULT;
    private int mMinValue = 1;
    private int mMaxValue = 9;

    /**
     * A value of zero or less draws a square background, whatever mRoundTop and mRoundBottom hold.
     */
    private int mRoundRadiusDp = 0;

    //cell num to display in the slider
    private int mCellNum = CELL_NUM_DEFAULT;

    private int mBgColor = 0xff222222;

    /**
     * When set, onDraw draws a one-pixel strip along that edge with mPaintShadow so that its
     * shadow layer shows.
     */
    private boolean mShadowTop;
    private boolean mShadowBottom;

    private boolean mRoundTop;
    private boolean mRoundBottom;

    private int mFontColor = 0x7fffffff;
    private int mFontSizeDp = 16;

    private int mFontColorSel = 0xffffffff;
    private int mFontSizeDpSel = 24;

    /**
     * Colors and sizes are copied into these paints only by initPaints, so each setter that
     * changes them calls it again.
     */
    private Paint mPaintBg;
    private Paint mPaintFont;
    private Paint mPaintFontSel;
    private Paint mPaintShadow;

    /**
     * Width is the view width divided by mCellNum, and height is the full view height. Both stay 0
     * until setupViews runs with a size, and onDraw draws no text while either is 0.
     */
    private float mCellWidth, mCellHeight; //the size of a cell (used in drawing)
    /**
     * How far the strip can scroll left: total strip width minus view width, floored at 0. For
     * example, 9 values, mCellNum 5 and a width of 500 px give 100 px cells and a span of 900 -
     * 500 = 400, so the offset rests in [-400, 0].
     */
    private float mMaxSpan;

    //velocity of the sliding
    private VelocityTracker mVt;
    /**
     * Holds the latest settle animation; ACTION_DOWN ends it while mAnimating is set, so the
     * finger takes over from where the animation lands.
     */
    private ValueAnimator mValueAnimator;
    private boolean mAnimating;

    //set up the cells once the view has a size
    private boolean mLayoutPending;

    //this is used to indicate if any sliding happened
    private boolean mMoved;

    private RectF mRectF = new RectF();

    public SNumSlider(Context context) {
        this(context, null);
    }
    public SNumSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public SNumSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SNumSlider(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Constructors normally run before layout, so this size check usually leaves setupViews to the
     * layout listener below.
     */
    private void init() {
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // One tracker serves the whole life of the view, and release recycles it.
        mVt = VelocityTracker.obtain();
        mAnimating = false;
        mOffset = 0;

        initPaints();

        //use software layer to support shading
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Runs setupViews when the view first reaches a nonzero size and again whenever that size
        // changes.
        SNumSlider.this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Geometry depends only on width and height, so once the first setup is done,
                // layouts that move the view without resizing it are skipped.
                if (mLayoutPending || right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    if (getWidth() > 0 && getHeight() > 0) {
                        mLayoutPending = false;
                        setupViews();
                        invalidate();
                    }
                }
            }
        });
    }

    private void initPaints() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setColor(mBgColor);

        mPaintShadow = new Paint();
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setStyle(Paint.Style.FILL);
        mPaintShadow.setStrokeJoin(Paint.Join.ROUND);
        mPaintShadow.setStrokeCap(Paint.Cap.ROUND);
        // Blur radius and downward shift are converted from dp; the shadow appears under the
        // one-pixel edge strips drawn in onDraw.
        mPaintShadow.setShadowLayer(SScreen.dpToPx(7), 0, SScreen.dpToPx(5), 0x26000000);
        mPaintShadow.setColor(mBgColor);

        mPaintFont = new Paint();
        mPaintFont.setAntiAlias(true);
        mPaintFont.setStyle(Paint.Style.FILL);
        mPaintFont.setTextAlign(Paint.Align.CENTER);
        mPaintFont.setTextSize(SScreen.dpToPx(mFontSizeDp));
        mPaintFont.setColor(mFontColor);
        mPaintFont.setTypeface(Typeface.SANS_SERIF);

        mPaintFontSel = new Paint();
        mPaintFontSel.setAntiAlias(true);
        mPaintFontSel.setStyle(Paint.Style.FILL);
        mPaintFontSel.setTextAlign(Paint.Align.CENTER);
        mPaintFontSel.setTextSize(SScreen.dpToPx(mFontSizeDpSel));
        mPaintFontSel.setColor(mFontColorSel);
        mPaintFontSel.setTypeface(Typeface.SANS_SERIF);

        invalidate();
    }

    /**
     * Run with a zero size, it leaves both cell sizes and mMaxSpan at 0, which onDraw treats as
     * nothing to draw. mLayoutPending stays set until a size exists, so the layout listener
     * recomputes then.
     */
    private void setupViews() {
        mCellWidth = (float)getWidth() / (float)mCellNum;
        mCellHeight = getHeight();

        mMaxSpan = ((mMaxValue - mMinValue + 1) * mCellWidth) - getWidth();
        if (mMaxSpan < 0) {
            mMaxSpan = 0;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        int r;

        // drawRoundRect rounds all four corners. The rectangles drawn below, each as tall as the
        // radius, square the corners of whichever edge is not meant to be round.
        if (mRoundRadiusDp > 0 && (mRoundTop || mRoundBottom)) { //draw a round background
            r = SScreen.dp2Px(mRoundRadiusDp);

            mRectF.set(0, 0, w, h);
            canvas.drawRoundRect(mRectF, r, r, mPaintBg);

            if (!mRoundTop) {
                canvas.drawRect(0, 0, w, r, mPaintBg);
            }
            if (!mRoundBottom) {
                canvas.drawRect(0, h - r, w, h, mPaintBg);
            }
        } else {
            r = 0;
            canvas.drawPaint(mPaintBg);
        }

        // The edge strips are inset by the radius so they do not stick out past rounded corners.
        if (mShadowTop) {
            canvas.drawRect(r, 0, w - r, 1, mPaintShadow);
        }
        if (mShadowBottom) {
            canvas.drawRect(r, h - 1, w - r, h, mPaintShadow);
        }

        if (mCellWidth > 0 && mCellHeight > 0) {
            // Shifts the whole strip by the scroll offset, so the text loop can place cells at
            // fixed strip coordinates.
            canvas.translate(mOffset, 0);

            // Puts the baseline half the unselected font size below the cell's middle, which
            // roughly centres text of that size vertically; the larger selected text uses the same
            // baseline.
            final float baseLine = (mCellHeight * 0.5f) + (SScreen.dpToPx(mFontSizeDp) * 0.5f);
            float x;
            int value, index;

            for (value=mMinValue; value<=mMaxValue; value++) {
                String textItem;
                index = value - mMinValue;

                // The cell centre in strip coordinates: with 100 px cells, index 2 is centred at
                // 250 before the offset is applied.
                x = mCellWidth * (index + 0.5f);
                if (mEventHandler != null) {
                    textItem = mEventHandler.onItemDisplay(value);
                } else {
                    textItem = Integer.toString(value);
                }

                if (value == mCurValue) {
                    canvas.drawText(textItem, x, baseLine, mPaintFontSel);
                } else {
                    canvas.drawText(textItem, x, baseLine, mPaintFont);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        int index;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMoved = false;

                // Ending the animator jumps mOffset to the animation's target, and that position
                // becomes the start of the new drag.
                if (mAnimating) {
                    mValueAnimator.end();
                }

                mX0 = x;
                mOffset0 = mOffset;
                // Clearing drops the previous gesture's movements, so the release velocity comes
                // only from this drag.
                mVt.clear();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A disabled slider still scrolls but does not change the value, and a cancelled
                // gesture only settles the strip.
                if (isEnabled()) {
                    // Only a touch that never passed CLICK_MOV_TOLERANCE counts as a tap, and a
                    // cancel never selects.
                    if (!mMoved && ev.getAction() == MotionEvent.ACTION_UP) {
                        // Converts the view x into strip coordinates. For example, with 100 px
                        // cells and an offset of -150, a tap at x = 120 lands at 270, which is
                        // index 2, selecting mMinValue + 2. A negative result, from tapping left
                        // of a strip pulled past its start, is treated as the first cell.
                        x = x - mOffset;
                        if (x < 0) {
                            x = 0;
                        }
                        if (mCellWidth > 0) {
                            index = (int) (x / mCellWidth);
                        } else {
                            index = 0;
                        }
                        // an empty cell past the last value selects the last value
                        if (index > mMaxValue - mMinValue) {
                            index = mMaxValue - mMinValue;
                        }
                        mCurValue = mMinValue + index;
                        invalidate();

                        if (mEventHandler != null) {
                            mEventHandler.onSelected(mCurValue);
                        }
                    }
                }

                //adjust to the neat position
                if (mOffset > 0) {
                    // Past either end, the strip eases back to the nearest limit over 300 ms.
                    startOffsetAnimator(0, new DecelerateInterpolator(1.0f), 300);
                } else if (mOffset < -mMaxSpan){
                    startOffsetAnimator(-mMaxSpan, new DecelerateInterpolator(1.0f), 300);
                } else {
                    int duration;

                    // Velocity is in pixels per 100 ms, and only ACTION_MOVE events were added to
                    // the tracker.
                    mVt.computeCurrentVelocity(100);
                    // Duration is the speed rounded down to a multiple of 100 ms, and the strip
                    // travels duration × velocity / 500 pixels. For example, a velocity of 250
                    // gives 200 ms and 100 px. A speed below 100 gives 0, so no animation starts
                    // and the strip stays where it was released.
                    duration = (int)(Math.abs(mVt.getXVelocity()) / 100) * 100;
                    float targetOffset = mOffset + (((float)duration) * mVt.getXVelocity() / 500);
                    if (targetOffset > 0) { //slide to the start
                        targetOffset = 0;
                        // Shortens the run so the strip stops at the limit: from offset -50 at
                        // velocity 250, the target of +50 becomes 0 and the duration becomes 500 ×
                        // 50 / 250 = 100 ms.
                        duration = (int)(500 * (-mOffset) / mVt.getXVelocity());
                    } else if (targetOffset < -mMaxSpan) {
                        targetOffset = -mMaxSpan;
                        duration = (int)(500 * (-mOffset - mMaxSpan) / mVt.getXVelocity());
                    }
                    if (duration > 0) {
                        startOffsetAnimator(targetOffset, new DecelerateInterpolator(1.0f), duration);
                    }
                }
                mMoved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Measured from the ACTION_DOWN point, not from the previous move.
                float xDif = x - mX0;

                if (xDif > CLICK_MOV_TOLERANCE || xDif < -CLICK_MOV_TOLERANCE) {
                    mMoved = true;
                }

                // Past an edge and pulling further out, the strip follows half the distance the
                // finger has taken it past that edge.
                if (mOffset > 0 && xDif > 0) { //restrict the offset to the left side by half effect
                    // For example, with mOffset0 = 0 and xDif = 60 the strip shows at 30. If
                    // halving would bring it back to 0 or below, the plain offset is used instead.
                    float offset = (mOffset0 + xDif) / 2;
                    if (offset > 0) {
                        mOffset = offset;
                    } else {
                        mOffset = mOffset0 + xDif;
                    }
                } else if (mOffset < -mMaxSpan && xDif < 0) { //restrict to the right side
                    // The mirror case: from mOffset0 = -400 with a span of 400 and xDif = -60,
                    // (-400 - 60 - 400) / 2 = -430, which is 30 px past the edge instead of 60.
                    float offset = (mOffset0 + xDif - mMaxSpan) / 2;
                    if (offset < -mMaxSpan) {
                        mOffset = offset;
                    } else {
                        mOffset = mOffset0 + xDif;
                    }
                } else { //straightly scroll
                    mOffset = mOffset0 + xDif;
                }

                invalidate();
                mVt.addMovement(ev);
                break;
        }

        return true;
    }

    /**
     * Animates mOffset from its current value to val and redraws on each frame; mAnimating stays
     * true from the start until the animation ends or is cancelled.
     */
    private void startOffsetAnimator(float val, TimeInterpolator ti, int duration) {
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mOffset, val);
        mValueAnimator.setInterpolator(ti);
        mValueAnimator.setDuration(duration);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (float) animation.getAnimatedValue();

                invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimating = false;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mValueAnimator.start();
    }

    /**
     * Stops any settle animation and recycles the velocity tracker.
     */
    public void release() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        if (mVt != null) {
            mVt.recycle();
        }
    }

    //Set the background, the cell number to display and the round corners
    public void setBg(int bgColor, int cellNum,
                      int roundRadiusDp, boolean roundTop, boolean roundBottom) {
        // A cell count outside 1..CELL_NUM_MAX falls back to CELL_NUM_DEFAULT.
        if (cellNum <= 0 || cellNum > CELL_NUM_MAX) {
            cellNum = CELL_NUM_DEFAULT;
        }
        this.mCellNum = cellNum;

        this.mBgColor = bgColor;
        this.mRoundRadiusDp = roundRadiusDp;
        this.mRoundTop = roundTop;
        this.mRoundBottom = roundBottom;

        // setupViews applies the new cell count to the geometry, and initPaints copies the new
        // color into the background and shadow paints and triggers the redraw.
        setupViews();
        initPaints();
    }

    public void setShadow(boolean sTop, boolean sBottom) {
        this.mShadowTop = sTop;
        this.mShadowBottom = sBottom;

        invalidate();
    }

    /**
     * Sizes are in dp and are converted when initPaints rebuilds the paints.
     */
    public void setFont(int sizeDp, int szDpSelected, int color, int colorSelected) {
        this.mFontSizeDp = sizeDp;
        this.mFontColor = color;
        this.mFontSizeDpSel = szDpSelected;
        this.mFontColorSel = colorSelected;

        initPaints();
    }

    public int getValue() {
        return mCurValue;
    }

    /**
     * Reversed bounds are swapped and the current value is clamped: setValue(12, 10, 3) gives a
     * range of 3 to 10 with 10 selected. The selection callback is not called.
     */
    public void setValue(int curValue, int minValue, int maxValue) {
        if (minValue > maxValue) {
            int t = maxValue;
            maxValue = minValue;
            minValue = t;
        }
        if (curValue < minValue) {
            curValue = minValue;
        } else if (curValue > maxValue) {
            curValue = maxValue;
        }

        mCurValue = curValue;
        mMinValue = minValue;
        mMaxValue = maxValue;
        setupViews();
        invalidate();
    }

    /**
     * With a null handler, onDraw draws plain numbers and taps select without a callback.
     */
    public void setEventHandler(EventHandler handler) {
        this.mEventHandler = handler;
    }
}
