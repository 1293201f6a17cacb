/*
 * Shows a dialog with an optional title above a scrolling list of options, and reports which
 * option was tapped before it closes. The static showDialog gives SDialogBase a factory and a
 * callback, and the callback stores the title, items, height and listener through private setters.
 * setupViews reads those fields and sizes the main layout, then waits until that layout has a
 * non-zero size before building the list. setupItemList turns each Item into an SOptionItem row.
 * Both tryInitLayout and updateItemList call it, so mOptionList is the single row list they share.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SOptionMenu extends SDialogBase {
    private static final String TAG = "SOptionMenu";
    private static final boolean DEBUG = false;
    private static final void log(final String s) {
    }

    private static final int TITLE_SIZE_DP = 50;
    private static final int DEFAULT_SIZE_DP = 340;
    private static final int BOTTOM_SIZE_DP = 10;

    /**
     * Describes one row. setupItemList copies each field into a new SOptionItem, so changing an
     * Item after the rows are built does not change those rows.
     */
    public static class Item {
        public int icon;
        public int title;
        public int fontSizeDp = 14;
        public int fontColor = 0xFF666666;
        public float lineSizeDp = 0.5f;
        public int lineMarginDp = 15;
        public boolean centerText = false;

        public Item(int icon, int title) {
            this.icon = icon;
            this.title = title;
        }

        /**
         * A title-only row: the icon stays 0, the text is centred and the divider margin drops to
         * 0.
         */
        public Item(int title) {
            this.title = title;
            centerText =true;
            lineMarginDp = 0;
        }
    }

    /**
     * index is the row's position in the item list, and id is the title value of that row.
     */
    public interface OnEventListener {
        void onClick(int index, int id);
    }

    private SListView mListView;
    private List<SListViewItem> mOptionList = new ArrayList<>();
    private String mTitle;
    private List<Item> mItemList;
    /**
     * Requested height of the whole dialog body in dp. setupViews replaces it with DEFAULT_SIZE_DP
     * when it leaves no room for the list.
     */
    private int mSizeDp;
    private OnEventListener mOnEventListener;

    private TextView mTvTitle;
    /**
     * Makes tryInitLayout run only once per setupViews call, because the layout listener stays
     * attached and can fire on every later layout pass.
     */
    private boolean mLayoutPending = true;
    /**
     * Height of the title row in dp: 50 when a title is shown and 0 otherwise. It is subtracted
     * from mSizeDp to size the list.
     */
    private int mTitleSizeDp = 0;

    public SOptionMenu() {
        super();
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_option_menu;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mTvTitle = dialog.findViewById(R.id.slib_dlg_om_tv_title);
        if (mTitle != null && !mTitle.isEmpty()) {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(mTitle);
            mTitleSizeDp = TITLE_SIZE_DP;
        } else {
            mTvTitle.setVisibility(View.GONE);
            mTitleSizeDp = 0;
        }

        ViewGroup layMain = dialog.findViewById(R.id.slib_opd_lay_main);
        // With a title the limit is 50 + 10 = 60, so a requested 60 or 0 becomes 340, while 61 is
        // kept.
        if (mSizeDp <= mTitleSizeDp + BOTTOM_SIZE_DP) mSizeDp = DEFAULT_SIZE_DP;
        ViewGroup.LayoutParams layParams = layMain.getLayoutParams();
        layParams.height = SScreen.dp2Px(mSizeDp);
        layMain.setLayoutParams(layParams);

        // The list needs real dimensions, so it is built on the first layout pass that gives
        // layMain a non-zero width and height.
        mLayoutPending = true;
        layMain.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending &&
                    view.getWidth() > 0 &&
                    view.getHeight() > 0)
                {
                    tryInitLayout(dialog);
                }
            }
        });

        // If the layout is already measured, no layout change may follow, so the list is built
        // now. Clearing mLayoutPending then stops the listener from building it a second time.
        if (layMain.getWidth() > 0 && layMain.getHeight() > 0) {
            tryInitLayout(dialog);
        }
    }

    private void tryInitLayout(final Dialog dialog){
        mLayoutPending = false;

        mListView = dialog.findViewById(R.id.slib_dlg_om_slv_list);
        // The list gets the height left after the bottom margin and the title, for example 340 -
        // 10 - 50 = 280 dp when a title is shown.
        mListView.setSizeDp(mSizeDp - BOTTOM_SIZE_DP - mTitleSizeDp);
        if (mItemList != null && !mItemList.isEmpty()) {
            setupItemList();
        }
        // With no items, init still runs with whatever mOptionList already holds.
        mListView.init(mOptionList, SOptionItem.getLayoutResMap());
    }

    private void setupItemList() {
        // A null or empty list returns before the clear, so rows built from an earlier list stay
        // in mOptionList.
        if (mItemList == null || mItemList.isEmpty()) return;

        mOptionList.clear();
        for (int i=0; i<mItemList.size(); i++) {
            final Item item = mItemList.get(i);
            SOptionItem option = new SOptionItem();
            option.icon = item.icon;
            option.title = item.title;
            option.fontSizeDp = item.fontSizeDp;
            option.fontColor = item.fontColor;
            option.lineSizeDp = item.lineSizeDp;
            option.lineMarginDp = item.lineMarginDp;
            option.centerText = item.centerText;
            // Anonymous classes can only capture effectively final locals, so each handler gets
            // its own copy of i.
            final int index = i;
            option.setEventHandler(new SOptionItem.EventHandler() {
                @Override
                public void onClick(SOptionItem option) {
                    if (mOnEventListener != null) {
                        mOnEventListener.onClick(index, option.title);
                    }
                    // The dialog closes after every tap, whether or not a listener is set.
                    dismiss();
                }
            });
            mOptionList.add(option);
        }
    }

    private void setTitle(final String title) {
        mTitle = title;
    }

    private void setItemList(final List<Item> itemList) {
        mItemList = itemList;
    }

    private void setSizeDp(final int sizeDp) {
        mSizeDp = sizeDp;
    }

    private void setOnEventListener(final OnEventListener onEventListener) {
        mOnEventListener = onEventListener;
    }

    /**
     * Only the text changes. Visibility and mTitleSizeDp are decided in setupViews, so if the
     * dialog was shown without a title, a title added here stays hidden.
     */
    public void updateTitle(final String title) {
        mTitle = title;
        if (mTvTitle != null) {
            mTvTitle.setText(mTitle);
        }
    }

    /**
     * Before the views exist mListView is null, so only the rows are built here. tryInitLayout
     * later rebuilds them from mItemList.
     */
    public void updateItemList(List<Item> items) {
        mItemList = items;
        setupItemList();
        if (mListView != null) mListView.setItemList(mOptionList);
    }

    /**
     * The setters are private, so this method is the only shown way to configure the menu. Its
     * values are applied in onShowDialog to the instance that newInstance creates.
     */
    public static void showDialog(final SActivityBase activity,
                                  final String title,
                                  final List<Item> option,
                                  final int sizeDp,
                                  final OnEventListener listener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SOptionMenu newInstance() {
                return new SOptionMenu();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SOptionMenu d = (SOptionMenu)dialog;
                d.setTitle(title);
                d.setItemList(option);
                d.setSizeDp(sizeDp);
                d.setOnEventListener(listener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }
}
