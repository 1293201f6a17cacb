// Stand-in for the Google Play services ad SDK: no ad ever loads.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
