package com.velsadex.slib.widget.listview;

import android.view.View;

/**
 * One item of an SListView.
 */
public abstract class SListViewItem {

    // Key of the item's layout in the list's layout map. -100 is reserved for the empty list.
    public int ViewType;

    // The item's index in the list, set by the adapter before setupView.
    public int position;

    /**
     * Fills the item's views.
     */
    protected abstract void setupView(View view);
}
