/*
 * Checks the centers SCanvas.drawHoneycomb hands its callback, which records each cell's center
 * and returns the color to fill it with. The vertical step between consecutive centers in a line
 * shows the spacing that the radius and margin produce.
 */
package com.velsadex.slib.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SCanvasTest {
    @Test
    public void areaHoneycombSpacesCentersWithinALineLikeTheLines() {
        final List<Point> centers = new ArrayList<>();
        // The 100 by 100 bitmap only gives the canvas somewhere to draw; the test reads the
        // centers from the callback.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        SCanvas.drawHoneycomb(canvas, new RectF(0, 0, 100, 100), true, 0, 0, 10, 4, new Paint(),
                (cx, cy) -> {
                    centers.add(new Point(cx, cy));
                    return Color.RED;
                });
        // r 10 and margin 4 lay the lines out 12 * sqrt(3) apart, so each center in a line lies
        // 3 * 12 / 2 = 18 below the one before it
        assertEquals(new Point(0, 0), centers.get(0));
        assertEquals(18, centers.get(1).y);
    }
}
