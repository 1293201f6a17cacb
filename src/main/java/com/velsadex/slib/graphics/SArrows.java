/*
 * Draws an arrow from one point to another on a Canvas by stretching a fixed model outline along
 * the line and scaling the head separately. Each model is stored as vertex coordinates plus a
 * matching table of (length, angle) pairs, and HEAD_VECTORS and TAIL_VECTORS pick the tables by
 * arrow id. drawArrow works out the stretch ratio and the head size, then has setPath rebuild the
 * static head and tail paths for the current direction and fills them with each paint. The paths
 * and the control point are static and reset on every call, so each drawArrow call overwrites the
 * shapes from the previous call.
 */
package com.velsadex.slib.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.velsadex.slib.utils.SGeometry;

public class SArrows {
    private static final String TAG = "SArrows";
    private static final boolean DEBUG = false;

    /**
     * Arrow ids index both HEAD_VECTORS and TAIL_VECTORS. ARROW_ID_MAX is their count and the
     * upper bound checked in drawArrow.
     */
    public static final int ARROW_ID_CHIC = 0;
    public static final int ARROW_ID_THICK = 1;
    public static final int ARROW_ID_THIN = 2;
    public static final int ARROW_ID_PIN = 3;
    public static final int ARROW_ID_MAX = 4;

    private static final float PATH_TYPE_ARC_CIRCLE = -1.0f;

    /**
     * Model outline with the tip listed first at (0, 625). The tip's length, 625, is the reference
     * length that drawArrow divides the distance by.
     */
    private static final PointF VERTICES_CHIC[] = {
            new PointF(0, 625),
            new PointF(98, 464),
            new PointF(33, 477),
            new PointF(10, 0),
            new PointF(10, -10),
            new PointF(0, -10),
            new PointF(-10, -10),
            new PointF(-10, 0),
            new PointF(-33, 477),
            new PointF(-98, 464)
    };

    /**
     * Each entry holds one vertex's length in x and its angle from SGeometry.radian in y. Entries
     * 4 and 6 store a negated length, which setPath reads as a curve control point rather than a
     * corner.
     */
    private static final PointF VECTORS_CHIC[] = {
            new PointF(VERTICES_CHIC[0].length(), (float)SGeometry.radian(VERTICES_CHIC[0])),
            new PointF(VERTICES_CHIC[1].length(), (float)SGeometry.radian(VERTICES_CHIC[1])),
            new PointF(VERTICES_CHIC[2].length(), (float)SGeometry.radian(VERTICES_CHIC[2])),
            new PointF(VERTICES_CHIC[3].length(), (float)SGeometry.radian(VERTICES_CHIC[3])),
            new PointF(-VERTICES_CHIC[4].length(), (float)SGeometry.radian(VERTICES_CHIC[4])),
            new PointF(VERTICES_CHIC[5].length(), (float)SGeometry.radian(VERTICES_CHIC[5])),
            new PointF(-VERTICES_CHIC[6].length(), (float)SGeometry.radian(VERTICES_CHIC[6])),
            new PointF(VERTICES_CHIC[7].length(), (float)SGeometry.radian(VERTICES_CHIC[7])),
            new PointF(VERTICES_CHIC[8].length(), (float)SGeometry.radian(VERTICES_CHIC[8])),
            new PointF(VERTICES_CHIC[9].length(), (float)SGeometry.radian(VERTICES_CHIC[9]))
    };

    private static final PointF VERTICES_THICK[] = {
            new PointF(0, 497),
            new PointF(52, 418),
            new PointF(14, 418),
            new PointF(14, 0),
            new PointF(-14, 0),
            new PointF(-14, 418),
            new PointF(-52, 418)
    };

    private static final PointF VECTORS_THICK[] = {
            new PointF(VERTICES_THICK[0].length(), (float)SGeometry.radian(VERTICES_THICK[0])),
            new PointF(VERTICES_THICK[1].length(), (float)SGeometry.radian(VERTICES_THICK[1])),
            new PointF(VERTICES_THICK[2].length(), (float)SGeometry.radian(VERTICES_THICK[2])),
            new PointF(VERTICES_THICK[3].length(), (float)SGeometry.radian(VERTICES_THICK[3])),
            new PointF(VERTICES_THICK[4].length(), (float)SGeometry.radian(VERTICES_THICK[4])),
            new PointF(VERTICES_THICK[5].length(), (float)SGeometry.radian(VERTICES_THICK[5])),
            new PointF(VERTICES_THICK[6].length(), (float)SGeometry.radian(VERTICES_THICK[6]))
    };

