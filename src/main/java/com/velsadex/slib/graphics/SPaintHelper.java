/*
 * Recolors a drawable into a single color, keeping its shape and transparency, and can place a
 * mask image behind the result. The resource-id overloads load the drawables through ContextCompat
 * and pass them on. The bitmap-returning overload draws onto a new bitmap through the helper's own
 * canvas. The canvas overload does the compositing. The paint, canvas, rects and transfer modes
 * are created once and reused by every call on an instance, so calls running at the same time
 * would overwrite each other's settings.
 */
package com.velsadex.slib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/** 自定义画笔
 *
 *
 */

public class SPaintHelper {

    private static final String TAG = "SPaintHelper";
    static final boolean DEBUG = false;

    private Context mContext;

    private Paint mPaint;
    private Canvas mCanvas;
    private Rect mSrcRect, mDstRect;

    private PorterDuffXfermode mPorterDuffXfermodeDstIn;
    private PorterDuffXfermode mPorterDuffXfermodeDstOver;

    public SPaintHelper(Context context) {
        mContext = context;

        mPaint = new Paint();
        mCanvas = new Canvas();

        mSrcRect = new Rect();
        mDstRect = new Rect();

        mPorterDuffXfermodeDstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mPorterDuffXfermodeDstOver = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    }

    /**
     * A resource id of 0 or below means no drawable: no source returns null, and no mask recolors
     * without one. A drawable that is not a BitmapDrawable fails the cast with ClassCastException.
     */
    public Bitmap replaceColor(@DrawableRes int bitmapRes, int color, @DrawableRes int maskRes) {
        Bitmap bitmap = null;

        if ((mContext != null) && (bitmapRes > 0)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(mContext, bitmapRes);
            BitmapDrawable maskDrawable = null;
            if (maskRes > 0) {
                maskDrawable = (BitmapDrawable) ContextCompat.getDrawable(mContext, maskRes);
            }
            bitmap = replaceColor(bitmapDrawable, color, maskDrawable);
        }

        return bitmap;
    }

    public Bitmap replaceColor(BitmapDrawable bitmapDrawable, int color, BitmapDrawable maskDrawable) {
        if (bitmapDrawable == null) {
            return null;
        }

        // The result has the source bitmap's size, and ARGB_8888 keeps the alpha that the
        // compositing produces.
        Bitmap bitmap = Bitmap.createBitmap(bitmapDrawable.getBitmap().getWidth(), bitmapDrawable.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(bitmap);
        replaceColor(mCanvas, bitmapDrawable, color, maskDrawable);
        mCanvas.save();
        mCanvas.restore();

        return bitmap;
    }

    public void replaceColor(Canvas targetCanvas, @DrawableRes int bitmapRes, int color, @DrawableRes int maskRes) {
        if ((mContext != null) && (bitmapRes > 0)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(mContext, bitmapRes);
            BitmapDrawable maskDrawable = null;
            if (maskRes > 0) {
                maskDrawable = (BitmapDrawable) ContextCompat.getDrawable(mContext, maskRes);
            }
            replaceColor(targetCanvas, bitmapDrawable, color, maskDrawable);
        }
    }

    public void replaceColor(Canvas targetCanvas, BitmapDrawable bitmapDrawable, int color, BitmapDrawable maskDrawable) {
        if ((targetCanvas == null) || (bitmapDrawable == null)) {
            return;
        }

        Bitmap sourceBitmap = bitmapDrawable.getBitmap();
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int flags = Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG;
        // The off-screen layer is bounded to the source size at the canvas origin. This makes the
        // transfer modes below blend only with the layer's own pixels, not with what the target
        // canvas already holds. restoreToCount then draws the finished layer onto the target.
        int saveCount = targetCanvas.saveLayer(0, 0, width, height, null, flags);
        mPaint.setFilterBitmap(false);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        targetCanvas.drawRect(0, 0, width, height, mPaint);
        // DST_IN keeps the solid fill only where the source bitmap is opaque, scaled by its alpha.
        // The source's own colors are dropped, so a half-transparent pixel becomes the fill color
        // at half alpha.
        mPaint.setXfermode(mPorterDuffXfermodeDstIn);
        targetCanvas.drawBitmap(Bitmap.createBitmap(sourceBitmap), 0, 0, mPaint);
        if (maskDrawable != null) {
            Bitmap maskBitmap = maskDrawable.getBitmap();
            // DST_OVER draws the mask behind the recolored pixels, so the mask shows only where
            // they are transparent or translucent. The mask is stretched to the source size, so a
            // 32x32 mask over a 64x64 source is scaled up twice.
            mPaint.setXfermode(mPorterDuffXfermodeDstOver);
            mSrcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
            mDstRect.set(0, 0, width, height);
            targetCanvas.drawBitmap(maskBitmap, mSrcRect, mDstRect, mPaint);
        }
        // Clearing the transfer mode keeps later draws with the shared paint from compositing. The
        // color and filter settings stay as set here.
        mPaint.setXfermode(null);
        targetCanvas.restoreToCount(saveCount);
    }

}
