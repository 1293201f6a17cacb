/*
 * Text button used as a two-sided option, whose side state and listener live in an
 * SOptionInterface.Helper. Its own click listener, set on the superclass, runs onClick and then
 * select on every tap. The overridden setOnClickListener keeps outside code from replacing that
 * listener.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Text counterpart of SImageOption: side B (selected) marks the view as selected, so a text colour
 * or background with a state_selected entry shows it; side A clears that mark.
 */
public class STextOption extends STextButton implements SOptionInterface {
    /**
     * Initialised after STextButton's constructor and before init runs, so setToSideA in init
     * finds it ready.
     */
    private SOptionInterface.Helper mSOptionInterfaceHelper = new SOptionInterface.Helper(this);

    public STextOption(Context context) {
        this(context, null);
    }

    public STextOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STextOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setToSideA();

        // As in SImageOption, taps always go to onClick and then select.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Qualified because, inside the listener, an unqualified onClick would resolve
                // only against onClick(View).
                STextOption.this.onClick();
                select();
            }
        });
    }

    /**
     * Outside click listeners are ignored; use setOnOptionSelected to react to taps.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
    }

    @Override
    public boolean isOnSideA() {
        return mSOptionInterfaceHelper.isOnSideA();
    }

    @Override
    public void setToSideA() {
        // The helper state and the view's selected flag change together, which keeps
        // state_selected drawables in step.
        mSOptionInterfaceHelper.setToSideA();
        setSelected(false);
    }

    @Override
    public void setToSideB() {
        mSOptionInterfaceHelper.setToSideB();
        setSelected(true);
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
