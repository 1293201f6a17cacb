/*
 * Represents one selectable cup icon in a list. It binds the icon's image, background and
 * selection marker to a row view and forwards taps to a handler.
 */
package com.pridator.drinkwaterreminder;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.widget.listview.SListViewItem;

class CupItem extends SListViewItem {
    private static final boolean DEBUG = false && BuildConfig.DEBUG;
    private static final String TAG = "CupItem";

    private static final int ITEM_TYPE_NORMAL = 1;

    private EventHandler mEventHandler;
    int iconId;
    private boolean selected;

    interface EventHandler {
        void onClick(CupItem item);
    }

    private static void log(String msg) {
    }

    CupItem(int id) {
        // ViewType selects the row layout through getLayoutResMap, which maps this type to the cup
        // item layout.
        this.ViewType = ITEM_TYPE_NORMAL;
        this.iconId = id;
        this.selected = false;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.item_cup);
        return map;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;

        View viewSelector = view.findViewById(R.id.item_v_sel);
        ImageView ivCup = view.findViewById(R.id.item_iv_cup);
        // A negative id renders an empty slot with no image, no background, no marker and no click
        // listener.
        if (iconId < 0) {
            viewSelector.setVisibility(View.INVISIBLE);
            ivCup.setImageResource(0);
            ivCup.setBackgroundResource(0);

            view.setOnClickListener(null);
            return;
        }

        // Changing selected only shows on screen once setupView runs again, because setSelected
        // just stores the flag.
        if (this.selected) {
            viewSelector.setVisibility(View.VISIBLE);
        } else {
            viewSelector.setVisibility(View.INVISIBLE);
        }

        ivCup.setImageResource(Cup.getDrawableRes(iconId));
        ivCup.setBackgroundResource(Cup.getBgDrawableRes(iconId));

        // The handler is read at tap time, so a handler set after the view is bound still receives
        // the clicks.
        view.setOnClickListener(view1 -> {
            if (mEventHandler != null) mEventHandler.onClick(CupItem.this);
        });
    }

    void setSelected(boolean sel) {
        this.selected = sel;
    }

    void setEventHandler(EventHandler eh) {
        this.mEventHandler = eh;
    }

}
