/*
 * A RecyclerView that creates and owns its own SListViewAdapter and layout manager, so callers
 * pass only a list of SListViewItem objects and a map from view type to layout resource.
 * Construction reads the styled attributes and creates the adapter. It holds back the first data
 * setup until the view has a non-zero width or height, which is either already true or arrives
 * through a layout-change listener. The public init and setItemList methods push the list into the
 * adapter and pick a linear or grid manager from the grid count, the orientation and whether the
 * list is empty. Touch handling can switch scrolling off, forward raw touches to a listener and
 * report taps that reach the list itself, while scroll state changes go to a ScrollHandler.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SColorfulModeInterface;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;

import java.util.List;

public class SListView extends RecyclerView implements SColorfulModeInterface {
    /**
     * Bounds for the gridNum attribute in initStyleable; a value of 1 means a plain linear list.
     */
    private static final int GRID_NUM_MAX = 6;
    private static final int GRID_NUM_MIN = 1;

    /**
     * True until the view first has a size; while true, setSizeDp only records its value and
     * update is not run.
     */
    private boolean mLayoutPending = true;
    /**
     * Encodes the active manager as 0 for linear or 1 for grid, plus 10 when vertical, so
     * setupLayoutManager replaces the manager only when one of these changes.
     */
    private int mLayoutManagerId = -1;

    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;

    private int mGridNum = 0;
    private boolean mVertical = true;

    private int mSizeDp;

    private ScrollHandler mScrollHandler;
    private View.OnClickListener mOnBlankClickListener;
    private View.OnTouchListener mOnTouchListener;

    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;

    /**
     * Copied into the adapter: LOOP_UNLIMITED makes it report Integer.MAX_VALUE rows, 0 turns
     * looping off, and values above 1 repeat the list that many times.
     */
    private int mLoopedCnt;

    public static final int LOOP_UNLIMITED = -1;

    private int mEnterAnim;

    /**
     * Becomes true once the adapter is attached through super.setAdapter; before that, each notify
     * method attaches it instead of posting a change event.
     */
    private boolean mAdapterAlreadySet = false;
    private SListViewAdapter mAdapter;

    private boolean mScrollEnabled = true;

    /**
     * Reports taps that reach onTouchEvent while scrolling is enabled as clicks on the list
     * itself. Returning true marks the tap as consumed.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (mOnBlankClickListener != null) {
                mOnBlankClickListener.onClick(SListView.this);
            }
            return true;
        }
    });

    /**
     * Receives events from the scroll listener added in initRecycleView. onStartScroll fires for
     * every non-idle state, so a drag followed by a fling reports it twice (dragging, then
     * settling).
     */
    public interface ScrollHandler {
        void onStartScroll(SListView listView);
        void onEndScroll(SListView listView);
        void onScrolled(SListView listView, int dx, int dy);
    }

    private SColorfulModeInterface.Helper mColorfulModeHelper = new SColorfulModeInterface.Helper();

    private SResizableFontManager mResizableFontManager = new SResizableFontManager();

    public static final int ENTER_ANIM_DISABLED = 0;
    public static final int ENTER_ANIM_EN_SLIDE_IN_BOTTOM = 1;
    public static final int ENTER_ANIM_EN_FADE_IN = 2;

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes must be read before init, because initRecycleView passes the empty-state
     * values into the new adapter.
     */
    public SListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr);
        this.init();
    }

    private void init() {
        mLayoutPending = true;

        setupLayoutManager(null); //Initialize mLayoutManagerId here.
        mAdapterAlreadySet = false;
        initRecycleView();

        tryInitLayout();

        // If the view had no size at construction, the first layout that gives it a width or
        // height finishes the deferred setup; mLayoutPending stops this from running again.
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                log("onLayoutChange " + getWidth() + "," + getHeight());
                if (mLayoutPending && (getWidth() > 0 || getHeight() > 0)) {
                    log("onLayoutChange in");
                    tryInitLayout();
                }
            }
        });
    }

    private void tryInitLayout() {
        log("tryInitLayout");
        // A positive width or a positive height is enough.
        if (getWidth() > 0 || getHeight() > 0) {
            log("tryInitLayout in");
            mLayoutPending = false;
            // Applies a size that setSizeDp stored while layout was still pending.
            setSizeDp(mSizeDp);
            update();
        }
    }

    private void initRecycleView() {
        log("initRecycleView");

        mAdapter = new SListViewAdapter(this, mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);

        mAdapter.setUpdater(new SListViewAdapter.Updater() {
            @Override
            public void onUpdate(View view) {
                int colorfulMode = SConfigsBase.getColorfulMode();
                mColorfulModeHelper.updateColorfulMode(view, colorfulMode);

                int fontSize = SConfigsBase.getFontSize();
                mResizableFontManager.update(view, fontSize);
            }
        });

        // Clearing first leaves the listener added next as the only scroll listener on this view.
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);
                if (mScrollHandler != null) {
                    if (newState == SCROLL_STATE_IDLE) {
                        mScrollHandler.onEndScroll((SListView) recyclerView);
                    } else {
                        mScrollHandler.onStartScroll((SListView) recyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);
                if (mScrollHandler != null) {
                    mScrollHandler.onScrolled((SListView) recyclerView, dx, dy);
                }
            }
        });

        // Hands over a touch listener that was set before this adapter existed.
        if (mOnTouchListener != null) {
            mAdapter.setOnTouchListener(mOnTouchListener);
        }
    }

    /**
     * Runs when the first size is known. With no list yet it does nothing, and init or setItemList
     * attach the adapter themselves later.
     */
    private void update() {
        if (mItemList != null) {
            if (mAdapterAlreadySet) {
                mAdapter.notifyDataSetChanged();
            } else {
                setupLayoutManager(mItemList);
                mAdapter.init(mItemList, mLayoutResMap);
                mAdapter.setLoopedCnt(mLoopedCnt);
                mAdapter.setEnterAnim(mEnterAnim);
                super.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

                mAdapterAlreadySet = true;
                notifyDataChange();
            }
        }
    }

    private void setupLayoutManager(List<SListViewItem> itemList) {
        int gridNum = mGridNum;
        // An empty list forces a linear manager, so the single placeholder row spans the whole
        // list instead of one grid cell.
        if (itemList != null && itemList.isEmpty()) {
            gridNum = 0;
        }
        LinearLayoutManager layoutManager;
        int layoutManagerId;
        if (gridNum > 1) {
            layoutManager = new GridLayoutManager(getContext(), gridNum);
            layoutManagerId = 1;
        } else {
            layoutManager = new LinearLayoutManager(getContext());
            layoutManagerId = 0;
        }
        if (mVertical) {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManagerId += 10;
        } else {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }

        // Example: gridNum 3, vertical, non-empty list gives id 11. Switching to an empty list
        // gives 10 and a new LinearLayoutManager. super is called because this class's own
        // setLayoutManager ignores its argument.
        if (mLayoutManagerId != layoutManagerId) {
            mLayoutManagerId = layoutManagerId;
            super.setLayoutManager(layoutManager);
        }
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.SListView, defStyleAttr, 0);
        mGridNum = typedAttrs.getInt(R.styleable.SListView_gridNum, 1);
        // Clamps into 1..6, so 0 or a negative value becomes 1 and 9 becomes 6.
        if (mGridNum <= GRID_NUM_MIN) {
            mGridNum = GRID_NUM_MIN;
        }
        if (mGridNum >= GRID_NUM_MAX) {
            mGridNum = GRID_NUM_MAX;
        }

        mEmptyResId = typedAttrs.getResourceId(R.styleable.SListView_srcEmpty, 0);
        mEmptyPhrase = typedAttrs.getString(R.styleable.SListView_textEmpty);
        if (mEmptyPhrase == null) {
            mEmptyPhrase = getContext().getString(R.string.slib_list_empty_phrase);
        }
        // The default empty text is opaque grey at 14 dp, stored in pixels.
        mEmptyPhraseColor = typedAttrs.getColor(R.styleable.SListView_textEmptyColor, 0xff666666);
        mEmptyPhraseSize = typedAttrs.getDimension(R.styleable.SListView_textEmptySize, SScreen.dp2Px(14.0f));

        typedAttrs.recycle();
    }
    /**
     * Takes effect only at the next setupLayoutManager call and the next setSizeDp call.
     */
    public void setOrientation(boolean vertical) {
        mVertical = vertical;
    }
    /**
     * Fixes the list's extent along its scroll axis: height when vertical, width when horizontal.
     * Zero or negative values are stored but change nothing.
     */
    public void setSizeDp(int size) {
        log("setSizeDp");
        mSizeDp = size;
        if (mSizeDp > 0 && !mLayoutPending) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (mVertical) {
                layoutParams.height = SScreen.dp2Px(mSizeDp);
            } else {
                layoutParams.width = SScreen.dp2Px(mSizeDp);
            }
            setLayoutParams(layoutParams);
        }
    }

    boolean isVertical() {
        return mVertical;
    }
    int getGridNum() {
        return mGridNum;
    }

    /**
     * Every value except src is left unchanged when it is null, 0 or not positive, so a color of 0
     * cannot be set here. The adapter only stores the values; they show when the placeholder is
     * next bound.
     */
    public void setEmptyUi(int src, String text, int textColor, float textSize) {
        mEmptyResId = src;
        if (text != null) {
            mEmptyPhrase = text;
        }
        if (textColor != 0) {
            mEmptyPhraseColor = textColor;
        }
        if (textSize > 0) {
            mEmptyPhraseSize = textSize;
        }
        if (mAdapter != null) {
            mAdapter.updateEmptyUi(mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
        }
    }

    public int getPosition() {
        // The cast also holds for GridLayoutManager, which extends LinearLayoutManager. In looped
        // mode the returned adapter position can exceed the list size, and it is -1 when no row is
        // shown.
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
        return (layoutManager != null) ? layoutManager.findFirstVisibleItemPosition() : 0;
    }

    public int getVisibleCount() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
        // Counts the child views the manager has attached, which can include rows that are only
        // partly visible.
        return (layoutManager != null) ? layoutManager.getChildCount() : 0;
    }

    public void setOnBlankClickListener(OnClickListener l) {
        mOnBlankClickListener = l;
    }

    /**
     * Not passed to super. The listener is kept for onTouchEvent when scrolling is off, and it is
     * given to the adapter, which calls it from every bound row view.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        if (mAdapter != null) {
            mAdapter.setOnTouchListener(l);
        }
        mOnTouchListener = l;
    }

    /**
     * The first call attaches the adapter, which makes RecyclerView bind every visible row, so no
     * change event is needed; later calls request a full rebind.
     */
    public void notifyDataChange() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Same first-call rule as notifyDataChange. After that, only the given position is rebound and
     * the drawable state is refreshed; the insert and remove variants below follow the same
     * pattern.
     */
    public void notifyDataChanged(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemChanged(position);
            super.refreshDrawableState();
        }
    }
    public void notifyDataInserted(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemInserted(position);
            super.refreshDrawableState();
        }
    }
    public void notifyDataRemoved(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemRemoved(position);
            super.refreshDrawableState();
        }
    }

    /**
     * Rows can be created only after the layout map is given, because onCreateViewHolder looks up
     * each view type in it. The list is kept by reference, so callers change it in place and then
     * call a notify method.
     */
    public void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        log("init");
        mItemList = itemList;
        mLayoutResMap = layoutResMap;

        log("init in");
        setupLayoutManager(itemList);
        mAdapter.init(mItemList, mLayoutResMap);
        notifyDataChange();
    }

    /**
     * Keeps the existing layout map. The manager may switch between grid and linear when the list
     * becomes empty or non-empty.
     */
    public void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
        setupLayoutManager(mItemList);
        mAdapter.setItemList(itemList);
        notifyDataChange();
    }

    public void setLoopedCnt(int loopedCnt) {
        mLoopedCnt = loopedCnt;
        mAdapter.setLoopedCnt(mLoopedCnt);
    }

    public boolean isLooped() {
        return mAdapter.isLooped();
    }

    public void setEnterAnim(int enterAnim) {
        mEnterAnim = enterAnim;
        mAdapter.setEnterAnim(mEnterAnim);
    }

    /**
     * Ignored: the view uses only its own adapter, which it attaches through super.setAdapter.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        Log.w("SListView", "No need to setAdapter anymore.");
    }

    @Override
    public final void setLayoutManager(LayoutManager layout) {
        log("Forbidden setLayoutManager");
    }

    /**
     * Read on every touch event by dispatchTouchEvent and onTouchEvent.
     */
    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public void setScrollHandler(ScrollHandler handler) {
        mScrollHandler = handler;
    }

    /**
     * A disabled list consumes and drops every event. With scrolling off, ViewGroup dispatch is
     * skipped, so child rows receive no touches and RecyclerView cannot scroll; the event goes
     * straight to onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        if (!isEnabled()) {
            return true;
        }
        if (mScrollEnabled) {
            return super.dispatchTouchEvent(me);
        } else {
            return onTouchEvent(me);
        }
    }

    /**
     * With scrolling on, a single tap recognised by the detector is consumed there, and
     * RecyclerView skips its own handling of that event. With scrolling off, only the stored touch
     * listener sees the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mScrollEnabled) {
            return mGestureDetector.onTouchEvent(me) || super.onTouchEvent(me);
        } else {
            return mOnTouchListener != null && mOnTouchListener.onTouch(this, me);
        }
    }

    /**
     * Registered items are recolored with the global colorful mode by the adapter's updater each
     * time a row is bound.
     */
    @Override
    public void addColorfulItem(int id, int colorId, ColorfulType type, int colorfulMode) {
        mColorfulModeHelper.addColorfulItem(id, colorId, type, colorfulMode);
    }

    /**
     * Like colorful items, these are applied with the global font size to each row view as it is
     * bound.
     */
    public void addResizableFontItem(int id, int size, int compMin, int compMax) {
        mResizableFontManager.addItem(id, size, compMin, compMax);
    }

    @Override
    public void updateColorfulMode(int colorfulMode) {}

    private static void log(String text) {}
}
