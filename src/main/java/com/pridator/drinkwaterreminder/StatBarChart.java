/*
 * Draws a bar chart: a base line, a dashed goal line with its value, gradient bars with rounded
 * caps, and a label under each bar. Callers pass labels and a goal through setup and values
 * through update; both copy at most ITEM_MAX entries into fixed arrays and, once the view has a
 * width, recompute the geometry in setupViews and invalidate. Until the first layout with a
 * positive width, mLayoutPending holds off setupViews, and a layout listener runs it then. In
 * onDraw, drawGoalInfo can raise mValueMax so the goal line stays low enough, and drawBarsLabels,
 * which runs after it, scales the bars by that adjusted maximum.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.annotation.AttrRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class StatBarChart extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "StatBarChart";

    /**
     * Vertical dp positions are measured from the top of the view, and the base line sits at a
     * fixed 95 dp whatever the view height, so bars occupy the band between 3 dp and 95 dp.
     */
    private static final float  MARGIN_TOP_DP = 3.0f;
    private static final float  BASE_LINE_MARGIN_DP = 25.0f;
    private static final float  BASE_LINE_SIZE_DP = 0.5f;
    private static final float  BASE_LINE_Y_DP = 95.0f;
    private static final float  GOAL_TEXT_AREA_W_DP = 30.0f;
    private static final float  GOAL_TEXT_AREA_H_DP = 12.0f;
    private static final float  GOAL_LINE_Y_MIN_DP = 26.5f;
    private static final float  GOAL_LINE_SIZE_DP = 1.0f;
    private static final float  GOAL_LINE_DASH_DP = 2.0f;
    private static final float  GOAL_TEXT_SIZE_DP = 8.0f;
    private static final float  LABEL_TEXT_SIZE_DP = 10.0f;
    private static final float  LABEL_TEXT_H_DP = 21.0f;
    private static final float  BAR_MARGIN_DP = 5.0f;
    private static final float  BAR_W_MAX_DP = 10.0f;
    private static final float  BAR_H_MIN_DP = 1.0f;
    /**
     * Used both as the starting goal and whenever setup receives a goal of 0 or less.
     */
    private static final int DEFAULT_GOAL = 1000;
    /**
     * Caps both the item and label arrays; input entries past this count are dropped.
     */
    private static final int ITEM_MAX = 40;

    private Paint mPaint;
    private Paint mPaintCap;
    private Paint mPaintBaseLine;
    private Paint mPaintGoalLine;
    private Paint mPaintGoalText;
    private Paint mPaintLabelText;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private float mBarWidth;
    /**
     * The largest item value, possibly raised by drawGoalInfo; it is the divisor for each bar's
     * height.
     */
    private float mValueMax;
    private float mBarGap;
    private float mMarginW;
    private int mGoal;
    private float[] mArrItem = new float[ITEM_MAX];
    /**
     * Only the first mArrItemSize entries are read; slots beyond it can still hold older values
     * but are ignored.
     */
    private int mArrItemSize = 0;
    private String[] mArrLabel = new String[ITEM_MAX];
    private int mArrLabelSize = 0;
    /**
     * True until setupViews has run once with a positive width; while it is true, setup and update
     * only store their data.
     */
    private boolean mLayoutPending;

    /**
     * Reused for every bar cap so onDraw does not allocate a rectangle per bar.
     */
    private RectF mRectF = new RectF();

    public StatBarChart(Context context, @Nullable AttributeSet attrs,
                        @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public StatBarChart(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The one- and two-argument constructors chain down to the three-argument one, so init runs
     * once on every construction path.
     */
    public StatBarChart(Context context) {
        this(context, null);
    }

    public StatBarChart(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mGoal = DEFAULT_GOAL;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);

        mPaintCap = new Paint();
        mPaintCap.setAntiAlias(true);
        mPaintCap.setStyle(Paint.Style.FILL);
        // The cap uses the gradient's start color, which is also the bar shader's color at the
        // bar's top, so the cap blends into the bar.
        int colorCap = ContextCompat.getColor(getContext(), R.color.colorSbcGradientStart);
        mPaintCap.setColor(colorCap);

        mPaintBaseLine = new Paint();
        mPaintBaseLine.setAntiAlias(true);
        mPaintBaseLine.setStyle(Paint.Style.STROKE);
        int colorBaseLine = ContextCompat.getColor(getContext(), R.color.colorSbcBaseLine);
        mPaintBaseLine.setColor(colorBaseLine);
        mPaintBaseLine.setStrokeWidth(SScreen.dp2Px(BASE_LINE_SIZE_DP));

        mPaintGoalLine = new Paint();
        mPaintGoalLine.setAntiAlias(true);
        mPaintGoalLine.setStyle(Paint.Style.STROKE);
        int colorGoalLine = ContextCompat.getColor(getContext(), R.color.colorSbcGoalLine);
        mPaintGoalLine.setColor(colorGoalLine);
        mPaintGoalLine.setStrokeWidth(SScreen.dp2Px(GOAL_LINE_SIZE_DP));
        float goalDash = SScreen.dpToPx(GOAL_LINE_DASH_DP);
        // Equal on and off lengths give 2 dp dashes separated by 2 dp gaps.
        mPaintGoalLine.setPathEffect(new DashPathEffect(new float[]{ goalDash, goalDash }, 0));

        mPaintGoalText = new Paint();
        mPaintGoalText.setAntiAlias(true);
        mPaintGoalText.setStyle(Paint.Style.FILL);
        mPaintGoalText.setTextAlign(Paint.Align.RIGHT);
        float goalTextSize = SScreen.dpToPx(GOAL_TEXT_SIZE_DP);
        mPaintGoalText.setTextSize(goalTextSize);
        int cololText = ContextCompat.getColor(getContext(), R.color.colorSbcText);
        mPaintGoalText.setColor(cololText);
        mPaintGoalText.setTypeface(Typeface.SANS_SERIF);

        mPaintLabelText = new Paint();
        mPaintLabelText.setAntiAlias(true);
        mPaintLabelText.setStyle(Paint.Style.FILL);
        mPaintLabelText.setTextAlign(Paint.Align.RIGHT);
        float labelTextSize = SScreen.dpToPx(LABEL_TEXT_SIZE_DP);
        mPaintLabelText.setTextSize(labelTextSize);
        // CENTER is the alignment left in effect, so each label is centered on its bar's x
        // position.
        mPaintLabelText.setTextAlign(Paint.Align.CENTER);
        int colorLabelText = ContextCompat.getColor(getContext(), R.color.colorSbcText);
        mPaintLabelText.setColor(colorLabelText);
        mPaintLabelText.setTypeface(Typeface.SANS_SERIF);

        // A freshly constructed view normally has width 0, so the pending branch is the usual
        // path.
        int width = getWidth();
        if (width > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Acts only on the first layout with a positive width; later size changes do not
                // rerun setupViews from here, only setup and update do.
                if (mLayoutPending && (getWidth() > 0)) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    /**
     * Fits n bars between two side margins of 30 dp. Example at 3 px per dp with a 1080 px width:
     * the margins are 90 px each, leaving 900 px. With 7 bars the equal share is 900 / 13 ≈ 69 px,
     * which exceeds the 30 px maximum, so bars are 30 px wide and the gaps are (900 - 210) / 6 =
     * 115 px. With 40 bars the share is 900 / 79 ≈ 11.4 px, so bars and gaps are both 11.4 px.
     */
    private void setupViews() {
        mCanvasWidth = getWidth();
        mCanvasHeight = getHeight();
        mBarWidth = 0;
        // With no items the bar width stays 0, and drawBarsLabels returns before drawing anything.
        if (mArrItemSize <= 0) return;

        mMarginW = SScreen.dpToPx(GOAL_TEXT_AREA_W_DP);
        // 2n - 1 slots hold n bars and n - 1 gaps; dividing by this gives the size each would have
        // if bars and gaps were equal.
        float barGap = (mCanvasWidth - mMarginW * 2) / (mArrItemSize * 2 - 1);
        float barW = SScreen.dpToPx(BAR_W_MAX_DP);
        if (barGap > barW) {
            mBarWidth = barW;
            // Math.max keeps a single bar from dividing by zero; with one bar the gap is never
            // used, since only i = 0 is drawn.
            mBarGap = (mCanvasWidth - mMarginW * 2 - mBarWidth * mArrItemSize) / Math.max(mArrItemSize - 1, 1);
        } else {
            mBarWidth = barGap;
            mBarGap = barGap;
        }
        // Each bar is drawn as a line, so the stroke width is the bar width.
        mPaint.setStrokeWidth(mBarWidth);

        // Recomputed from the items on every setup, which also drops any raise drawGoalInfo
        // applied in an earlier draw.
        mValueMax = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i++) {
            if (mArrItem[i] > mValueMax) {
                mValueMax = mArrItem[i];
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBaseLine(canvas);
        // Must run before drawBarsLabels: when every item is 0, mValueMax is 0 here, and the
        // rescale in drawGoalInfo makes it positive before the bars divide by it.
        drawGoalInfo(canvas);
        drawBarsLabels(canvas);
    }

    private void drawBaseLine(Canvas canvas) {
        // Both sizes are 0 until setupViews has run, so nothing is drawn before the first layout.
        if (mCanvasWidth <= 0) return ;
        if (mCanvasHeight <= 0) return;

        float margin = SScreen.dpToPx(BASE_LINE_MARGIN_DP);
        float y = SScreen.dpToPx(BASE_LINE_Y_DP);
        canvas.drawLine(margin, y, mCanvasWidth - margin, y, mPaintBaseLine);
    }

    private void drawGoalInfo(Canvas canvas) {
        float y0 = SScreen.dpToPx(MARGIN_TOP_DP);
        float y1 = SScreen.dpToPx(BASE_LINE_Y_DP);
        if (mCanvasWidth <= 0) return ;
        // The view must be taller than the base line's y position, otherwise the goal line and
        // bars are skipped.
        if (mCanvasHeight <= y1) return;

        float margin = SScreen.dpToPx(BASE_LINE_MARGIN_DP);
        float chartHeight = y1 - y0;
        float y  = 0;
        // Places the goal at its share of the maximum measured down from the top. Example at 3 px
        // per dp: y0 = 9, y1 = 285, chart height 276; with a maximum of 2000 and a goal of 1000, y
        // = 9 + 276 × 1000 / 2000 = 147. When the maximum is at or below the goal, y stays 0 and
        // the clamp below always applies.
        if (mValueMax > mGoal) {
            y = y0 + chartHeight * (mValueMax - mGoal) / mValueMax;
        }
        // Keep the goal line below the minimum height by rescaling the max value
        float minY = SScreen.dpToPx(GOAL_LINE_Y_MIN_DP);
        if (y < minY) {
            // Example: with a maximum of 1100 and a goal of 1000, y ≈ 34 px, which is above minY =
            // 79.5 px, so the maximum becomes 276 × 1000 / 205.5 ≈ 1343; with that maximum the
            // goal line falls exactly on 79.5 px.
            mValueMax = chartHeight * mGoal / (y1 - minY);
            y = minY;
        }
        canvas.drawLine(margin, y, mCanvasWidth - margin, y, mPaintGoalLine);

        // The text is right-aligned at 30 dp with its baseline 12 dp below the line, so it sits
        // under the left end of the line, which starts at 25 dp.
        canvas.drawText(mGoal + getContext().getString(R.string.unit_ml),
                SScreen.dpToPx(GOAL_TEXT_AREA_W_DP),
                y + SScreen.dpToPx(GOAL_TEXT_AREA_H_DP), mPaintGoalText);
    }

    private void drawBarsLabels(Canvas canvas) {
        float y0 = SScreen.dpToPx(MARGIN_TOP_DP);
        float y1 = SScreen.dpToPx(BASE_LINE_Y_DP);
        if (mCanvasWidth <= 0) return ;
        if (mCanvasHeight <= y1) return;
        if (mBarWidth <= 0) return;

        float chartHeight = y1 - y0;
        float minLineLength = SScreen.dpToPx(BAR_H_MIN_DP);

        int colorGradientStart = ContextCompat.getColor(getContext(), R.color.colorSbcGradientStart);
        int colorGradientEnd = ContextCompat.getColor(getContext(), R.color.colorSbcGradientEnd);

        for (int i = 0; i < mArrItemSize; i++) {
            // Center of bar i. With the 7-bar example above, bar 2 is centered at 90 + 2 × (30 +
            // 115) + 15 = 395 px.
            float x = mMarginW + i * (mBarWidth + mBarGap) + mBarWidth / 2;
            // Maps the value to the bar's top. Because the span is reduced by half a bar width,
            // the maximum value gives y0 + barWidth/2, which leaves room for the cap's radius, and
            // a value of 0 gives y1.
            float y = (mValueMax - mArrItem[i]) * (chartHeight - mBarWidth / 2) / mValueMax + y0 + mBarWidth / 2;
            // The gradient runs from each bar's own top to the base line, so every bar shows the
            // full color range whatever its height.
            Shader shader = new LinearGradient(x, y, x, y1,
                    new int[]{ colorGradientStart, colorGradientEnd }, null, Shader.TileMode.REPEAT);
            mPaint.setShader(shader);
            boolean boundaryAdjusted = false;
            // Bars shorter than 1 dp are stretched to 1 dp and drawn without a cap.
            if (y1 - y < minLineLength) {
                y = y1 - minLineLength;
                boundaryAdjusted = true;
            }
            canvas.drawLine(x, y, x, y1, mPaint);
            if (!boundaryAdjusted) {
                mRectF.left = x - mBarWidth / 2;
                mRectF.top = y - mBarWidth / 2;
                mRectF.right = x + mBarWidth / 2;
                mRectF.bottom = y + mBarWidth / 2;
                // A start angle of -180 with a sweep of 180 covers the upper half circle, from the
                // left edge over the top to the right; with the FILL paint this is a solid
                // semicircle on top of the bar.
                canvas.drawArc(mRectF, -180, 180, false, mPaintCap);
            }

            // Items beyond the label count, and empty labels, get no text.
            String label = i < mArrLabelSize ? mArrLabel[i] : "";
            if (!label.isEmpty()) {
                canvas.drawText(label, x, y1 + SScreen.dpToPx(LABEL_TEXT_H_DP), mPaintLabelText);
            }
        }
    }

    /**
     * A null label array keeps the previous labels; a goal of 0 or less becomes DEFAULT_GOAL.
     */
    public void setup(String[] arrLabel, int goal) {
        if (arrLabel != null) {
            for (mArrLabelSize = 0; (mArrLabelSize < arrLabel.length) &&
                    (mArrLabelSize < ITEM_MAX); mArrLabelSize++) {
                mArrLabel[mArrLabelSize] = arrLabel[mArrLabelSize];
            }
        }
        mGoal = goal;
        if (mGoal <= 0) mGoal = DEFAULT_GOAL;

        // While layout is pending, the data is only stored, and the layout listener applies it
        // later.
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * Values are copied into the float array; a null argument keeps the previous values.
     */
    public void update(int[] arrItem) {
        if (arrItem != null) {
            for (mArrItemSize = 0; (mArrItemSize < arrItem.length) &&
                    (mArrItemSize < ITEM_MAX); mArrItemSize++) {
                mArrItem[mArrItemSize] = arrItem[mArrItemSize];
            }
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    private static void log(String txt) {
        if (DEBUG) {
            Log.d(TAG, txt);
        }
    }
}
