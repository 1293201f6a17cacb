/*
 * tryShowAd ignores both arguments and returns false, so no result code 10002 ever comes from this
 * class.
 */
package com.velsadex.slib.ad.activity.ad;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Splash-ad screen. It stands in for a splash ad SDK that is not in the build, so no splash ad is
 * ever shown and SAdActivity falls back to the interstitial.
 */
public class STcSplashActivity extends SActivityBase {

    /**
     * Returns true after starting the splash screen for result 10002 on host, false when no
     * splash ad can be shown (always, without the SDK).
     */
    public static boolean tryShowAd(SActivityBase host, String serverFlags) {
        return false;
    }
}