    private static final PointF VERTICES_THIN[] = {
            new PointF(0, 597),
            new PointF(70, 527),
            new PointF(54, 510),
            new PointF(12, 551),
            new PointF(12, 0),
            new PointF(-12, 0),
            new PointF(-12, 551),
            new PointF(-54, 510),
            new PointF(-70, 527)
    };

    private static final PointF VECTORS_THIN[] = {
            new PointF(VERTICES_THIN[0].length(), (float)SGeometry.radian(VERTICES_THIN[0])),
            new PointF(VERTICES_THIN[1].length(), (float)SGeometry.radian(VERTICES_THIN[1])),
            new PointF(VERTICES_THIN[2].length(), (float)SGeometry.radian(VERTICES_THIN[2])),
            new PointF(VERTICES_THIN[3].length(), (float)SGeometry.radian(VERTICES_THIN[3])),
            new PointF(VERTICES_THIN[4].length(), (float)SGeometry.radian(VERTICES_THIN[4])),
            new PointF(VERTICES_THIN[5].length(), (float)SGeometry.radian(VERTICES_THIN[5])),
            new PointF(VERTICES_THIN[6].length(), (float)SGeometry.radian(VERTICES_THIN[6])),
            new PointF(VERTICES_THIN[7].length(), (float)SGeometry.radian(VERTICES_THIN[7])),
            new PointF(VERTICES_THIN[8].length(), (float)SGeometry.radian(VERTICES_THIN[8]))
    };

    /**
     * The pin head is just two points on the axis. setPath's two-entry branch turns them into a
     * circle.
     */
    private static final PointF VERTICES_PIN[] = {
            new PointF(0, 487),
            new PointF(0, 455)
    };

    private static final PointF HEAD_VECTORS_PIN[] = {
            new PointF(VERTICES_PIN[0].length(), (float)SGeometry.radian(VERTICES_PIN[0])),
            new PointF(VERTICES_PIN[1].length(), (float)SGeometry.radian(VERTICES_PIN[1]))
    };

    private static final PointF HEAD_VECTORS[][] = {
            VECTORS_CHIC,
            VECTORS_THICK,
            VECTORS_THIN,
            HEAD_VECTORS_PIN
    };

    /**
     * The pin's shaft is a separate closed outline from x = -7 to x = 7, drawn with the same
     * paints as the head.
     */
    private static final PointF TAIL_VERTICES_PIN[] = {
            new PointF(-7, 455),
            new PointF(-7, 0),
            new PointF(7, 0),
            new PointF(7, 455)
    };

    private static final PointF TAIL_VECTORS_PIN[] = {
            new PointF(TAIL_VERTICES_PIN[0].length(), (float)SGeometry.radian(TAIL_VERTICES_PIN[0])),
            new PointF(TAIL_VERTICES_PIN[1].length(), (float)SGeometry.radian(TAIL_VERTICES_PIN[1])),
            new PointF(TAIL_VERTICES_PIN[2].length(), (float)SGeometry.radian(TAIL_VERTICES_PIN[2])),
            new PointF(TAIL_VERTICES_PIN[3].length(), (float)SGeometry.radian(TAIL_VERTICES_PIN[3]))
    };

    /**
     * Only the pin has a tail outline. A null entry leaves the tail path empty, so drawArrow draws
     * no tail.
     */
    private static final PointF TAIL_VECTORS[][] = {
            null,
            null,
            null,
            TAIL_VECTORS_PIN
    };

    /**
     * Every drawArrow call resets and rebuilds these, so calls running at the same time would
     * overwrite each other's shapes.
     */
    private static Path sPathHead = new Path();
    private static Path sPathTail = new Path();
    private static PointF sCtrlPoint = new PointF();

