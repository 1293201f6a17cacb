/*
 * Wraps an AdMob InterstitialAd whose app and unit ids come from the application's manifest
 * meta-data, and reports outcomes through AdEventHandler. The constructor initializes MobileAds
 * and starts the first load. show displays a loaded ad or reports ERR_NOT_READY_YET, and closing
 * an ad starts loading the next one before calling done. Without a unit id, or if the package
 * lookup fails, mInterstitialAd stays null, so every show reports not-ready.
 */
package com.velsadex.slib.ad.activity.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SInterstitialAd {

    private static final String TAG = "SInterstitialAd";
    private static final boolean DEBUG = true;

    private static void log(String message) {
        if (DEBUG) Log.i(TAG, message);
    }

    public interface AdEventHandler {
        void done();
        void fail(String event);
    }

    public static final String ERR_LOAD_FAIL = "LOAD_FAIL";
    public static final String ERR_NOT_READY_YET = "NOT_READY_YET";

    private static final String AD_APP_ID = "com.velsadex.ad.admob.appid";
    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.unitid";

    private int mTickCnt = -1;
    private InterstitialAd mInterstitialAd;
    private AdEventHandler mAdEventHandler;

    public SInterstitialAd(Context context, AdEventHandler handler) {
        // The handler is stored first so it is already in place for callbacks from the load
        // started below.
        mAdEventHandler = handler;
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appId = ai.metaData.getString(AD_APP_ID);
            String unitId = ai.metaData.getString(AD_UNIT_ID);
            log("appId: " + "***");
            log("unitId: " + "***");

            MobileAds.initialize(context, appId);
            // MobileAds is still initialized, but no ad object is created, so load and show have
            // nothing to act on.
            if (unitId == null || unitId.isEmpty())
                return;

            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(unitId);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    log("onAdClosed");
                    super.onAdClosed();
                    // A fresh load starts before done is called, so a later show can find an ad
                    // ready.
                    load();
                    if (mAdEventHandler != null)
                        mAdEventHandler.done();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    log("onAdFailedToLoad " + errorCode);
                    super.onAdFailedToLoad(errorCode);
                    if (mAdEventHandler != null) {
                        // Load failures are only reported; nothing here retries until the next
                        // close triggers a load.
                        mAdEventHandler.fail(ERR_LOAD_FAIL);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    log("onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    log("onAdOpened");
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    log("onAdLoaded");
                    super.onAdLoaded();
                }
            });

            load();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged and leaves the wrapper without an ad object.
            log(e.getMessage());
        }
    }

    private void load() {
        if (mInterstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Replaces the receiver of done and fail; passing null silences both.
     */
    public void setAdEventHandler(AdEventHandler handler) {
        mAdEventHandler = handler;
    }

    public void show() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            // The show time is stored before display, matching what SAdActivity records on its
            // blocked path.
            SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
            mInterstitialAd.show();
        } else {
            if (mAdEventHandler != null)
                mAdEventHandler.fail(ERR_NOT_READY_YET);
        }
    }

}
