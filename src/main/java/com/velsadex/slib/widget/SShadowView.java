/*
 * Draws the shadow of a rectangle, rounded rectangle or circle, set by the shape attribute, using
 * a paint with a shadow layer and a transparent fill. The shape is inset from each edge by the
 * shadow radius so the blur fits inside the view. The geometry is worked out on the first layout
 * with a non-zero width. setTarget can then make this view follow another view's width and height
 * on each of its layouts.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SShadowView extends View {
    private static final String TAG = "SShadowView";
    private static final boolean DEBUG = false;

    /**
     * Used when shapeRadius is not set, and converted to pixels like the other sizes.
     */
    private static final float DEFAULT_SHAPE_RADIUS_IN_DP = 5.0f;

    /**
     * "roundRect" and "circle" are recognised; anything else is drawn as a rectangle.
     */
    private String mShape;
    private float mShadowR;
    private int mShadowColor;
    private Paint mPaint;
    private RectF mRectF;
    private float mShapeRadius;

    /**
     * True until the first layout with a non-zero width; target layouts are ignored until then.
     */
    private boolean mLayoutPending;

    public SShadowView(Context context) {
        this(context, null);
    }

    public SShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SShadowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.SShadowView, defStyleAttr, defStyleRes);
        mShape = typedAttrs.getString(R.styleable.SShadowView_shape);
        mShadowR = typedAttrs.getFloat(R.styleable.SShadowView_shadowR, 0f);
        // The attribute is given in dp and stored in pixels, so shadowR 4 at a density of 2
        // becomes 8 px of blur and inset.
        mShadowR = SScreen.dpToPx(mShadowR);
        mShadowColor = typedAttrs.getColor(R.styleable.SShadowView_shadowColor, Color.BLACK);
        mShapeRadius = typedAttrs.getFloat(R.styleable.SShadowView_shapeRadius, DEFAULT_SHAPE_RADIUS_IN_DP);
        mShapeRadius = SScreen.dpToPx(mShapeRadius);
        // The TypedArray must be recycled once its values have been read.
        typedAttrs.recycle();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShadowLayer(mShadowR, 0.0f, 0.0f, mShadowColor);
        mPaint.setColor(Color.TRANSPARENT);

        // Renders this view in software so the paint's shadow layer is applied when shapes are
        // drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // In a constructor the width is normally 0, so the layout listener sets up the geometry on
        // the first real layout.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
         int width = getWidth();
         int height = getHeight();

         // The rectangle is inset by the shadow radius on every side: width 100, height 60 and
         // radius 8 give (8, 8, 92, 52).
         mRectF = new RectF(mShadowR, mShadowR, width-mShadowR, height-mShadowR);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until the first layout has created the rectangle.
        if (mRectF == null)
            return;

        // Unknown or missing shapes are drawn as a plain rectangle
        switch (mShape == null ? "rect" : mShape){
            case "roundRect":{
                canvas.drawRoundRect(mRectF, mShapeRadius, mShapeRadius, mPaint);
                break;
            }
            case "circle":{
                canvas.drawOval(mRectF, mPaint);
                break;
            }
            case "rect":
            default:{
                canvas.drawRect(mRectF, mPaint);
                break;
            }
        }
    }

    /**
     * A null target is ignored. Each call adds another listener to the given target.
     */
    public void setTarget(View target) {
        if (target == null)
            return;

        target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!mLayoutPending)
                    updateFromTarget(v);
            }
        });
    }

    private void updateFromTarget(View target) {
        // This runs only after this view has been laid out, so its layout params are set.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = target.getWidth();
        layoutParams.height = target.getHeight();

        // Setting the params asks for a new layout at the target's width and height.
        setLayoutParams(layoutParams);
        setupViews();
        invalidate();
    }

    /**
     * Empty body, so calls to log do nothing.
     */
    private static void log(String str){
    }
}
