/*
 * An image view used as a button with press feedback. While it is enabled, a touch down either
 * multiplies the drawable's colors by the response color or scales the view to 70%, and up or
 * cancel undoes it. Disabling puts the disable color on as a multiply filter, and enabling clears
 * it. Both colors come from the SButtons styleable, and side-panel calls go to a Helper bound to
 * this view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.R;

public class SImageButton extends AppCompatImageView implements SSidePanelInterface {

    public enum Effect {
        COLOR,
        SCALE,
    }

    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static final String TAG = "SImageButton";

    private Effect mEffect = Effect.COLOR;
    private int mResponseColor;
    private int mDisableColor;

    private static final float SCALE_SIZE = 0.7f;

    public SImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initStyleable(context, attrs, defStyle, 0);
        init();
        // android:enabled="false" in XML sets the flag without calling setEnabled
        if (!isEnabled()) setFilter(mDisableColor);
    }

    public SImageButton(Context context) {
        this(context, null, 0);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SButtons, defStyle, defStyleRes);

        mResponseColor = a.getColor(R.styleable.SButtons_responseColor, Color.LTGRAY);
        mDisableColor = a.getColor(R.styleable.SButtons_disableColor, Color.WHITE);

        a.recycle();
    }

    private void init() {
        // An empty click listener makes the view clickable, so super.onTouchEvent takes the whole
        // gesture, and the ACTION_UP or ACTION_CANCEL that undoes the effect arrives here.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        // A wrapper is installed even for a null listener, which leaves the view long-clickable.
        // When the long press fires, the press color filter is cleared first; in SCALE mode the
        // scale is left as it is.
        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                removeFilter();
                if (listener != null) {
                    return listener.onLongClick(v);
                }
                else {
                    return false;
                }
            }
        });
    }

    public void setEffect(Effect effect) {
        mEffect = effect;
    }

    /**
     * Only later presses use the new color, and a filter already shown keeps the old one.
     */
    public void setResponseColor(int color) {
        mResponseColor = color;
    }

    public int getResponseColor() {
        return mResponseColor;
    }

    /**
     * Changing this while disabled does not re-tint; the new color applies on the next
     * setEnabled(false).
     */
    public void setDisableColor(int color) {
        mDisableColor = color;
    }

    public int getDisableColor() {
        return mDisableColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Disabled buttons skip this, so touches neither replace nor clear their disable filter.
        // Moves are ignored, so the effect stays until up or cancel.
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mEffect == Effect.COLOR) {
                        setFilter(mResponseColor);
                    } else {
                        // With SCALE_SIZE at 0.7, a 100px button is drawn at 70px.
                        setScaleX(SCALE_SIZE);
                        setScaleY(SCALE_SIZE);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mEffect == Effect.COLOR) {
                        removeFilter();
                    } else {
                        setScaleX(1f);
                        setScaleY(1f);
                    }
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Enabling clears any filter, including one left over from a press.
        if (!enabled) setFilter(mDisableColor);
        else removeFilter();
    }

    /**
     * The filter goes on the image drawable, or on the background if there is no image. With
     * neither, nothing is tinted. The drawable is mutated first, so other views showing the same
     * resource keep their colors.
     */
    private void setFilter(int color) {
        Drawable drawable = getDrawable();
        if (drawable == null) drawable = getBackground();
        if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void removeFilter() {
        // Picks the drawable the same way setFilter does, so it clears the filter that setFilter
        // applied, as long as the image or background has not been swapped in between.
        Drawable drawable = getDrawable();
        if (drawable == null) drawable = getBackground();
        if (drawable != null) drawable.clearColorFilter();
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
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    private static void log(String s) {
        if (DEBUG) {
            android.util.Log.d(TAG, s);
        }
    }
}
