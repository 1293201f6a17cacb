/*
 * Shows a bitmap zoomed and centred, dims everything outside a centred crop shape, and returns the
 * bitmap pixels under that shape. The state is held in three rectangles that must be rebuilt in
 * order: mImageRect (the bitmap region, in bitmap pixels), mViewRect (where that region is drawn
 * on screen) and mClipRect (the crop shape). Each one is derived from the one before it. Taps,
 * double taps and pinches go through SGestureDetector, and drags it does not consume pan the
 * image. One shared ValueAnimator drives both zoom and rotation. setup supplies the bitmap, and
 * nothing is drawn or handled until the first layout gives a non-zero width.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.utils.SScreen;

public class SClipFrame extends View {

    /**
     * These are the values for mShape, passed to setup; any other value is drawn and cropped as a
     * plain rectangle.
     */
    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    private static final String TAG = "SClipFrame";
    static final boolean DEBUG = false;

    /**
     * Smallest gap kept between the crop shape and each view edge, in pixels converted from 30 dp.
     */
    private static final float    CLIP_MARGIN	         	= SScreen.dpToPx(30.0f);
    private static final float	  STROKE_LINE_WIDTH 		= SScreen.dpToPx(1.0f);
    /**
     * Height divided by width of the crop shape, so the default crop is taller than it is wide.
     */
    private static final float	  DEF_HEIGHT_WIDTH_RATIO 	= 16.0f / 9.0f;
    /**
     * Zoom limits as multiples of mInitScale: pinches must stay between SCALE_MIN and SCALE_MAX,
     * and SCALE_PRESENT is the resting zoom after setup and the first target of a double tap.
     */
    private static final float    SCALE_MIN                 = 0.6f;
    private static final float    SCALE_PRESENT             = 0.8f;
    private static final float    SCALE_MAX                 = 3.0f;

    private float 	  mHeightWidthRatio = DEF_HEIGHT_WIDTH_RATIO;
    private int       mShape;
    /**
     * Corner radius for SHAPE_ROUND_RECT; for SHAPE_CIRCLE a positive value sets the side length
     * of the bitmap that getBitmap returns.
     */
    private float     mRadius;

    private View.OnClickListener mOnClickListener;

    private Bitmap    mBmpBackground;
    private int       mMaskColor;
    private Paint     mMaskPaint;
    /**
     * Crop shape bounds in view coordinates.
     */
    private RectF     mClipRect = new RectF();
    /**
     * Screen rectangle that the mImageRect region is stretched into; initViewRect never makes it
     * larger than the view.
     */
    private RectF     mViewRect = new RectF();
    /**
     * Region of mBmpBackground, in bitmap pixels, shown in mViewRect; moveImage may shift it past
     * the bitmap edges.
     */
    private Rect      mImageRect = new Rect();
    private Paint     mPaint = new Paint();
    private Paint     mStrokePaint = new Paint();
    private Path      mPath = new Path();
    /**
     * Current number of screen pixels per bitmap pixel.
     */
    private float     mScale = 1.0f;
    /**
     * Scale at which the bitmap just covers the whole view; set by initScale.
     */
    private float     mInitScale = 1.0f;
    /**
     * Last touch position, used to turn ACTION_MOVE events into deltas.
     */
    private float     mMoveX;
    private float     mMoveY;
    private float     mTargetScale = 1.0f;
    private float     mTargetDegree;
    private float     mDegree;
    /**
     * True when mImageRect is smaller than the bitmap, so panning slides the source region instead
     * of moving mViewRect.
     */
    private boolean   mImageOutBounds = false;
    /**
     * mScale captured when a pinch begins; each pinch factor multiplies this base.
     */
    private float     mStartScale = 1.0f;

    /**
     * While true, onDraw draws only the rotated bitmap, without the mask or outline.
     */
    private boolean   mRotating = false;
    /**
     * Unrotated copy that the full angle is applied to once the rotation animation finishes.
     */
    private Bitmap    mRotateInitBitmap;
    private boolean   mAnimPlaying = false;
    /**
     * True until the view has a non-zero width; it blocks drawing, touch handling and setupViews.
     */
    private boolean   mLayoutPending;

    /**
     * Shared by zoom and rotation, so starting either one cancels the other.
     */
    private ValueAnimator mValueAnimator;

    private SGestureDetector mGestureDetector;

    public SClipFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public SClipFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SClipFrame(Context context) {
        this(context, null);
    }

    public SClipFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init()
    {
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(Color.WHITE);
        mMaskPaint.setStyle(Paint.Style.FILL);
        // DST_OUT depends only on this paint's alpha, so opaque white removes the mask completely
        // inside the shape.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mMaskColor = ContextCompat.getColor(getContext(), R.color.colorClipFrameMask);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_LINE_WIDTH);
        int strokeColor = ContextCompat.getColor(getContext(), R.color.colorClipFrameStroke);
        mStrokePaint.setColor(strokeColor);

        // During construction the width is normally still 0, so setup usually waits for the layout
        // listener below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                // performClick reaches only the empty placeholder installed by setOnClickListener,
                // so the real listener below runs exactly once per tap.
                performClick();
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(SClipFrame.this);
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked " + x + ", " + y);
                // Any scale other than exactly the resting zoom goes back to it, and the resting
                // zoom goes to the maximum. With mInitScale 2, a double tap at 2.4 targets 1.6,
                // and a double tap at 1.6 targets 6. Exact float equality works because scale
                // animations end by assigning mTargetScale.
                float scale;
                if (mScale != mInitScale * SCALE_PRESENT) {
                    scale = mInitScale * SCALE_PRESENT;
                } else {
                    scale = mInitScale * SCALE_MAX;
                }
                scaleEffect(scale);
            }

            @Override
            public void onPinched(float scaleFactor, float x1, float y1, float x2, float y2) {
                log("onPinched " + scaleFactor);
                // A factor of exactly 1 marks the start of a pinch, so the current scale becomes
                // the base that later factors multiply.
                if (scaleFactor == 1.0f) {  //reset init scale
                    mStartScale = mScale;
                }

                float scale = mStartScale * scaleFactor;
                // Results out of range are ignored, not clamped, so the image stays at its last
                // accepted scale; with mInitScale 2 the accepted range is 1.2 to 6.
                if (scale >= mInitScale * SCALE_MIN && scale <= mInitScale * SCALE_MAX) {
                    mScale = scale;
                    initImageRect();
                    initViewRect();
                    initClipRect();
                    invalidate();
                }
            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection firstDirection, SGestureDetector.SwipeDirection direction) {
                log("onSwipe");
            }
        });

        // Runs setupViews once, at the first layout with a non-zero width; clearing mLayoutPending
        // stops later layout changes from rebuilding.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    /**
     * initScale sets mScale, the image rect is sized from mScale, the view rect from the image
     * rect, and the clip from the view rect. The view then animates from the cover scale down to
     * SCALE_PRESENT of it.
     */
    private void setupViews()
    {
        initScale();
        initImageRect();
        initViewRect();
        initClipRect();
        scaleEffect(mInitScale * SCALE_PRESENT);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn before the first layout. During a rotation the bitmap is turned about
        // the view centre by the animated mDegree; the mask returns once the rotated bitmap
        // replaces the original.
        if (!mLayoutPending) {
            if (!mRotating) {
                drawBackgroundBitmap(canvas);
                drawClip(canvas);
            } else {
                canvas.rotate(mDegree, getWidth() / 2.0f, getHeight() / 2.0f);
                drawBackgroundBitmap(canvas);
            }
        }
    }

    private void drawBackgroundBitmap(Canvas canvas)
    {
        // mImageRect may reach past the bitmap when zoomed out. The source is clamped, and a copy
        // of mViewRect is trimmed by overhang x mScale to keep the 1:mScale mapping. For example,
        // left = -10 at mScale 2 moves its left 20 px right; mViewRect itself stays whole.
        if (mBmpBackground != null && !mImageRect.isEmpty()) {
            int bw = mBmpBackground.getWidth();
            int bh = mBmpBackground.getHeight();
            final Rect rcImage = new Rect(mImageRect);
            final RectF rcView = new RectF(mViewRect);

            // clamp the source rect to the bitmap and shrink the view rect accordingly
            if (rcImage.left < 0) {
                rcView.left += -rcImage.left * mScale;
                rcImage.left = 0;
            }
            if (rcImage.right > bw) {
                rcView.right -= (rcImage.right - bw) * mScale;
                rcImage.right = bw;
            }
            if (rcImage.top < 0) {
                rcView.top += -rcImage.top * mScale;
                rcImage.top = 0;
            }
            if (rcImage.bottom > bh) {
                rcView.bottom -= (rcImage.bottom - bh) * mScale;
                rcImage.bottom = bh;
            }

            canvas.drawBitmap(mBmpBackground, rcImage, rcView, mPaint);
        }
    }

    private void drawClip(Canvas canvas) {
        if (!mClipRect.isEmpty()) {
            // The mask is built in an offscreen layer so the DST_OUT shape erases only the mask
            // colour and not the bitmap already drawn; restoring the layer composites the holed
            // mask over the image.
            int layerCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(mMaskColor);
            switch (mShape) {
                case SHAPE_RECT:
                default:
                    canvas.drawRect(mClipRect, mMaskPaint);
                    break;

                case SHAPE_ROUND_RECT:
                    canvas.drawRoundRect(mClipRect, mRadius, mRadius, mMaskPaint);
                    break;

                case SHAPE_CIRCLE:
                    canvas.drawOval(mClipRect, mMaskPaint);
                    break;
            }
            canvas.restoreToCount(layerCount);

            // The outline is drawn after the restore, on the main canvas, so the erasing shape
            // never touches it.
            switch (mShape) {
                case SHAPE_RECT:
                default:
                    canvas.drawRect(mClipRect, mStrokePaint);
                    break;

                case SHAPE_ROUND_RECT:
                    canvas.drawRoundRect(mClipRect, mRadius, mRadius, mStrokePaint);
                    break;

                case SHAPE_CIRCLE:
                    canvas.drawOval(mClipRect, mStrokePaint);
                    break;
            }
        }
    }

    /**
     * Picks the larger of the two axis ratios so the bitmap covers the view on both axes. A
     * 1080x1920 view and a 2000x1000 bitmap give 0.54 and 1.92, so mInitScale is 1.92. Without a
     * bitmap or a size it falls back to 1.
     */
    private void initScale() {
        float frameWidth = getWidth();
        float frameHeight = getHeight();
        if (mBmpBackground != null && frameWidth > 0 && frameHeight > 0) {
            float scaleW = frameWidth / (float)mBmpBackground.getWidth();
            float scaleH = frameHeight / (float)mBmpBackground.getHeight();
            if (scaleW > scaleH) {
                mInitScale = scaleW;
            } else {
                mInitScale = scaleH;
            }
        } else {
            mInitScale = 1.0f;
        }
        mScale = mInitScale;
    }

    /**
     * Finds the bitmap region that fills the view at mScale, limits it to the bitmap and centres
     * it. With a 1080x1920 view, mScale 1.536 and a 2000x1000 bitmap, the wanted region is
     * 703x1250; its height is cut to 1000 and it is centred at x 648, giving (648, 0, 1351, 1000)
     * with mImageOutBounds true.
     */
    private void initImageRect() {
        if (mBmpBackground != null) {
            mImageOutBounds = false;
            int width = (int)((float)getWidth() / mScale + 0.5f);
            int height = (int)((float)getHeight() / mScale + 0.5f);
            int bw = mBmpBackground.getWidth();
            int bh = mBmpBackground.getHeight();
            // Despite its name, this is the view's height-to-width ratio, used to keep the region
            // the same shape as the view.
            float ratioBmp = (float)height / (float)width;
            int rw = width;
            int rh = height;
            if (bw > width) {
                rw = width;
                rh = (int)((float)rw * ratioBmp + 0.5f);
                if (rh > bh) {
                    rh = bh;
                }
            } else {
                rw = bw;
                rh = bh;
            }
            // If the chosen height is more than the view shows at this scale, which can happen
            // when the whole bitmap was taken, the height is cut and the width is refitted only if
            // it still fits the bitmap.
            if (rh > height) {
                rh = height;
                int fitWidth = (int)((float)rh / ratioBmp + 0.5f);
                if (fitWidth <= bw) {
                    rw = fitWidth;
                }
            }

            int startX = 0;
            int startY = 0;
            if (bw > rw) {
                mImageOutBounds = true;
                startX = (bw - rw) / 2;
            }
            if (bh > rh) {
                mImageOutBounds = true;
                startY = (bh - rh) / 2;
            }
            mImageRect.set(startX, startY, startX + rw, startY + rh);
        }
    }

    /**
     * Sizes the image region on screen at mScale, caps it at the view size and centres it.
     * Continuing the example, 703x1000 at 1.536 gives about 1080x1536, starting at y 192. Any pan
     * offset held in mViewRect is discarded.
     */
    private void initViewRect() {
        int frameWidth = getWidth();
        int frameHeight = getHeight();

        float width = mImageRect.width() * mScale;
        float height = mImageRect.height() * mScale;
        if (width > frameWidth) {
            width = frameWidth;
        }
        if (height > frameHeight) {
            height = frameHeight;
        }
        float startX = ((float)frameWidth - width) / 2f;
        float startY = ((float)frameHeight - height) / 2f;
        mViewRect.set(startX, startY, startX + width, startY + height);
    }

    /**
     * After keeping CLIP_MARGIN clear on every side, fits the largest rectangle with the wanted
     * height-to-width ratio inside the drawn image and centres it in the view. For 1000x1500 of
     * room at ratio 16/9, 1500 is less than 1000 x 1.78, so the width becomes about 844. An empty
     * mViewRect leaves the previous clip unchanged.
     */
    private void initClipRect() {
        float imageWidth = mViewRect.width();
        float imageHeight = mViewRect.height();

        if (imageWidth > 0 && imageHeight > 0) {
            float preferWidth = (float)getWidth() - CLIP_MARGIN * 2;
            float preferHeight = (float)getHeight() - CLIP_MARGIN * 2;

            if (imageWidth > preferWidth) {
                imageWidth = preferWidth;
            }
            if (imageHeight > preferHeight) {
                imageHeight = preferHeight;
            }

            float height = imageHeight;
            float width = imageWidth;
            if (imageHeight < imageWidth * mHeightWidthRatio) {
                width = imageHeight / mHeightWidthRatio;
            } else {
                height = imageWidth * mHeightWidthRatio;
            }

            float startX = ((float)getWidth() - width) / 2f;
            float startY = ((float)getHeight() - height) / 2f;
            mClipRect.set(startX, startY, startX + width, startY + height);
        }
    }

    /**
     * Animates mScale to the target over 500 ms and rebuilds the image and view rects on each
     * frame, while the clip stays fixed. The clip is refitted only at the end or on cancel, where
     * mScale is also set exactly to the target. Cancelling the old animator first lets its own
     * listeners settle its state before the new animation starts from mScale.
     */
    private void scaleEffect(float scale)
    {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        mTargetScale = scale;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mScale, mTargetScale);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScale = (Float) animation.getAnimatedValue();
                initImageRect();
                initViewRect();
                invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Disabling the view makes onTouchEvent swallow touches for the whole animation.
                mAnimPlaying = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mValueAnimator.start();
    }

    /**
     * Always rotates the saved unrotated copy, not the current bitmap, by the full angle. The
     * matrix form of createBitmap sizes the result to the rotated bounds, so a 90 degree turn
     * swaps width and height.
     */
    private void rotateDegree(float degree) {
        Matrix m = new Matrix();
        m.setRotate(degree);
        mBmpBackground = Bitmap.createBitmap(mRotateInitBitmap, 0, 0, mRotateInitBitmap.getWidth(), mRotateInitBitmap.getHeight(), m, false);
    }

    /**
     * Animates a canvas rotation from 0 to the angle, then bakes the angle into mBmpBackground and
     * rebuilds the rectangles without recomputing mInitScale or mScale. Each call starts at 0 on
     * the current bitmap, so successive calls add up.
     */
    private void rotateEffect(float degree){
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        //FIXME here may cause OOM if bitmap is too large
        mRotateInitBitmap = mBmpBackground.copy(Bitmap.Config.ARGB_8888, true);

        mTargetDegree = degree;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(0, mTargetDegree);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDegree = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mRotating = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mValueAnimator.start();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
        if (l == null) {
            super.setOnClickListener(null);
        } else {
            // The super call marks the view clickable; the empty body keeps performClick from
            // calling the stored listener a second time.
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before the first layout leaves the gesture to other views. After that
        // every event is consumed, and events are dropped while the view is disabled or animating.
        if (mLayoutPending) {
            return false;
        }

        if (!isEnabled()) {
            return true;
        }

        if (mAnimPlaying || mRotating) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        log("onTouchEvent " + x + ", " + y);

        boolean ret;
        ret = mGestureDetector.onTouchEvent(event);
        log("mGestureDetector " + ret);
        // Only events the detector did not consume move the image. Each move pans by the change
        // since the previous event, and that position then becomes the new reference.
        if (!ret) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mMoveX = x;
                    mMoveY = y;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    moveImage(x - mMoveX, y - mMoveY);
                    invalidate();
                    mMoveX = x;
                    mMoveY = y;
                    break;
                }
            }
        }

        return true;
    }

    /**
     * x and y are deltas in screen pixels. When the region has room to slide, it moves against the
     * finger by delta / mScale, so a 30 px drag to the right at scale 1.5 shifts it 20 bitmap
     * pixels left and the picture follows the finger. It is then kept where the clip's edges still
     * map inside the bitmap.
     */
    private void moveImage(float x, float y) {
        if (mImageOutBounds) {
            int bw = mBmpBackground.getWidth();
            int bh = mBmpBackground.getHeight();
            mImageRect.offset(-Math.round(x / mScale), -Math.round(y / mScale));
            // This rebuilds mViewRect before its edges are used below.
            initViewRect();

            // headerLeft is the lowest region left at which the clip's left edge still maps to
            // bitmap x 0 or more. With mViewRect.left 0, mClipRect.left 60 and scale 1.5 it is
            // -39, because the cast truncates -39.5 toward zero.
            int headerLeft = (int)((mViewRect.left - mClipRect.left) / mScale + 0.5f);
            if (mImageRect.left < headerLeft) {
                mImageRect.offset(headerLeft - mImageRect.left, 0);
            }
            int headerTop = (int)((mViewRect.top - mClipRect.top) / mScale + 0.5f);
            if (mImageRect.top < headerTop) {
                mImageRect.offset(0, headerTop - mImageRect.top);
            }
            // The tail bounds round down, so the clip's far edge never maps past the bitmap.
            int tailRight = (int)(bw + (mViewRect.right - mClipRect.right) / mScale);
            if (mImageRect.right > tailRight) {
                mImageRect.offset(tailRight - mImageRect.right, 0);
            }
            int tailBottom = (int)(bh + (mViewRect.bottom - mClipRect.bottom) / mScale);
            if (mImageRect.bottom > tailBottom) {
                mImageRect.offset(0, tailBottom - mImageRect.bottom);
            }
        } else {
            // Otherwise the whole bitmap is shown, so the screen rect itself moves and is then
            // pushed back until it covers the clip on each side. This offset is held only in
            // mViewRect and is lost at the next initViewRect.
            mViewRect.offset(x, y);
            if (mViewRect.left > mClipRect.left) {
                mViewRect.offset(mClipRect.left - mViewRect.left, 0);
            }
            if (mViewRect.right < mClipRect.right) {
                mViewRect.offset(mClipRect.right - mViewRect.right, 0);
            }
            if (mViewRect.top > mClipRect.top) {
                mViewRect.offset(0, mClipRect.top - mViewRect.top);
            }
            if (mViewRect.bottom < mClipRect.bottom) {
                mViewRect.offset(0, mClipRect.bottom - mViewRect.bottom);
            }
        }
    }

    /**
     * A circle always gets ratio 1, whatever is passed. If layout has already happened, the
     * rectangles and zoom are rebuilt at once; otherwise the layout listener rebuilds them.
     */
    public void setup(Bitmap bitmap, int shape, float heightWidthRatio, float radius) {
        mBmpBackground = bitmap;
        mShape = shape;
        if (mShape == SHAPE_CIRCLE) {
            mHeightWidthRatio = 1.0f;
        } else {
            mHeightWidthRatio = heightWidthRatio;
        }
        mRadius = radius;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    /**
     * Refits only the clip and leaves the image and view rects unchanged; this also replaces a
     * circle's forced ratio of 1.
     */
    public void setHeightWidthRatio(float heightWidthRatio) {
        mHeightWidthRatio = heightWidthRatio;
        initClipRect();
        invalidate();
    }

    /**
     * The angle is in degrees, clockwise on screen, as Canvas.rotate and Matrix.setRotate use it.
     */
    public void rotate(float degree) {
        rotateEffect(degree);
    }

    /**
     * Returns the bitmap pixels under the crop, or the whole bitmap when any rect is empty or the
     * scale is not positive, and null when there is no bitmap.
     */
    public Bitmap getBitmap() {
        if (mBmpBackground == null) {
            return null;
        }

        int rx;
        int ry;
        int clipWidth;
        int clipHeight;
        if (mImageRect.isEmpty() || mClipRect.isEmpty() || mScale <= 0) {
            rx = 0;
            ry = 0;
            clipWidth = mBmpBackground.getWidth();
            clipHeight = mBmpBackground.getHeight();
        } else {
            // Maps the clip edges into bitmap pixels by their share of mViewRect. If mViewRect is
            // 1000 wide and shows a region 500 wide starting at 200, a clip offset of 100 gives rx
            // 250, and a clip 800 wide gives clipWidth 400.
            final float offsetX = mClipRect.left - mViewRect.left;
            final float offsetY = mClipRect.top - mViewRect.top;
            rx = (int) ((offsetX / mViewRect.width()) * mImageRect.width() + 0.5f) + mImageRect.left;
            ry = (int) ((offsetY / mViewRect.height()) * mImageRect.height() + 0.5f) + mImageRect.top;
            clipWidth = (int) ((mClipRect.width() / mViewRect.width()) * mImageRect.width() + 0.5f);
            clipHeight = (int) ((mClipRect.height() / mViewRect.height()) * mImageRect.height() + 0.5f);
        }

        Bitmap bmp = null;
        // Rounded shapes draw an opaque white shape on a transparent bitmap, then draw the source
        // with SRC_IN so only the pixels inside the shape are kept.
        if (mShape == SHAPE_CIRCLE || mShape == SHAPE_ROUND_RECT) {
            Rect rcSrc = new Rect(rx, ry, rx + clipWidth, ry + clipHeight);

            // rcSrc is already fixed, so for a circle with a positive mRadius the clip region is
            // scaled into a square about mRadius pixels on a side.
            if (mShape == SHAPE_CIRCLE && mRadius > 0) {
                clipWidth = (int)(mRadius + 0.5f);
                clipHeight = (int)(mRadius + 0.5f);
            }
            bmp = Bitmap.createBitmap(clipWidth, clipHeight, Bitmap.Config.ARGB_8888);
            final RectF rect = new RectF(0, 0, clipWidth, clipHeight);
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.WHITE);
            Canvas canvas = new Canvas(bmp);
            canvas.drawARGB(0, 0, 0, 0);
            if (mShape == SHAPE_CIRCLE) {
                canvas.drawOval(rect, paint);
            } else {
                canvas.drawRoundRect(rect, mRadius, mRadius, paint);
            }
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(mBmpBackground, rcSrc, rect, paint);
        } else {
            // A plain rectangle is a direct crop of the mapped region.
            bmp = Bitmap.createBitmap(mBmpBackground, rx, ry, clipWidth, clipHeight);
        }
        return bmp;
    }

    /**
     * Messages are logged only when DEBUG is true.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
