/*
 * A RelativeLayout that takes part in the side-panel interface by passing the effect listener,
 * hide and show straight to an SSidePanelInterface.Helper built around this panel.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SPanel extends RelativeLayout implements SSidePanelInterface {
    private static final String TAG = "SPanel";
    private static final boolean DEBUG = false;

    /**
     * Initialised right after the superclass constructor returns, so the forwarding methods below
     * can use it from then on.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    public SPanel(Context context) {
        this(context, null);
    }
    public SPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public SPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SPanel(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {}

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onPanelEffectPlaying) {
        helper.setOnPanelEffectPlaying(onPanelEffectPlaying);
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
