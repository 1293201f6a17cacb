/*
 * Ad activity that adds phone-state and location permissions to its request list when the stored
 * depoch differs from today's, then shows an ad when showAd runs. A server flag containing 'N'
 * closes it after a delay with no ad. Otherwise STcSplashActivity.tryShowAd is tried first, with
 * an AdMob interstitial from SInterstitialAd as the fallback.
 */
package com.velsadex.slib.ad.activity.ad;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velsadex.slib.activity.SAdActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAdActivity extends SAdActivityBase {

    private static final String TAG = "SAdActivity";
    private static final boolean DEBUG = true;

    private static void log(String message) {
        if (DEBUG) Log.i(TAG, message);
    }

    private SInterstitialAd mSInterstitialAd;
    /**
     * Records the time as if an ad had been shown, so the blocked path updates the same timestamp
     * as a real show.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
            close();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The depoch is saved right away, so later launches with the same value skip the
        // permission request.
        int depoch = SDateTime.getDepoch(SDateTime.getEpochTime());
        if (depoch != SConfigsBase.getLastAskAdPermissionsDepoch()) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            SConfigsBase.setLastAskAdPermissionsDepoch(depoch);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10002 ends the activity with RESULT_FIRST_USER.
        if (requestCode == 10002) {
            setResult(RESULT_FIRST_USER);
            close();
        }
    }

    @Override
    protected void showAd() {
        super.showAd();

        String flags = SConfigsBase.getServerFlags();
        log("flags: " + flags);
        // Any 'N' anywhere in the flags string blocks ads; null or empty flags let them through.
        if (flags != null && !flags.isEmpty() && flags.indexOf('N') >= 0) {
            log("SAdActivity SYS Not allow any ads");
            // Handler() binds to the calling thread's looper, so the close runs on this thread
            // after one second.
            new Handler().postDelayed(mRunnable, 1000);
            return;
        }

        if (!STcSplashActivity.tryShowAd(this, flags)) {
            log("try ADMOB now...");
            // The interstitial is created once and reused across showAd calls. Its constructor
            // only starts loading, so a show right after creation reports not-ready unless loading
            // has already finished.
            if (mSInterstitialAd == null) {
                mSInterstitialAd = new SInterstitialAd(this, new SInterstitialAd.AdEventHandler() {
                    @Override
                    public void done() {
                        log("done");
                        close();
                    }

                    @Override
                    public void fail(String event) {
                        log("ERR: " + event);
                        // Only ERR_NOT_READY_YET closes the activity; ERR_LOAD_FAIL is logged and
                        // the activity stays open.
                        if (event.equals(SInterstitialAd.ERR_NOT_READY_YET)) {
                            close();
                        }
                    }
                });
            }
            mSInterstitialAd.show();
        }
    }
}
