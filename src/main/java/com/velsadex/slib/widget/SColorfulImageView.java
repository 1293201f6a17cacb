/*
 * Shows a bitmap that SPaintHelper.replaceColor builds from a foreground resource id, a color and
 * a background resource id. The three inputs are read from XML attributes when the view is
 * constructed. Later, setup swaps both resource ids and setColor swaps the color, and each of them
 * rebuilds the whole bitmap and sets it as the image. Side-panel hide, show and effect-listener
 * calls are passed on to a Helper bound to this view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SPaintHelper;

public class SColorfulImageView extends AppCompatImageView implements SSidePanelInterface {

    static final boolean DEBUG = false;
    static final String TAG = "SColorfulImageView";

    private SPaintHelper mSPaintHelper;
    private int mColor;
    private int mSrcResIdFg;
    private int mSrcResIdBg;

    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    public SColorfulImageView(Context context) {
        this(context, null, 0);
    }

    public SColorfulImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SColorfulImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initStyleable must run first, because init reads the ids and the color it fills in to
        // build the first bitmap.
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SColorfulImageView, defStyleAttr, defStyleRes);

        mSrcResIdFg = a.getResourceId(R.styleable.SColorfulImageView_srcForeground, 0);
        // A missing attribute falls back to LTGRAY for the color and to 0 for either resource id,
        // and those values go to replaceColor unchanged.
        mColor = a.getColor(R.styleable.SColorfulImageView_color, Color.LTGRAY);
        mSrcResIdBg = a.getResourceId(R.styleable.SColorfulImageView_srcBackground, 0);

        a.recycle();
    }

    private void init() {
        // The helper is made only here, in the constructor path, before any call to setup or
        // setColor, both of which depend on it.
        mSPaintHelper = new SPaintHelper(getContext());
        final Bitmap bitmap = mSPaintHelper.replaceColor(this.mSrcResIdFg, this.mColor, this.mSrcResIdBg);
        this.setImageBitmap(bitmap);
    }

    public void setup(int srcResIdFg, int srcResIdBg) {
        mSrcResIdFg = srcResIdFg;
        mSrcResIdBg = srcResIdBg;
        final Bitmap bitmap = mSPaintHelper.replaceColor(this.mSrcResIdFg, this.mColor, this.mSrcResIdBg);
        this.setImageBitmap(bitmap);
    }

    public void setColor(int color) {
        mColor = color;
        final Bitmap bitmap = mSPaintHelper.replaceColor(mSrcResIdFg, this.mColor, mSrcResIdBg);
        this.setImageBitmap(bitmap);
    }

    public int getColor() {
        return mColor;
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
