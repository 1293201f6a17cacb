/*
 * Wraps comparisons of the running API level with Build.VERSION_CODES constants, so callers can
 * guard newer platform calls with one named check.
 */
package com.velsadex.slib.android;

import android.os.Build;

/**
 * Version checks: each is true on the named release and later.
 */
public class SBuild {
    public static boolean isJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Each check uses >=, so on API 28 isOreo and isPie are both true, and so are all the older
     * checks.
     */
    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
