/*
 * Draws shapes onto an Android Canvas: a smoothed doodle path through a list of points, single
 * hexagons, a clipped grid of squares, and hexagon tilings laid out either as rings around a
 * center or filling a rectangle. Hexagon work goes through one of two DrawHexagonUnit strategies,
 * pointy-top (vertical) or flat-top (horizontal). Each strategy supplies the outline, neighbor
 * positions in six numbered directions, and the zigzag line layout used to fill an area. All
 * methods are static and reuse static Path, PointF and RectF scratch objects, so the next call
 * overwrites a returned path or point, and concurrent calls share that state. Optional callbacks
 * pick each cell's color, either by ring id or by center coordinate.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.List;

public class SCanvas {
    private static final String TAG = "SCanvas";
    private static final boolean DEBUG = false;

    /**
     * Used in hexagon geometry: with circumradius r, neighbor centers are SQRT3 * r apart and the
     * half-width across flats is SQRT3 * r / 2.
     */
    private static final float SQRT3 = (float)Math.sqrt(3);

    /**
     * Orientation strategy for hexagons; r is the circumradius for draw and the spacing radius for
     * the other methods. Directions run from 0 to 5, and any other value makes getRelatedCenter
     * return null.
     */
    private interface DrawHexagonUnit {
        void draw(Canvas canvas, float r, float cx, float cy, Paint paint);
        PointF getRelatedCenter(float lastCenterX, float lastCenterY, float r, int dir, int nth);
        int getCenterBounds(RectF bounds, RectF drawBounds, float offsetX, float offsetY, float r);
        PointF getLineStart(RectF bounds, PointF lineStartCenter, int dir, float r);
        int getNextDirInLine(int dir);
    }

    /**
     * Direction from the center to the first hexagon of each ring: straight right for vertical
     * units, straight up for horizontal ones.
     */
    private static final int DIR_LEVEL_INIT = 4;

    /**
     * Writes to logcat only when DEBUG is true, so with the constant false every message is
     * dropped.
     */
    private static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Scratch objects reused across calls: getRelatedCenter returns sPointF, getLineStart returns
     * sLineStartCenter, sCenter holds the current cell while a line is walked, and the bounds
     * helpers fill sCenterBounds.
     */
    private static PointF sPointF = new PointF();
    private static PointF sLineStartCenter = new PointF();
    private static PointF sCenter = new PointF();
    private static RectF sCenterBounds = new RectF();
    private static Path sDoodlePath = new Path();
    /**
     * Returns null for null or fewer than two points. Otherwise builds a curve through the
     * midpoints of consecutive points, using each interior point as the quadratic control, and
     * returns the shared sDoodlePath, which the next call resets.
     */
    public static Path getDoodlePath(List<PointF> vs) {
        if (vs == null || vs.size() <= 1) {
            return null;
        }
        sDoodlePath.reset();
        PointF prev = vs.get(0);
        for (int i = 0; i < vs.size(); i++) {
            PointF v = vs.get(i);
            if (i == 0) {
                sDoodlePath.moveTo(v.x, v.y);
            } else {
                // For points A, B, C this gives moveTo A, then quadTo(A, mid AB), which is a
                // straight piece, then quadTo(B, mid BC), so the corner at B is rounded.
                sDoodlePath.quadTo(prev.x, prev.y, (prev.x + v.x) / 2, (prev.y + v.y) / 2);
            }
            prev = v;
        }
        // The curve stops at the last midpoint, so a final straight segment reaches the last point
        // itself.
        sDoodlePath.lineTo(prev.x, prev.y);
        return sDoodlePath;
    }

    private static Path sHexagonUnitPath = new Path();
    /**
     * Vertical gives a pointy-top hexagon with vertices at cy - r and cy + r and width SQRT3 * r;
     * horizontal gives a flat-top one with vertices at cx - r and cx + r. Does nothing for a null
     * canvas or paint.
     */
    public static void drawHexagon(Canvas canvas, float r, float cx, float cy, boolean vertical, Paint paint) {
        if (canvas == null || paint == null) {
            return;
        }

        sHexagonUnitPath.reset();
        if (vertical) {
            sHexagonUnitPath.moveTo(cx, cy - r);
            sHexagonUnitPath.lineTo(cx + SQRT3 * r / 2, cy - r / 2);
            sHexagonUnitPath.lineTo(cx + SQRT3 * r / 2, cy + r / 2);
            sHexagonUnitPath.lineTo(cx, cy + r);
            sHexagonUnitPath.lineTo(cx - SQRT3 * r / 2, cy + r / 2);
            sHexagonUnitPath.lineTo(cx - SQRT3 * r / 2, cy - r / 2);
            sHexagonUnitPath.lineTo(cx, cy - r);
        } else {
            sHexagonUnitPath.moveTo(cx - r, cy);
            sHexagonUnitPath.lineTo(cx - r / 2, cy + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx + r / 2, cy + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx + r, cy);
            sHexagonUnitPath.lineTo(cx + r / 2, cy - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx - r / 2, cy - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx - r, cy);
        }
        canvas.drawPath(sHexagonUnitPath, paint);
    }

    /**
     * Finds the first grid center whose cell still reaches the area, with centers on multiples of
     * r in offset coordinates. Returns the shared sCenterBounds, whose right and bottom extend
     * half a cell so the last partial cell is included.
     */
    private static RectF getSquareMatrixBoundsCenter(RectF area, float offsetX, float offsetY, float r) {
        // Example: area.left 0, offsetX 0 and r 12 give ceil(-6 / 12) = ceil(-0.5) = 0, so the
        // first center is at 0 and its cell spans -6 to 6.
        float left = (float) Math.ceil((double) (area.left + offsetX - r / 2) / r) * r - offsetX;
        float top = (float) Math.ceil((double) (area.top + offsetY - r / 2) / r) * r - offsetY;
        sCenterBounds.set(left, top, area.right + r / 2, area.bottom + r / 2);
        return sCenterBounds;
    }

    public static interface ColorByCenterCallback {
        int getColor(int cx, int cy);
    }

    /**
     * Tiles the area with r-sized squares on a grid anchored at -offsetX, -offsetY, so changing
     * the offsets scrolls the grid. Edge cells are cut to the area, and each square is colored by
     * the callback or black.
     */
    public static void drawSquareMatrix(Canvas canvas, RectF area, float offsetX, float offsetY, float r, float margin, Paint paint, ColorByCenterCallback callback) {
        if (canvas == null || area == null || r <= 0 || paint == null) {
            return;
        }
        if (margin < 0) {
            margin = 0f;
        }
        // squares keep their size r, centers are r + margin apart
        float step = r + margin;
        // Example: area 0 to 100, r 10, margin 2 and offsets 0 give step 12 and centers 0, 12,
        // ..., 96, nine per row; the first square is cut from -5 to 0.
        RectF centerRect = getSquareMatrixBoundsCenter(area, offsetX, offsetY, step);
        for (float cy = centerRect.top; cy < centerRect.bottom; cy += step) {
            for (float cx = centerRect.left; cx < centerRect.right; cx += step) {
                float left = cx - r / 2;
                if (left < area.left) {
                    left = area.left;
                }
                float top = cy - r / 2;
                if (top < area.top) {
                    top = area.top;
                }
                float right = cx + r / 2;
                if (right > area.right) {
                    right = area.right;
                }
                float bottom = cy + r / 2;
                if (bottom > area.bottom) {
                    bottom = area.bottom;
                }
                int color = Color.BLACK;
                if (callback != null) {
                    // The callback receives the center in offset coordinates, rounded to the
                    // nearest int for non-negative values.
                    color = callback.getColor((int) (offsetX + cx + 0.5f), (int) (offsetY + cy + 0.5f));
                }
                paint.setColor(color);
                // Edges are rounded to whole pixels so that neighboring squares line up without
                // seams.
                canvas.drawRect((int) (left + 0.5f), (int) (top + 0.5f), (int) (right + 0.5f), (int) (bottom + 0.5f), paint);
            }
        }
    }

    /**
     * ringCount is the number of rings including the center: 1 draws only id 0, and ringCount
     * rings draw 1 + 3 * ringCount * (ringCount - 1) hexagons, 19 for ringCount = 3. The paint is
     * left with the last hexagon's color.
     */
    public static void drawHoneycomb(Canvas canvas, float r, float cx, float cy, boolean vertical, float margin, int ringCount, Paint paint, ColorByIdCallback callback) {
        // Nothing is drawn for a null canvas, fewer than one ring, a non-positive r or a null
        // paint.
        if (canvas == null || ringCount < 1) {
            return;
        }
        if (r <= 0 || paint == null) {
            return;
        }
        if (margin < 0) {
            margin = 0f;
        }
        // hexagons keep their size r, centers are laid out with r + margin / 2
        float step = r + margin / 2;

        float cornerCx;
        float cornerCy;

        DrawHexagonUnit drawHexagonUnit;
        if (vertical) {
            drawHexagonUnit = sDrawHexagonUnitVertical;
        } else {
            drawHexagonUnit = sDrawHexagonUnitHorizontal;
        }

        // Id 0 is the center hexagon, drawn before the ring loop, so ringCount 1 stops here.
        paint.setColor(callback != null ? callback.getColor(0) : Color.BLACK);
        drawHexagonUnit.draw(canvas, r, cx, cy, paint);
        for (int i = 1; i < ringCount; i++) {
            // Each ring i starts at a corner i steps away in DIR_LEVEL_INIT, then walks six sides
            // of i hexagons each.
            PointF p = drawHexagonUnit.getRelatedCenter(cx, cy, step, DIR_LEVEL_INIT, i);
            if (p == null) {
                Log.d(TAG, "drawHoneycomb found wrong parameters!");
                return;
            }
            // Only the coordinates are kept, because p is the shared sPointF and the next
            // getRelatedCenter call overwrites it; cornerCx and cornerCy hold the corner the current
            // side is measured from.
            cornerCx = p.x;
            cornerCy = p.y;

            // Side j / i is walked in direction j / i, and nth counts hexagons along it. For i =
            // 2, j 0 and 1 move 1 and 2 steps from the corner in direction 0; j 2 and 3 then move
            // in direction 1 from the new corner.
            for (int j = 0; j < 6 * i; j++) {
                int color = Color.BLACK;
                // (i - 1) * i is always even, so the integer division is exact: ring 1 uses ids 1
                // to 6 and ring 2 uses 7 to 18.
                int id = 1 + (i - 1) * i / 2 * 6 + j; // ids of the inner rings come first
                if (callback != null) {
                    color = callback.getColor(id);
                }
                paint.setColor(color);
                drawHexagonUnit.draw(canvas, r, p.x, p.y, paint);
                // The last hexagon of a ring needs no successor, since one more step would land
                // back on the ring's start.
                if (j < (i * 6 - 1)) {
                    int nth = j % i + 1;
                    p = drawHexagonUnit.getRelatedCenter(cornerCx, cornerCy, step, j / i, nth);
                    if (p == null) {
                        Log.d(TAG, "drawHoneycomb found wrong parameters!");
                        return;
                    }
                    // At the end of a side the corner moves there, so the next side is measured
                    // from it.
                    if (nth >= i) {
                        cornerCx = p.x;
                        cornerCy = p.y;
                    }
                }
            }
        }
    }

    /**
     * Fills area with hexagons of size r on a lattice shifted by cx, cy, drawn as zigzag lines:
     * columns for vertical units, rows for horizontal ones. The callback receives each center in
     * shifted coordinates; without a callback cells are blue.
     */
    public static void drawHoneycomb(Canvas canvas, RectF area, boolean vertical, float cx, float cy, float r, float margin, Paint paint, ColorByCenterCallback callback) {
        if (canvas == null || area == null || r <= 0 || paint == null) {
            return;
        }
        if (margin < 0) {
            margin = 0f;
        }
        float step = r + margin / 2;

        DrawHexagonUnit drawHexagonUnit;
        if (vertical) {
            drawHexagonUnit = sDrawHexagonUnitVertical;
        } else {
            drawHexagonUnit = sDrawHexagonUnitHorizontal;
        }

        // The clip stays on the canvas after return, since nothing here saves or restores it.
        canvas.clipRect(area);
        // Fills sCenterBounds with a lattice-aligned box one step larger than area on the right
        // and bottom. Returns the starting direction that getLineStart and the zigzag use.
        int dir = drawHexagonUnit.getCenterBounds(sCenterBounds, area, cx, cy, step);
        PointF p = null;
        while (true) {
            // Passing the previous start lets getLineStart move one line over; null asks for the
            // first line.
            p = drawHexagonUnit.getLineStart(sCenterBounds, p, dir, step);
            if (p == null) {
                break;
            }

            int tempDir = dir;
            PointF v = p;
            while (v != null) {
                int color = Color.BLUE;
                if (callback != null) {
                    color = callback.getColor((int) (cx + v.x + 0.5f), (int) (cy + v.y + 0.5f));
                }
                paint.setColor(color);
                drawHexagonUnit.draw(canvas, r, v.x, v.y, paint);

                // Steps alternate between directions 0 and 5: down-left and down-right for
                // vertical units, down-right and up-right for horizontal ones.
                tempDir = drawHexagonUnit.getNextDirInLine(tempDir);
                v = drawHexagonUnit.getRelatedCenter(v.x, v.y, step, tempDir, 1);
                // Only the right and bottom edges end a line, because each zigzag moves only down
                // (vertical) or only right (horizontal).
                if (v == null || v.x > sCenterBounds.right || v.y > sCenterBounds.bottom) {
                    v = null;
                } else {
                    // Copied out of sPointF so that v stays separate from the object the next
                    // getRelatedCenter call rewrites.
                    sCenter.set(v.x, v.y);
                    v = sCenter;
                }
            }
        };
    }

    public static interface ColorByIdCallback {
        int getColor(int id);
    }

    /**
     * Pointy-top hexagons. Each direction moves SQRT3 * r * nth: 0 down-left, 1 left, 2 up-left, 3
     * up-right, 4 right, 5 down-right, with y growing downward.
     */
    private static DrawHexagonUnit sDrawHexagonUnitVertical = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float r, float cx, float cy, Paint paint) {
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(cx, cy - r);
            sHexagonUnitPath.lineTo(cx + SQRT3 * r / 2, cy - r / 2);
            sHexagonUnitPath.lineTo(cx + SQRT3 * r / 2, cy + r / 2);
            sHexagonUnitPath.lineTo(cx, cy + r);
            sHexagonUnitPath.lineTo(cx - SQRT3 * r / 2, cy + r / 2);
            sHexagonUnitPath.lineTo(cx - SQRT3 * r / 2, cy - r / 2);
            sHexagonUnitPath.lineTo(cx, cy - r);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public PointF getRelatedCenter(float lastCenterX, float lastCenterY, float r, int dir, int nth) {
            // the center is left unchanged when nth is not positive
            if (nth > 0) {
                switch (dir) {
                    case 0:
                        lastCenterX -= SQRT3 * r * nth / 2;
                        lastCenterY += 3 * r * nth / 2;
                        break;
                    case 1:
                        lastCenterX -= SQRT3 * r * nth;
                        break;
                    case 2:
                        lastCenterX -= SQRT3 * r * nth / 2;
                        lastCenterY -= 3 * r * nth / 2;
                        break;
                    case 3:
                        lastCenterX += SQRT3 * r * nth / 2;
                        lastCenterY -= 3 * r * nth / 2;
                        break;
                    case 4:
                        lastCenterX += SQRT3 * r * nth;
                        break;
                    case 5:
                        lastCenterX += SQRT3 * r * nth / 2;
                        lastCenterY += 3 * r * nth / 2;
                        break;
                    default:
                        return null;
                }
            }
            sPointF.set(lastCenterX, lastCenterY);
            return sPointF;
        }

        // Aligns left and right to multiples of SQRT3 * rr / 2 and top and bottom to multiples of
        // 3 * rr / 2 in offset coordinates, then shifts back by the offsets. Example: rr 10,
        // offsets 0 and area 0 to 100 give x indexes 0 to 13 (right about 112.6), top 0 and bottom
        // 120, and the method returns 5 because index 0 is even.
        @Override
        public int getCenterBounds(RectF bounds, RectF drawBounds, float offsetX, float offsetY, float rr) {
            // centers are SQRT3 * rr / 2 apart horizontally and 3 * rr / 2 apart vertically
            float stepY = 3 * rr / 2;
            int xIndexFrom = (int) Math.floor((offsetX + drawBounds.left) / ((double) SQRT3 * rr / 2));
            int xIndexTo = (int) Math.ceil((offsetX + drawBounds.right) / ((double) SQRT3 * rr / 2) + 1);
            float top = (float) Math.floor((offsetY + drawBounds.top) / (double) stepY) * stepY - offsetY;
            float bottom = (float) Math.ceil((offsetY + drawBounds.bottom) / (double) stepY + 1) * stepY - offsetY;
            bounds.set(xIndexFrom * (SQRT3 * rr / 2) - offsetX, top, xIndexTo * (SQRT3 * rr / 2) - offsetX, bottom);
            return (xIndexFrom % 2 == 0) ? 5 : 0;
        }

        // Lines are columns, each next one SQRT3 * rr to the right at the same top; null once past
        // the right bound. With dir 0 the first start moves half a column in and its first step
        // goes right; with dir 5 it starts at bounds.left and first steps left of it.
        @Override
        public PointF getLineStart(RectF bounds, PointF last, int dir, float rr) {
            float cx, cy;
            if (last == null) {
                cx = bounds.left;
                cy = bounds.top;
                if (dir == 0) {
                    cx += rr * SQRT3 / 2;
                }
            } else {
                cx = last.x + rr * SQRT3;
                cy = last.y;
            }
            if (cx > bounds.right) {
                return null;
            }
            sLineStartCenter.set(cx, cy);
            return sLineStartCenter;
        }

        // Any direction other than 0 maps to 0, so only 0 and 5 alternate.
        @Override
        public int getNextDirInLine(int dir) {
            if (dir == 0) {
                return 5;
            } else {
                return 0;
            }
        }
    };

    /**
     * Flat-top hexagons. Each direction moves SQRT3 * r * nth: 0 down-right, 1 down, 2 down-left,
     * 3 up-left, 4 up, 5 up-right.
     */
    private static DrawHexagonUnit sDrawHexagonUnitHorizontal = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float r, float cx, float cy, Paint paint) {
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(cx - r, cy);
            sHexagonUnitPath.lineTo(cx - r / 2, cy + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx + r / 2, cy + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx + r, cy);
            sHexagonUnitPath.lineTo(cx + r / 2, cy - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx - r / 2, cy - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(cx - r, cy);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public PointF getRelatedCenter(float lastCenterX, float lastCenterY, float r, int dir, int nth) {
            // the center is left unchanged when nth is not positive
            if (nth > 0) {
                switch (dir) {
                    case 0:
                        lastCenterX += 3 * r * nth / 2;
                        lastCenterY += SQRT3 * r * nth / 2;
                        break;
                    case 1:
                        lastCenterY += SQRT3 * r * nth;
                        break;
                    case 2:
                        lastCenterX -= 3 * r * nth / 2;
                        lastCenterY += SQRT3 * r * nth / 2;
                        break;
                    case 3:
                        lastCenterX -= 3 * r * nth / 2;
                        lastCenterY -= SQRT3 * r * nth / 2;
                        break;
                    case 4:
                        lastCenterY -= SQRT3 * r * nth;
                        break;
                    case 5:
                        lastCenterX += 3 * r * nth / 2;
                        lastCenterY -= SQRT3 * r * nth / 2;
                        break;
                    default:
                        return null;
                }
            }
            sPointF.set(lastCenterX, lastCenterY);
            return sPointF;
        }

        // Mirror of the vertical bounds with the axes swapped; the returned direction is reversed,
        // 0 for an even first row index and 5 for an odd one.
        @Override
        public int getCenterBounds(RectF bounds, RectF drawBounds, float offsetX, float offsetY, float rr) {
            // centers are 3 * rr / 2 apart horizontally and SQRT3 * rr / 2 apart vertically
            float stepX = 3 * rr / 2;
            float left = (float) Math.floor((offsetX + drawBounds.left) / (double) stepX) * stepX - offsetX;
            int yIndexFrom = (int) Math.floor((offsetY + drawBounds.top) / ((double) SQRT3 * rr / 2));
            float right = (float) Math.ceil((offsetX + drawBounds.right) / (double) stepX + 1) * stepX - offsetX;
            int yIndexTo = (int) Math.ceil((offsetY + drawBounds.bottom) / ((double) SQRT3 * rr / 2) + 1);
            bounds.set(left, yIndexFrom * (SQRT3 * rr / 2) - offsetY, right, yIndexTo * (SQRT3 * rr / 2) - offsetY);
            return (yIndexFrom % 2 == 0) ? 0 : 5;
        }

        // Lines are rows, each next one SQRT3 * rr lower; null once past the bottom. With dir 0
        // the first start moves down half a row, so its first step (direction 5) climbs back to
        // the top; with dir 5 it starts at the top and steps down.
        @Override
        public PointF getLineStart(RectF bounds, PointF last, int dir, float rr) {
            float cx, cy;
            if (last == null) {
                cx = bounds.left;
                cy = bounds.top;
                if (dir == 0) {
                    cy += rr * SQRT3 / 2;
                }
            } else {
                cx = last.x;
                cy = last.y + rr * SQRT3;
            }
            if (cy > bounds.bottom) {
                return null;
            }
            sLineStartCenter.set(cx, cy);
            return sLineStartCenter;
        }

        @Override
        public int getNextDirInLine(int dir) {
            if (dir == 0) {
                return 5;
            } else {
                return 0;
            }
        }
    };

    /**
     * Renders the view's current drawing into a new ARGB_8888 bitmap of the given size, drawn from
     * the top-left corner. The view is not measured or laid out here, so it draws at its existing
     * size. createBitmap throws for a width or height that is not positive.
     */
    public static Bitmap convertViewToBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
