/*
 * Button-like TextView that tints its background while pressed and while disabled. onTouchEvent
 * and setEnabled both go through setFilter and removeFilter. These multiply-tint an existing
 * background or, when there is none, put in a plain ColorDrawable of the colour and flag it in
 * mPressedBgAdded, so that removal returns to no background.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velsadex.slib.R;

/**
 * Text counterpart of SImageButton: while pressed, its background is tinted with responseColor
 * (a button without a background gets responseColor as one); when disabled, it is tinted with
 * disableColor.
 */
public class STextButton extends AppCompatTextView {

    private int mResponseColor;
    private int mDisableColor;
    /**
     * True while the background is a ColorDrawable this class added; removeFilter then takes it
     * away rather than clearing a tint.
     */
    private boolean mPressedBgAdded = false;

    public STextButton(Context context) {
        this(context, null);
    }

    public STextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults when the attributes are absent: light gray while pressed, white while disabled.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SButtons, defStyle, 0);
        mResponseColor = a.getColor(R.styleable.SButtons_responseColor, Color.LTGRAY);
        mDisableColor = a.getColor(R.styleable.SButtons_disableColor, Color.WHITE);
        a.recycle();

        // Clickable, so ACTION_UP and ACTION_CANCEL arrive to undo the effect.
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button keeps its disable tint, because touches change nothing.
        if (isEnabled()) {
            // getAction is unmasked, so downs and ups of a second finger match no case.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setFilter(mResponseColor);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeFilter();
                    break;
            }
        }
        // super still runs, so clicks and the pressed state work as they do for any TextView.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) setFilter(mDisableColor);
        else removeFilter();
    }

    private void setFilter(int color) {
        Drawable bg = getBackground();
        if (bg == null) {
            mPressedBgAdded = true;
            setBackground(new ColorDrawable(color));
        } else if (!mPressedBgAdded) {
            // MULTIPLY scales each channel of the background by the matching channel of the
            // colour.
            bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void removeFilter() {
        if (mPressedBgAdded) {
            mPressedBgAdded = false;
            setBackground(null);
        } else {
            Drawable bg = getBackground();
            if (bg != null) bg.clearColorFilter();
        }
    }
}
