// Stand-in for the Google Play services ad SDK: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    // The SDK's "no fill" error code.
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    // Every load fails: there is never an ad to show.
    public void loadAd(AdRequest request) {
        if (mListener != null) mListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
