/*
 * A list row for an option menu. It shows a title from a string resource with a font size and
 * colour, an optional icon, and a divider line sized in dp, and it forwards row clicks to an
 * EventHandler. getLayoutResMap maps the single view type to its layout, and setupView binds the
 * fields each time it is given a view. The fields are package-visible and are read only at binding
 * time, so a change takes effect at the next setupView.
 */
package com.velsadex.slib.dialog;

import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class SOptionItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SOptionItem";

    private static final int ITEM_TYPE_OPTION = 1;

    interface EventHandler {
        void onClick(SOptionItem item);
    }

    /**
     * title is a string resource id resolved with getString, so it must name a real string; an
     * icon of 0 hides the icon view.
     */
    int title, icon;
    int fontSizeDp = 14;
    int fontColor = 0xff666666;
    /**
     * These dp values are converted to pixels with SScreen.dp2Px each time the row is bound.
     */
    float lineSizeDp = 0.5f;
    int lineMarginDp = 15;
    boolean centerText = false;
    private EventHandler mEventHandler;

    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_OPTION, R.layout.slib_item_option);
        return map;
    }

    SOptionItem() {
        // Matches the key in getLayoutResMap, so the list inflates slib_item_option for this row.
        ViewType = ITEM_TYPE_OPTION;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;

        // The handler is read at click time, so calling setEventHandler after binding still takes
        // effect.
        view.findViewById(R.id.slib_item_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) mEventHandler.onClick(SOptionItem.this);
            }
        });

        TextView tvTitle = view.findViewById(R.id.slib_iv_item_title);
        String title = view.getContext().getString(SOptionItem.this.title);
        // centerText centres the title on both axes; otherwise it is only centred vertically.
        tvTitle.setGravity(centerText ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
        tvTitle.setTextColor(fontColor);
        tvTitle.setText(title);

        ImageView ivIcon = view.findViewById(R.id.slib_iv_item_icon);
        if (icon == 0) {
            ivIcon.setVisibility(View.GONE);
        } else {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(icon);
        }

        View vLine = view.findViewById(R.id.slib_lay_item_line);
        // The cast requires the divider's parent to give it margin layout params, because the
        // margins are set here.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)vLine.getLayoutParams();
        params.height = SScreen.dp2Px(lineSizeDp);
        params.leftMargin = SScreen.dp2Px(lineMarginDp);
        params.rightMargin = SScreen.dp2Px(lineMarginDp);
        vLine.setLayoutParams(params);
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String s) {}
}
