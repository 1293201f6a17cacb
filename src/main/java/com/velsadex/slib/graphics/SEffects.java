/*
 * Draws a watermark directly onto a mutable bitmap: either a caption over a translucent band along
 * the bottom edge, or a logo in the bottom-left corner. Both overloads change the bitmap they are
 * given and return nothing. They skip drawing silently when the bitmap is null or immutable, when
 * the logo is null, or when the bitmap is too small for the mark.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velsadex.slib.utils.SScreen;

/** 图片可绘制的效果助手
 *
 */

public class SEffects {

    private static final String TAG = "SEffects";
    private static final boolean DEBUG = false;

    public static void printWaterMark(Bitmap mutableBitmap, String waterMark) {
        if ((mutableBitmap != null) && mutableBitmap.isMutable()) {
            // The bitmap must be taller than the 88-pixel band and wider than 200 pixels. For a
            // 1080x720 bitmap, the band covers y 632 to 720. The gray shadow's baseline sits at x
            // 32, y 702 and the white text's at x 30, y 700, so the shadow shows 2 pixels right of
            // and below the text.
            if ((mutableBitmap.getWidth() > 200) && (mutableBitmap.getHeight() > 88)) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                Canvas canvas = new Canvas(mutableBitmap);
                paint.setColor(0x33000000);
                canvas.drawRect(0, mutableBitmap.getHeight() - 88, mutableBitmap.getWidth(),
                        mutableBitmap.getHeight(), paint);

                paint.setTextSize(48);
                paint.setColor(Color.GRAY);
                canvas.drawText(waterMark, 32, mutableBitmap.getHeight() - 20 + 2, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(waterMark, 30, mutableBitmap.getHeight() - 20, paint);
                canvas.save();
            }
        }
    }

    public static void printWaterMark(Bitmap mutableBitmap, Bitmap logo) {
        if ((mutableBitmap != null) && mutableBitmap.isMutable() && (logo != null)) {
            // The logo's pixel size goes through SScreen.pxToDp, and that result, truncated to
            // int, becomes the drawn box. The whole logo is scaled into this box, 20 pixels from
            // the left and bottom edges.
            float logoWidth = SScreen.pxToDp(logo.getWidth());
            float logoHeight = SScreen.pxToDp(logo.getHeight());
            if ((mutableBitmap.getWidth() > logoWidth + 20) && (mutableBitmap.getHeight() > logoHeight + 20)) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                Canvas canvas = new Canvas(mutableBitmap);

                Rect srcRect = new Rect(0, 0, logo.getWidth(), logo.getHeight());
                float top = mutableBitmap.getHeight() - logoHeight - 20;
                Rect dstRect = new Rect(20, (int) top,
                        (int) logoWidth + 20, (int) (top + logoHeight));
                canvas.drawBitmap(logo, srcRect, dstRect, paint);
                canvas.save();
            }
        }
    }

}
