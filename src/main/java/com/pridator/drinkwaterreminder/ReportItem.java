/*
 * Holds one drinking record as a row of the report list. It binds the cup image, time of day and
 * volume to the row view and sends delete taps to an EventHandler set by the owning activity. Its
 * single view type is mapped to the item_report layout by getLayoutResMap, and that map is passed
 * to SListView.init together with these items.
 */
package com.pridator.drinkwaterreminder;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

class ReportItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "ReportItem";

    private static final int ITEM_TYPE_NORMAL = 1;

    int id;
    int depoch;
    int clock;
    int ml;
    int cup;
    int combo;
    int createdAt;

    interface EventHandler {
        void onRemoveClick(ReportItem item);
    }
    private EventHandler mEventHandler;

    ReportItem() {
        // ViewType must match a key in getLayoutResMap, or the list has no layout for this row.
        ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.item_report);
        return map;
    }

    @Override
    protected void setupView(View view) {
        // A null view is ignored so that binding never fails.
        if (view == null)
            return;
        ((ImageView)view.findViewById(R.id.item_iv_cup)).setImageResource(Cup.getDrawableRes(cup));
        ((TextView)view.findViewById(R.id.item_tv_clock)).setText(SDateTime.getClockString(view.getContext(), clock));
        ((TextView)view.findViewById(R.id.item_tv_ml)).setText(ml + view.getContext().getString(R.string.unit_ml));

        view.findViewById(R.id.item_iv_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a handler, delete taps do nothing.
                if (mEventHandler != null) {
                    mEventHandler.onRemoveClick(ReportItem.this);
                }
            }
        });
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String s) {
    }
}