    public static void drawArrow(Canvas canvas, int arrowId, PointF from, PointF to, float sizeDp, Paint[] paints) {
        // Returns without drawing if any argument is null, the id is outside 0 to 3, or the size
        // is not positive.
        if (canvas == null ||
            arrowId < 0 || arrowId >= ARROW_ID_MAX ||
            from == null ||
            to == null ||
            sizeDp <= 0 ||
            paints == null) return;

        PointF[] headSrc = HEAD_VECTORS[arrowId];
        PointF[] tailSrc = TAIL_VECTORS[arrowId];
        double dist = SGeometry.distance(from, to);
        // rate is how far the model must stretch for its tip to reach the target. size grows with
        // the square root of rate, so the head grows more slowly than the shaft. For the chic
        // arrow at distance 2500, rate = 2500 / 625 = 4 and size = 2 × sizeDp.
        double rate = dist / headSrc[0].x;
        double size = Math.pow(rate, 0.5) * sizeDp;
        double radian = SGeometry.radian(from, to);
        setPath(sPathHead, headSrc, from, radian, headSrc[0].x, rate, size);
        sPathTail.reset();
        if (tailSrc != null) {
            // The tail uses the head's reference length, so both outlines stretch by the same
            // rate.
            setPath(sPathTail, tailSrc, from, radian, headSrc[0].x, rate, size);
        }

        // Paints are applied from last to first, so paints[0] is drawn last and ends up on top.
        // Null entries are skipped.
        for (int i = paints.length - 1; i >= 0; i--) {
            if (paints[i] == null) {
                continue;
            }
            canvas.drawPath(sPathHead, paints[i]);
            if (!sPathTail.isEmpty())
                canvas.drawPath(sPathTail, paints[i]);
        }
    }

    /**
     * ap must be non-null, while tp may be null and is then skipped. tp is drawn first, so ap
     * lands on top of it.
     */
    public static void drawArrow(Canvas canvas, int arrowId, PointF from, PointF to, float sizeDp, Paint ap, Paint tp) {
        if (ap == null)
            return;

        drawArrow(canvas, arrowId, from, to, sizeDp, new Paint[] {ap, tp});
    }

    private static void setPath(final Path path,
                                final PointF[] src,
                                final PointF pt,
                                final double angle,
                                final double r1,
                                final double rate,
                                final double s) {
        path.reset();

        final double HALF_PI = Math.PI /2;
        // r2 equals the distance from pt to the target, because rate was derived as that distance
        // divided by r1.
        final double r2 = r1 * rate;
        if (src.length > 2) {
            // d1 scales the head shape and equals sizeDp / sqrt(rate). At rate 4 and sizeDp 1 it
            // is 0.5, so the head is half its fully stretched size, which is twice the model size.
            final double d1 = s / rate;
            float startX=0, startY=0;
            PointF circlePoint=null;
            for (int i=0; i<src.length; i++) {
                PointF v = src[i];
                // Rotates the stored angle by a quarter turn before it is combined with the
                // from-to angle.
                double theta = v.y - HALF_PI;
                float r = v.x * (float) rate;
                // A negative length only marks a control point, so the position uses its
                // magnitude.
                if (r < 0) r = -r;
                double R;
                // Points within a quarter turn of the axis are scaled by d1 about the target end,
                // which lies at r2 along the axis. The head therefore grows or shrinks around the
                // tip while the shaft keeps its stretched length. The point is then converted back
                // to an angle and a radius.
                if (theta > -HALF_PI && theta < HALF_PI) {
                    double x = Math.sin(theta) * d1 * r;
                    double y = (1.0 - d1) * r2 + Math.cos(theta) * d1 * r;
                    theta = Math.atan(x/y);
                    R = x / Math.sin(theta);
                } else {
                    // Points at or beyond a quarter turn are scaled by d1 about pt instead.
                    R = r * d1;
                }
                float finalR = (float) R;
                float finalAngle = (float) (angle - theta);
                float x = pt.x + (float) (finalR * Math.cos(finalAngle));
                float y = pt.y + (float) (finalR * Math.sin(finalAngle));
                // a negative length marks the control point of the next curve
                if (v.x < 0) {
                    sCtrlPoint.set(x, y);
                    circlePoint = sCtrlPoint;
                } else {
                    if (path.isEmpty()) {
                        path.moveTo(x, y);
                        startX = x;
                        startY = y;
                    } else {
                        if (circlePoint != null) {
                            path.quadTo(circlePoint.x, circlePoint.y, x, y);
                            circlePoint = null;
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                }
            }
            // Closes the outline back to its first corner.
            path.lineTo(startX, startY);
        } else if (src.length == 2) {
            // two vectors describe a round head: its outer point and its radius
            float R = (float)(SGeometry.distance(src[1], src[0]) * s);
            // The circle's centre sits R short of the stretched tip, so its far edge touches the
            // target. At rate 2 the tip lies 487 × 2 = 974 from pt, so the centre is 974 - R from
            // pt.
            float r = src[0].x * (float)rate - R;
            float x = pt.x + (float)(r * Math.cos(angle));
            float y = pt.y + (float)(r * Math.sin(angle));
            path.moveTo(x, y);
            path.addCircle(x, y, R, Path.Direction.CCW);
        }
    }
}
