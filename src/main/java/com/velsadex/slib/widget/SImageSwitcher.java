/*
 * An image button that flips between two drawables on each click and tracks the current side in
 * its own flag. A click first toggles the side and swaps the image. It then reports the new side
 * to an optional OnSideChangedListener and finally forwards the click to a client listener. Panel
 * effects, hide() and show() are handed to an SSidePanelInterface.Helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;

public class SImageSwitcher extends SImageButton implements SSidePanelInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SImageSwitcher";

    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    private int mSideAResId;
    private int mSideBResId;
    private boolean mOnSideA;
    private View.OnClickListener mOnClickListener;
    private OnSideChangedListener mOnSideChangedListener;

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // It reads the same SImageOptions srcSideA/srcSideB attributes as the option widget. An
        // absent attribute yields 0.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SImageOptions, defStyleAttr, defStyleRes);
        mSideAResId = styledAttrs.getResourceId(R.styleable.SImageOptions_srcSideA, 0);
        mSideBResId = styledAttrs.getResourceId(R.styleable.SImageOptions_srcSideB, 0);
        styledAttrs.recycle();
    }

    private void init() {
        // Every instance starts on side A, whatever the attributes say.
        mOnSideA = true;
        setImageResource(mSideAResId);

        // The listener goes to super because setOnClickListener() is overridden to store the
        // client listener. The client listener is then called from inside this wrapper.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a click while on side A sets mOnSideA to false and shows mSideBResId,
                // and the side listener receives false.
                if(mOnSideA) {
                    mOnSideA = false;
                    setImageResource(mSideBResId);
                } else {
                    mOnSideA = true;
                    setImageResource(mSideAResId);
                }
                // The side listener runs before the client click listener, so both observe the
                // side that was just switched to.
                if(mOnSideChangedListener != null) mOnSideChangedListener.sideChanged(mOnSideA);
                if(mOnClickListener != null)
                    mOnClickListener.onClick(v);
            }
        });
    }

    /**
     * This only stores the id. The image updates on the next toggle or setToSideA() call.
     */
    public void setSrcSideA(int resId) {
        mSideAResId = resId;
    }
    public int getSrcSideA() {
        return mSideAResId;
    }

    public void setSrcSideB(int resId) {
        mSideBResId = resId;
    }
    public int getSrcSideB() {
        return mSideBResId;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is kept for the internal wrapper to call rather than being registered with
        // the view. Passing null stops forwarding.
        mOnClickListener = listener;
    }

    public boolean isOnSideA() {
        return mOnSideA;
    }

    /**
     * Setting the side directly does not notify mOnSideChangedListener; only clicks do.
     */
    public void setToSideA() {
        mOnSideA = true;
        setImageResource(mSideAResId);
    }

    public void setToSideB() {
        mOnSideA = false;
        setImageResource(mSideBResId);
    }

    public interface OnSideChangedListener {
        void sideChanged(boolean onSideA);
    }
    public void setOnSideChangedListener(OnSideChangedListener listener) {
        mOnSideChangedListener = listener;
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void hide(HideDirection direction) {
        helper.hide(direction);
    }

    @Override
    public void show() {
        helper.show();
    }
}
