/*
 * An image button that shows one of two drawables, side A or side B, and hands its side state and
 * click handling to a shared SOptionInterface.Helper. The overriding setters route side changes
 * through the helper and then swap the image to match. Clicks reach the helper through an internal
 * listener that cannot be replaced.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;

public class SImageOption extends SImageButton implements SOptionInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SImageOption";

    private int mSideAResId;
    private int mSideBResId;

    /**
     * Field initializers run after the superclass constructor returns but before initStyleable()
     * and init(), so the helper already exists when init() calls setToSideA().
     */
    private SOptionInterface.Helper mSOptionInterfaceHelper = new SOptionInterface.Helper(this);

    public SImageOption(Context context) {
        this(context, null);
    }

    public SImageOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initStyleable() must run before init(), because setToSideA() reads mSideAResId. An
        // attribute missing from XML leaves its id at 0.
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SImageOptions, defStyleAttr, defStyleRes);
        mSideAResId = styledAttrs.getResourceId(R.styleable.SImageOptions_srcSideA, 0);
        mSideBResId = styledAttrs.getResourceId(R.styleable.SImageOptions_srcSideB, 0);
        styledAttrs.recycle();
    }

    private void init() {
        setToSideA();

        // The listener is registered through super because the override below discards any
        // listener passed to it.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper's onClick() runs before select(), so anything onClick() changes is
                // already in place when select() runs.
                SImageOption.this.onClick();
                select();
            }
        });
    }

    /**
     * This only stores the id. The shown image changes on the next setToSideA() call.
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

    /**
     * Incoming listeners are dropped so the internal click listener stays in place. Callers
     * observe clicks through setOnOptionSelected().
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        //Be not allowed!
    }

    @Override
    public boolean isOnSideA() {
        return mSOptionInterfaceHelper.isOnSideA();
    }

    @Override
    public void setToSideA() {
        mSOptionInterfaceHelper.setToSideA();
        setImageResource(mSideAResId);
    }

    @Override
    public void setToSideB() {
        mSOptionInterfaceHelper.setToSideB();
        setImageResource(mSideBResId);
    }

    public void setOnOptionSelected(SOnOptionSelected listener) {
        mSOptionInterfaceHelper.setOnOptionSelected(listener);
    }

    @Override
    public void select() {
        mSOptionInterfaceHelper.select();
    }

    @Override
    public void onClick() {
        mSOptionInterfaceHelper.onClick();
    }
}
