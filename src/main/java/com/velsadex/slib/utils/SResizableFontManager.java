/*
 * Keeps a list of view ids, each with three font sizes, and applies one of the three to matching
 * TextViews in an Activity or View on request. Items are registered with addItem, and update picks
 * the size slot by selection. It skips entries whose size is out of range or whose view is
 * missing.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class SResizableFontManager {
    private static final String TAG = SResizableFontManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public SResizableFontManager() {
        mFontItemList.clear();
    }

    private static final int FONT_SIZE_MIN_IN_DP = 6;
    private static final int FONT_SIZE_MAX_IN_DP = 100;

    private ArrayList<FontItem> mFontItemList = new ArrayList<>();

    public class FontItem {
        int id;
        int[] fontSize = new int[3];
    }

    /**
     * Adds without a duplicate check and keeps the caller's array itself, so later changes to that
     * array show up in update.
     */
    public void addItem(int id, int[] fontSize) {
        FontItem item = new FontItem();

        item.id = id;
        item.fontSize = fontSize;

        mFontItemList.add(item);
    }

    /**
     * Ignores a second registration for an id already present.
     */
    public void addItem(int id, int small, int middle, int large) {
        int i = findItem(id);

        if (i < 0) {
            addItem(id, new int[] {small, middle, large});
        }
    }

    public void removeItem(int id) {
        int i = findItem(id);

        if (i >= 0) {
            mFontItemList.remove(i);
        }
    }

    /**
     * Linear scan that returns the index of the first item with this id, or -1.
     */
    private int findItem(int id) {
        int i = 0;

        while (i < mFontItemList.size()) {
            if (mFontItemList.get(i).id == id) {
                break;
            }
            i++;
        }

        if (i >= mFontItemList.size()) {
            i = -1;
        }

        return i;
    }

    public void update(Object obj, int selection) {
        if (obj == null) {
            return;
        }

        // Selection is clamped into 0–2; for example, sizes {12, 14, 18} with selection 5 apply
        // 18.
        if (selection < 0) {
            selection = 0;
        }
        if (selection >= 3) {
            selection = 2;
        }

        for (int i = 0; i < mFontItemList.size(); i++) {
            FontItem item = mFontItemList.get(i);
            // Id 0 never matches a view, so such items are skipped.
            if (item.id == 0) {
                continue;
            }

            int fontSize = 0;
            if (item.fontSize != null && item.fontSize.length > selection) {
                fontSize = item.fontSize[selection];
            }
            // A slot missing from a short array reads as 0 and fails this range check, as does any
            // size outside 6–100.
            if (fontSize < FONT_SIZE_MIN_IN_DP || fontSize > FONT_SIZE_MAX_IN_DP) {
                continue;
            }

            TextView textView = null;
            try {
                if (obj instanceof Activity) {
                    // The found view is cast to TextView; a view of another type throws, and the
                    // catch below absorbs it so the loop continues.
                    textView = ((Activity) obj).findViewById(item.id);
                } else if (obj instanceof View) {
                    textView = ((View) obj).findViewById(item.id);
                }
                if (textView != null) {
                    // The one-argument setTextSize takes scaled-pixel units.
                    textView.setTextSize(fontSize);
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }
}
