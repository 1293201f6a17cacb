/*
 * A custom view that draws a line chart of up to ITEM_MAX float values. It draws a filled area
 * under the polyline, a base line, a circle at each value and optional axis labels under the
 * points. update() copies the values and setup() copies labels and settings. Both rebuild geometry
 * through setupViews(), which stores points and the fill path in fields that onDraw() reads.
 * Geometry is deferred until the first layout with a non-zero width, tracked by mLayoutPending.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SLineBarChart extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "SLineBarChart";

    /**
     * This is the cap on both values and labels. update() and setup() drop any entries beyond it.
     */
    public static final int ITEM_MAX = 20;

    private static final float PAD_RADIUS_DP = 3.0f;
    private static final float LINE_STROKE_DP = 1.5f;
    private static final int W_MARGIN_DP = 3;

    /**
     * setup() clamps mDecimalNumber to at most this value.
     */
    private static final int DECIMAL_NUMBER_MAX = 4;

    private Paint mPaint;
    private Paint mPaintPad;
    private Paint mPaintLine;

    private Paint mPaintBg;
    private Paint mPaintBase;
    private Path mPath;

    /**
     * A fixed buffer that is reused across update() calls. Only the first mArrItemSize entries are
     * valid.
     */
    private float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;

    private String mUnitName;
    private int mDecimalNumber;

    private String[] mArrAxis = new String[ITEM_MAX];
    private int mArrAxisSize = 0;

    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_AREA_DP = (TEXT_SIZE_DP + 4);
    private static final int TEXT_MARGIN_DP = 5;

    private Paint mPaintText;

    /**
     * Holds one point per value. setupViews() rebuilds it and drawBarChart() reads it.
     */
    private PointF[] mArrPoints;

    private float mMarginW;
    private float mUnitWidth;
    private float mLineY;
    /**
     * While true, setup() and update() only store data. The layout listener clears the flag and
     * builds the geometry once the view has a width.
     */
    private boolean mLayoutPending;

    {
        mDecimalNumber = 1;
        mUnitName = "";
    }

    public SLineBarChart(Context context) {
        this(context, null);
    }

    public SLineBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        int color = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaint.setColor(color);

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintPad.setColor(color);
        // With FILL_AND_STROKE the stroke adds half its width around each circle. This paint's
        // ring therefore shows beyond the fill circle that mPaint draws over it.
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_RADIUS_DP));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintLine.setColor(color);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_DP));

        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        color = ContextCompat.getColor(getContext(), R.color.colorChartBg);
        mPaintBg.setColor(color);
        mPaintBg.setStrokeWidth(0);

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.BUTT);
        color = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaintBase.setColor(color);
        mPaintBase.setStrokeWidth(SScreen.dp2Px(1.0f));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        mPaintText.setTextSize(SScreen.dpToPx(TEXT_SIZE_DP));
        color = ContextCompat.getColor(getContext(), R.color.colorChartText);
        mPaintText.setColor(color);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // In a constructor the view is normally not laid out yet, so the pending branch is the
        // usual one.
        if(getWidth() > 0) {
            if(DEBUG) log("getWidth() > 0");
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
            if(DEBUG) log("mLayoutPending = true");
        }

        // The listener acts only while pending. After the first successful setup, later size
        // changes do not rebuild the geometry until setup() or update() is called.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    if(DEBUG) log("mLayoutPending = false");
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        // Zeroing this makes drawBarChart() skip drawing when there are fewer than two values.
        mUnitWidth = 0;
        if(mArrItemSize <= 1) return;
        int w = getWidth();
        int h = getHeight();
        if(DEBUG) log("getWidth(): " + w + " getHeight(): " + h);

        float padRadiusDp = PAD_RADIUS_DP;
        // The side margin is 3 + 3 + 1.5 = 7.5 dp, which keeps the end circles and their stroke
        // inside the view.
        mMarginW = SScreen.dpToPx(W_MARGIN_DP + padRadiusDp + LINE_STROKE_DP);
        // room below the base line for the axis labels
        float stringAreaHeight = SScreen.dpToPx(TEXT_AREA_DP + TEXT_MARGIN_DP + 1.0f);

        float lineWidth = w - 2 * mMarginW;
        if(DEBUG) log("lineWidth: " + lineWidth + " mMarginW: " + mMarginW);

        // Example: w = 300 px and mMarginW = 20 px with 5 values give lineWidth 260 and mUnitWidth
        // 65. The x positions are then 20, 85, 150, 215 and 280.
        mUnitWidth = lineWidth / (mArrItemSize - 1);

        // The base line sits (14 + 5 + 1) = 20 dp above the bottom, leaving room for the labels.
        mLineY = h - stringAreaHeight;
        if(DEBUG) log("mLineY: " + mLineY);

        // The vertical range runs from a top inset of 4.5 dp down to the base line.
        float availableY = mLineY - SScreen.dpToPx(padRadiusDp + 1.5f);

        float maxItem = mArrItem[0];
        for(int i = 0; i < mArrItemSize; i++) {
            if(mArrItem[i] > maxItem) maxItem = mArrItem[i];
        }
        if(DEBUG) log("maxItem: " + maxItem);
        // When the largest value is 0, a max of 1 keeps the division below defined and still puts
        // the zeros on the base line.
        if(maxItem == 0) maxItem = 1;

        mPath = new Path();
        mArrPoints = new PointF[mArrItemSize];
        for(int i = 0; i < mArrItemSize; i++) {
            float x = mMarginW + i * mUnitWidth;
            // The largest value maps to the top inset and 0 maps to mLineY. Example: max 10, value
            // 5 and availableY 100 px give inset + 50 px. Negative values land below the base
            // line.
            float y = SScreen.dpToPx(padRadiusDp + 1.5f) + (maxItem - mArrItem[i]) / maxItem * availableY;

            if(DEBUG) log("x: " + x + " y: " + y);
            mArrPoints[i] = new PointF(x, y);

            // The path starts at the left edge inset, level with the first point. The final point
            // is likewise extended to the right edge, so the fill spans the full width.
            if(i == 0) mPath.moveTo(SScreen.dpToPx(padRadiusDp), y);
            mPath.lineTo(x, y);
            if(i == mArrItemSize - 1) mPath.lineTo(w - SScreen.dpToPx(padRadiusDp), y);
        }

        // Dropping to the base line on the right, crossing back left and rising to the start
        // closes the area under the curve for the fill.
        mPath.lineTo(w - SScreen.dpToPx(padRadiusDp), mLineY);
        mPath.lineTo(SScreen.dpToPx(padRadiusDp), mLineY);
        mPath.lineTo(SScreen.dpToPx(padRadiusDp), mArrPoints[0].y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBaseLine(canvas);
        drawBarChart(canvas);
    }

    private void drawBaseLine(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if(DEBUG) log("getWidth(): " + w + " getHeight(): " + h);

        float padRadiusDp = PAD_RADIUS_DP;

        if(DEBUG) log("SScreen.dpToPx(padRadiusDp): " + SScreen.dpToPx(padRadiusDp));

        // mPath stays null until setupViews() has built a path from at least two values. Until
        // then only the base line is drawn.
        if(mPath != null) canvas.drawPath(mPath, mPaintBg);
        canvas.drawLine(SScreen.dpToPx(padRadiusDp), mLineY, w - SScreen.dpToPx(padRadiusDp), mLineY, mPaintBase);
    }

    private void drawBarChart(Canvas canvas) {
        // mUnitWidth is 0 or less when there are fewer than two values, when geometry has not been
        // built yet, or when the width is no more than twice the margin.
        if(mUnitWidth <= 0) return;
        for(int i = 1; i < mArrItemSize; i++) {
            canvas.drawLine(mArrPoints[i - 1].x, mArrPoints[i - 1].y, mArrPoints[i].x, mArrPoints[i].y, mPaintLine);
        }
        for(int i = 0; i < mArrItemSize; i++) {
            float x = mArrPoints[i].x;
            final float y = mArrPoints[i].y;
            // Both circles share one center and radius. The pad paint's stroked ring is drawn
            // first, and the fill paint covers its inner part.
            canvas.drawCircle(x, y, SScreen.dpToPx(PAD_RADIUS_DP), mPaintPad);
            canvas.drawCircle(x, y, SScreen.dpToPx(PAD_RADIUS_DP), mPaint);
            String label;
            // Values beyond the number of labels get an empty label, which is not drawn.
            if (i < mArrAxisSize) {
                label = mArrAxis[i];
            } else {
                label = "";
            }
            if(!label.isEmpty()) {
                if(DEBUG)log("getTopPadding: " + getPaddingTop() + " getBottomPadding: " + getPaddingBottom());

                // The first label is left-aligned at x - mMarginW = 0, the view's left edge. The
                // last is right-aligned at x + mMarginW = w. Each branch sets the alignment, so
                // the shared paint carries no stale value across iterations.
                if(i == mArrItemSize - 1) {
                    mPaintText.setTextAlign(Paint.Align.RIGHT);
                    x = x + mMarginW;
                } else if (i == 0) {
                    mPaintText.setTextAlign(Paint.Align.LEFT);
                    x = x - mMarginW;
                } else {
                    mPaintText.setTextAlign(Paint.Align.CENTER);
                }
                // The text baseline is 15 dp below the base line, inside the 20 dp reserved under
                // it.
                canvas.drawText(label, x, mLineY + SScreen.dpToPx(TEXT_SIZE_DP + TEXT_MARGIN_DP), mPaintText);
            }
        }
    }

    public void setup(@Nullable String[] arrAxis, @Nullable  String unitName, int decimalNumber) {
        if(arrAxis != null) {
            // The loop copies the labels and sets the count to min(arrAxis.length, ITEM_MAX). A
            // null array keeps the previous labels.
            for (mArrAxisSize = 0; mArrAxisSize < arrAxis.length && mArrAxisSize < ITEM_MAX; mArrAxisSize++) {
                mArrAxis[mArrAxisSize] = arrAxis[mArrAxisSize];
            }
        }

        if(unitName != null) mUnitName = unitName;
        // Only an upper bound is applied, so zero or negative values are stored unchanged.
        mDecimalNumber = decimalNumber;
        if(mDecimalNumber > DECIMAL_NUMBER_MAX) mDecimalNumber = DECIMAL_NUMBER_MAX;
        // If layout is still pending, the stored data is used when the layout listener fires.
        if(!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    public void update(float[] arrItem) {
        if(arrItem != null) {
            // The count becomes min(arrItem.length, ITEM_MAX). A null array keeps the previous
            // values but still rebuilds the geometry.
            for (mArrItemSize = 0; mArrItemSize < arrItem.length && mArrItemSize < ITEM_MAX; mArrItemSize++) {
                mArrItem[mArrItemSize] = arrItem[mArrItemSize];
            }
        }

        if(!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * The body is empty, so the DEBUG-guarded calls produce no output.
     */
    private static void log(String msg) {
    }
}
