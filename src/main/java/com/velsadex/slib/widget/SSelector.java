package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Option selection container. All behaviour is delegated to OptionsContainerHelper, so this view
 * only forwards the interface calls.
 */
public class SSelector extends RelativeLayout implements SOptionsContainerInterface {
    private static final String TAG = "SSelector";
    private static final boolean DEBUG = false;

    /**
     * The helper is built with this view, so it works on this container's children. Built here it
     * sees no children yet; onFinishInflate builds it again once they exist.
     */
    private OptionsContainerHelper mHelper = new OptionsContainerHelper(this, null);

    public SSelector(Context context) {
        this(context, null);
    }

    public SSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

    }

    /**
     * The XML children exist only from here on, so the helper is built again now, with the first
     * option as the current one: it starts on side B and the others on side A.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View first = null;
        for (int i = 0; i < getChildCount() && first == null; i++) {
            if (getChildAt(i) instanceof SOptionInterface)
                first = getChildAt(i);
        }
        mHelper = new OptionsContainerHelper(this, first);
    }

    @Override
    public void setCurOptionSideA() {
        mHelper.setCurOptionSideA();
    }

    @Override
    public void onOptionClicked(View view) {
        mHelper.onOptionClicked(view);
    }
}
