/*
 * RecyclerView set up in one call. setup installs a grid layout manager, an SMediaLibViewAdapter
 * sized for square cells of screen width divided by gridNum, and a Glide ListPreloader fed from
 * scroll events. The other public methods forward to that adapter and, before setup, do nothing or
 * return an empty list, so setup must come first.
 */
package com.velsadex.slib.widget.medialib;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of media thumbnails with the camera cell first. In multi-select mode every cell has a
 * selector that numbers the picks in order, up to the maximum given.
 */
public class SMediaLibView extends RecyclerView {
    private static final int MARGIN_DP = 1;
    private static final int PRELOAD_MAX = 20;

    public interface OnClickListener {
        void onClick(SMediaInfo info, int index);
    }

    public interface OnLongClickListener {
        boolean onLongClick(SMediaInfo info, boolean b);
    }

    private SMediaLibViewAdapter mAdapter;

    public SMediaLibView(Context context) {
        super(context);
    }

    public SMediaLibView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the view with gridNum square cells a row and at most selMax picks.
     */
    public void setup(SActivityBase owner, List<SMediaInfo> mediaInfoList, int gridNum, int selMax) {
        // Clamping keeps the cell-width division below from using zero or a negative count.
        if (gridNum < 1) gridNum = 1;
        // Falls back to the display width when SScreen.screenWidth is not above 0.
        int width = SScreen.screenWidth > 0 ? SScreen.screenWidth : getResources().getDisplayMetrics().widthPixels;
        setLayoutManager(new GridLayoutManager(getContext(), gridNum));

        mAdapter = new SMediaLibViewAdapter(owner, mediaInfoList, SScreen.dp2Px(MARGIN_DP), selMax);
        // Float division keeps the fraction: 1080 wide with 4 columns gives 270.0, and with 7
        // columns about 154.29.
        mAdapter.setupViewSize(true, (float) width / gridNum);
        setAdapter(mAdapter);

        // Glide's preloader is built for list views, so the scroll position is passed on by hand.
        clearOnScrollListeners();
        // mAdapter serves as both the model provider and the size provider that Glide asks for.
        final ListPreloader<SMediaInfo> preloader = new ListPreloader<>(Glide.with(owner), mAdapter, mAdapter, PRELOAD_MAX);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager lm = (GridLayoutManager) getLayoutManager();
                int first = lm.findFirstVisibleItemPosition();
                // E.g. first 8 and last 19 visible give a count of 12.
                int visible = Math.abs(lm.findLastVisibleItemPosition() - first) + 1;
                // The preloader gets only the numbers; there is no AbsListView to pass.
                preloader.onScroll(null, first, visible, mAdapter.getItemCount());
            }
        });
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        if (mAdapter != null) mAdapter.setOnClickListener(onClickListener);
    }

    public void setSelectedItems(String[] paths) {
        if (mAdapter != null) mAdapter.setSelectedItems(paths);
    }

    public List<SMediaInfo> getSelectedItems() {
        return mAdapter != null ? mAdapter.getSelectedItems() : new ArrayList<SMediaInfo>();
    }

    /**
     * index is a place in the media list, not an adapter position.
     */
    public void selectItem(int index) {
        if (mAdapter != null) mAdapter.selectItem(index);
    }

    public static String getLastTakePhotoFileName() {
        return SMediaLibViewAdapter.getLastTakePhotoFileName();
    }
}
