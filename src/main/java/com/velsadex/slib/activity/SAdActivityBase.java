/*
 * Runs an ad screen once per activity instance. onResume and the permission callback both lead to
 * showAd, and mAdStarted lets only the first of them through. Subclasses put the ad in showAd and
 * end with close.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.velsadex.slib.R;

/**
 * Base of the ad screen started through adActivityClass. It requests permissionList, then calls
 * showAd() once; close() ends the screen with a fade.
 */
public abstract class SAdActivityBase extends SActivityBase {

    /**
     * Not saved in the instance state, so a recreated activity starts at false and may show the ad
     * again.
     */
    private boolean mAdStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a permission request is out, the ad waits for its answer.
        if (!mAdStarted && !permissionsMissing) {
            mAdStarted = true;
            showAd();
        }
    }

    /**
     * The ad permissions are optional, so a refusal brings no prompt; the ad is shown either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (!mAdStarted) {
            mAdStarted = true;
            showAd();
        }
    }

    /**
     * Shows the ad; subclasses override it and call close() when done.
     */
    protected void showAd() {
    }

    protected void close() {
        finish();
        // Called right after finish, so the fade pair replaces the default closing animation.
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }
}
