/*
 * Angle and distance helpers on PointF, using atan2 so each of the four quadrants gets its own
 * angle.
 */
package com.velsadex.slib.utils;

import android.graphics.PointF;

public class SGeometry {
    /**
     * Angle of the vector v from the x axis, in -PI..PI; (0, 1) gives PI / 2.
     */
    public static double radian(PointF v) {
        return Math.atan2(v.y, v.x);
    }

    /**
     * Angle of the vector from one point to the other.
     */
    public static double radian(PointF from, PointF to) {
        // E.g. from (1, 1) to (1, 3) gives PI / 2.
        return Math.atan2(to.y - from.y, to.x - from.x);
    }

    public static double distance(PointF a, PointF b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }
}
