/*
 * Listener type that STextOption takes through setOnOptionSelected and hands to its helper.
 */
package com.velsadex.slib.widget;

import android.view.View;

/**
 * Called when an option becomes the selected one, and on every click of it.
 */
public interface SOnOptionSelected {
    void onOptionSelected(View option);

    void onOptionClicked(View option);
}
