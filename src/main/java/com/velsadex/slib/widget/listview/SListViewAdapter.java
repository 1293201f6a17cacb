/*
 * A RecyclerView adapter owned by SListView that turns a list of SListViewItem into rows. It
 * inflates each view type from a layout map and shows a single placeholder row when the list is
 * empty. Looping works by reporting a larger item count and reducing each position modulo the list
 * size, in both getItemViewType and onBindViewHolder. Binding lets the item fill its view, then
 * calls the updater set by SListView for color and font settings, then runs the optional enter
 * animation. The list, map, empty-state values, loop count and animation are pushed in by
 * SListView.
 */
package com.velsadex.slib.widget.listview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

class SListViewAdapter extends RecyclerView.Adapter<SListViewAdapter.ViewHolder> {
    private static final String TAG = "SListViewAdapter";
    private static final boolean DEBUG = false;

    private SListView mListView;
    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;

    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;

    private View.OnTouchListener mOnTouchListener = null;

    /**
     * Highest item index animated so far. It only grows, so each index animates once and rows
     * scrolled back into view do not animate again.
     */
    private int mLastAnimPosition = -1;

    /**
     * 0 means not looped; getItemCount shows how other values change the row count.
     */
    private int mLoopedCnt;

    private int mEnterAnim = SListView.ENTER_ANIM_DISABLED;

    /**
     * Called on each bound row view after the item has set it up.
     */
    interface Updater {
        void onUpdate(View view);
    }
    private Updater mUpdater;

    SListViewAdapter(SListView listView, int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mListView = listView;
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
        mLoopedCnt = 0;
    }

    void updateEmptyUi(int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
    }

    void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
    }

    void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
    }

    void setLoopedCnt(int cnt) {
        mLoopedCnt = cnt;
    }

    boolean isLooped() {
        return mLoopedCnt != 0;
    }

    void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (parent == null || mListView == null) {
            return null;
        }

        int layoutResId = 0;
        if (viewType == -100) { // empty-list placeholder
            layoutResId = R.layout.slib_item_list_empty;
        } else if (mLayoutResMap != null) {
            // SparseIntArray.get returns 0 for a missing key, so an unmapped view type reaches the
            // exception below.
            layoutResId = mLayoutResMap.get(viewType);
        }
        if (layoutResId == 0) {
            throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. (" + viewType + ").");
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        if (viewType != -100) {
            // An item with zero size along the scroll axis gets one grid cell's share of the list's cross size.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // The guard keeps the division defined. Example: a vertical list 900 px wide with
            // gridNum 3 gets rows 300 px tall.
            int grid = mListView.getGridNum();
            if (grid <= 0) {
                grid = 1;
            }
            if (mListView.isVertical()) {
                if (lp.height == 0) {
                    lp.height = mListView.getWidth() / grid;
                    view.setLayoutParams(lp);
                }
            } else {
                if (lp.width == 0) {
                    lp.width = mListView.getHeight() / grid;
                    view.setLayoutParams(lp);
                }
            }
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        if (viewHolder == null || mListView == null) {
            return;
        }
        int index = position;
        // Position 0 of an empty list is the placeholder row that getItemCount adds.
        if (index == 0 && mItemList.size() == 0) {
            setupEmptyItemView(viewHolder.itemView);
        } else {
            if (isLooped() && mItemList.size() > 0) {
                // Example: with 4 items, position 9 maps to index 1.
                index = index % mItemList.size();
            }
            if (index < mItemList.size()) {
                // Stores the item's index in the list on the item before setupView runs.
                mItemList.get(index).position = index;
            } else {
                throw new IllegalArgumentException("[onBindViewHolder] position is out of bounds. (" + index + "/" + mItemList.size() + ").");
            }

            View view = viewHolder.itemView;
            // A new wrapper is set on each bind. It reads mOnTouchListener when the touch happens,
            // so a listener set later also applies to rows already on screen.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mOnTouchListener != null) {
                        return mOnTouchListener.onTouch(view, motionEvent);
                    }
                    return false;
                }
            });
            mItemList.get(index).setupView(view);

            if (mUpdater != null) {
                mUpdater.onUpdate(view);
            }

            // The reduced index is passed, so in looped mode only the first pass through the list
            // animates.
            setAnimation(viewHolder.itemView, index);
        }
    }

    private void setAnimation(View viewToAnimate, int position) {
        if (mEnterAnim == SListView.ENTER_ANIM_DISABLED) {
            return;
        }

        // Only indices past the last animated one animate; the default case leaves any other
        // animation value without effect.
        if (position > mLastAnimPosition) {
            int animId = 0;
            switch (mEnterAnim) {
                case SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM:
                    animId = R.anim.abc_slide_in_bottom;
                    break;
                case SListView.ENTER_ANIM_EN_FADE_IN:
                    animId = R.anim.abc_fade_in;
                    break;
                default:
                    return;
            }
            Animation animation = AnimationUtils.loadAnimation(mListView.getContext(), animId);
            viewToAnimate.startAnimation(animation);
            mLastAnimPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // The looped branches read mItemList without a null check, so a list must be set first.
        // An empty list falls through to the one placeholder row.
        if (mLoopedCnt < 0 && mItemList.size() > 0) {
            // Example: 4 items looped 3 times give 12 rows, while a loop count of 1 falls through
            // to the plain branch and gives 4.
            return Integer.MAX_VALUE;
        } else if (mLoopedCnt > 1 && mItemList.size() > 0) {
            return mItemList.size() * mLoopedCnt;
        } else {
            if (mItemList == null) {
                mItemList = new ArrayList<>();
            }
            return mItemList.size() > 0 ? mItemList.size() : 1; //make sure onBindViewHolder will be called when mItemList is empty.
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With no list, super's default view type is returned.
        if (mItemList != null) {
            int index = position;
            if (isLooped() && mItemList.size() > 0) {
                index = index % mItemList.size();
            }
            if (index < mItemList.size()) {
                return mItemList.get(index).ViewType;
            } else if (index == 0 && mItemList.size() == 0) {
                // Matches the placeholder type that onCreateViewHolder inflates.
                return -100;
            } else {
                throw new IllegalArgumentException("[getItemViewType] position is out of bounds. (" + index + "/" + mItemList.size() + ").");
            }
        } else {
            return super.getItemViewType(position);
        }
    }

    private void setupEmptyItemView(View view) {
        if (view == null) {
            return;
        }
        ImageView imageView = view.findViewById(R.id.slib_iv_list_empty);
        TextView textView = view.findViewById(R.id.slib_tv_list_empty);

        if (imageView != null) {
            imageView.setImageResource(mEmptyResId);
        }
        if (textView != null) {
            textView.setText(mEmptyPhrase);
            textView.setTextColor(mEmptyPhraseColor);
            // The size is held in pixels, while setTextSize(float) expects scaled units, hence the
            // conversion.
            textView.setTextSize(SScreen.pxToDp(mEmptyPhraseSize));
        }
    }

    void setEnterAnim(int enterAnim) {
        mEnterAnim = enterAnim;
    }

    void setUpdater(Updater u) {
        mUpdater = u;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static void log(String text) {}
}
