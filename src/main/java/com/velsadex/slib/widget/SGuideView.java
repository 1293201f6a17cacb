/*
 * An overlay added on top of an activity's decor view that shows a guide layout and turns taps
 * into steps. open builds the view, runs setup to inflate GuideInfo.layoutResId into it, and
 * attaches it. setupViews then runs once the view has a width and resolves negative rectangle
 * coordinates against its size. Each tap goes through SGestureDetector to onClicked, which finds
 * the rectangle that was hit, asks GuideInfo.onElementClicked for the next step id and stores it
 * with SConfigsBase.setGuideStepId. close removes every SGuideView from the decor view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.List;

public class SGuideView extends RelativeLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SGuideView";

    private boolean mLayoutPending;
    private SActivityBase mOwner;
    private GuideInfo mGuideInfo;
    private SGestureDetector mGestureDetector;

    public SGuideView(Context context) {
        this(context, null, 0);
    }

    public SGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SGuideView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // mGuideInfo is still null during construction, so this always marks layout as pending,
        // and setup or the layout listener does the actual setup.
        if (getWidth() > 0 && mGuideInfo != null) {
            mLayoutPending = false;
            setupViews();
        }
        else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setDoubleClickEnabled(false);
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                // setup must set mGuideInfo before any tap arrives, since it is read here without
                // a null check. When there is no callback, the overlay is closed instead and the
                // stored step id stays -1.
                int nexStep = -1;
                if (!mGuideInfo.rectList.isEmpty()) {
                    // The first rectangle in list order that contains the tap wins, and a tap
                    // outside every rectangle does nothing at all.
                    for (int i = 0; i < mGuideInfo.rectList.size(); i++) {
                        if (mGuideInfo.rectList.get(i).contains(x, y)) {
                            if (mGuideInfo.onElementClicked != null) {
                                nexStep = mGuideInfo.onElementClicked.onClicked(i);
                            }
                            else {
                                close(mOwner);
                            }
                            SConfigsBase.setGuideStepId(nexStep);
                            return;
                        }
                    }
                }
                else {
                    // With no rectangles, any tap counts and reaches the callback as element -1.
                    if (mGuideInfo.onElementClicked != null) {
                        nexStep = mGuideInfo.onElementClicked.onClicked(-1);
                    }
                    else {
                        close(mOwner);
                    }
                    SConfigsBase.setGuideStepId(nexStep);
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {

            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection from, SGestureDetector.SwipeDirection to) {

            }

            @Override
            public void onPinched(float center_x, float center_y, float distance, float dx, float dy) {

            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending) {
                    if (getWidth() > 0) {
                        if (mGuideInfo != null) {
                            mLayoutPending = false;
                            setupViews();
                        }
                    }
                }
            }
        });
    }

    private void setupViews() {
        // A negative coordinate is an offset from the right or bottom edge, so on a 1080px-wide
        // view a left of -200 becomes 880. The RectF objects in GuideInfo are changed in place.
        for (RectF rect : mGuideInfo.rectList) {
            if (rect.left < 0) rect.left += getWidth();
            if (rect.top < 0) rect.top += getHeight();
            if (rect.right < 0) rect.right += getWidth();
            if (rect.bottom < 0) rect.bottom += getHeight();
        }
        // This is called after the rectangles are resolved, so the callback sees their final
        // coordinates.
        if (mGuideInfo.onLayoutCallback != null) mGuideInfo.onLayoutCallback.layoutDone(this);
    }

    public void setup(SActivityBase owner, GuideInfo guideInfo) {
        mOwner = owner;
        mGuideInfo = guideInfo;

        inflate(mOwner, mGuideInfo.layoutResId, this);
        // mGuideInfo was just assigned, so this only checks whether the view already has a width.
        if (getWidth() > 0 && mGuideInfo != null) {
            mLayoutPending = false;
            setupViews();
        }
        else {
            mLayoutPending = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Returning true consumes every touch, so views under the overlay receive none.
        return true;
    }

    public static void open(SActivityBase owner, GuideInfo guideInfo) {
        SGuideView guideView = new SGuideView(owner);
        guideView.setup(owner, guideInfo);
        ViewGroup vg = (ViewGroup) owner.getWindow().getDecorView();
        vg.addView(guideView);
    }

    public static void close(SActivityBase owner) {
        ViewGroup vg = (ViewGroup) owner.getWindow().getDecorView();
        // Walks backward so that removing a child does not shift the indices still to be visited.
        for (int i = vg.getChildCount() - 1; i >= 0; i--) {
            View view = vg.getChildAt(i);
            if (view instanceof SGuideView) vg.removeView(view);
        }
    }

    public static class GuideInfo {
        public int id;
        public int layoutResId;
        public List<RectF> rectList = new ArrayList<>();
        public OnGuideElementClicked onElementClicked;
        public OnLayoutCallback onLayoutCallback;
    }

    public interface OnGuideElementClicked {
        /**
         * Receives the index of the tapped rectangle, or -1 when the list is empty, and returns
         * the step id to store.
         */
        int onClicked(int element);
    }

    public interface OnLayoutCallback {
        void layoutDone(View guideView);
    }
}
