/*
 * Lets a screen or view recolour its parts per theme mode. Helper keeps the registrations as a
 * list of view id, colour resource, target and mode. updateColorfulMode walks that list, looks
 * each id up under the given Activity or View, and applies only the colours of the matching mode.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A view that recolours parts of itself per colourful (theme) mode: view id -> colour resource per
 * mode.
 */
public interface SColorfulModeInterface {

    // What part of the view the colour goes to.
    enum ColorfulType {
        BACKGROUND,
        TEXT,
        IMAGE
    }

    void addColorfulItem(int viewId, int colorResId, ColorfulType type, int colorfulMode);

    void updateColorfulMode(int colorfulMode);

    /**
     * Keeps the registry and applies it.
     */
    class Helper {

        /**
         * One registration; the combination of viewId, type and colorfulMode is unique in
         * mItemList.
         */
        private static class ColorfulItem {
            int viewId;
            int colorResId;
            ColorfulType type;
            int colorfulMode;
        }

        private final ArrayList<ColorfulItem> mItemList = new ArrayList<>();

        public Helper() {
        }

        /**
         * One colour per view id, type and mode; a later call replaces the colour.
         */
        public void addColorfulItem(int viewId, int colorResId, ColorfulType type, int colorfulMode) {
            // A linear scan: for example, registering view A, TEXT, mode 1 with red and then with
            // blue leaves one item, now blue.
            for (ColorfulItem item : mItemList) {
                if (item.viewId == viewId && item.type == type && item.colorfulMode == colorfulMode) {
                    item.colorResId = colorResId;
                    return;
                }
            }
            ColorfulItem item = new ColorfulItem();
            item.viewId = viewId;
            item.colorResId = colorResId;
            item.type = type;
            item.colorfulMode = colorfulMode;
            mItemList.add(item);
        }

        /**
         * obj is an Activity or a View whose views get the colours of the given mode.
         */
        public void updateColorfulMode(Object obj, int colorfulMode) {
            for (ColorfulItem item : mItemList) {
                if (item.colorfulMode != colorfulMode) continue;
                View view = null;
                // Any other kind of obj finds no view, so every item is skipped and nothing
                // changes.
                if (obj instanceof Activity) {
                    view = ((Activity) obj).findViewById(item.viewId);
                } else if (obj instanceof View) {
                    view = ((View) obj).findViewById(item.viewId);
                }
                if (view == null) continue;

                // The colour is resolved on each update through the view's own context, so it
                // follows that context's resources.
                int color = ContextCompat.getColor(view.getContext(), item.colorResId);
                switch (item.type) {
                    case BACKGROUND:
                        view.setBackgroundColor(color);
                        break;
                    case TEXT:
                        // Items whose target does not fit the view's class are passed over without
                        // error, e.g. TEXT on a plain View.
                        if (view instanceof TextView) ((TextView) view).setTextColor(color);
                        break;
                    case IMAGE:
                        if (view instanceof ImageView) ((ImageView) view).setColorFilter(color);
                        break;
                }
            }
        }
    }
}
