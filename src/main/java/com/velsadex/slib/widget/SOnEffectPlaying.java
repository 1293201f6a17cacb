/*
 * Callback that SSidePanelInterface.Helper fires around each slide; a slide that is cancelled gets
 * no onEffectEnd.
 */
package com.velsadex.slib.widget;

import android.view.View;

/**
 * Called when a side panel starts and ends sliding out (hiding true) or back in.
 */
public interface SOnEffectPlaying {
    void onEffectStart(View view, boolean hiding);

    void onEffectEnd(View view, boolean hiding);
}
