/*
 * Extends the platform NumberPicker to restyle it. Every EditText child added through the
 * overridden addView methods gets black text at size 15. The selection divider drawable and height
 * are replaced by reflection on the platform's private fields, and both fading edges are held at
 * full strength. A value-change listener typed with this class is adapted onto the platform
 * callback.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.velsadex.slib.utils.SScreen;

import java.lang.reflect.Field;

public class SNumberPicker extends NumberPicker {
    private static final String TAG = "SNumberPicker";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public SNumberPicker(Context context) {
        super(context);
        setupDivider(this);
    }

    public SNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDivider(this);
    }

    public SNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDivider(this);
    }

    public SNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDivider(this);
    }

    /**
     * Each of the three addView overloads passes the new child to updateView after the parent has
     * added it, so a text field attached through any of them is restyled.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index,
                        ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    /**
     * Update the numbers in color and size
     * */
    public void updateView(View view) {
        // Only EditText children are changed; setTextSize with a bare float uses scaled-pixel
        // units.
        if (view instanceof EditText) {
            EditText et = (EditText)view;

            et.setTextColor(Color.BLACK);
            et.setTextSize(15);
        }
    }

    /**
     * Looks up the divider fields by name among NumberPicker's declared fields. If a field is
     * absent nothing changes, and a failure to set one is printed and then ignored.
     */
    private static void setupDivider(NumberPicker picker) {
        boolean divider_color_adjusted = false;
        boolean divider_height_adjusted = false;

        // The loop stops once both names have been found.
        for (Field pf : NumberPicker.class.getDeclaredFields()) {
            if(pf.getName().equals("mSelectionDivider")) {
                divider_color_adjusted = true;
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(0xffe8e8e8));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            if(pf.getName().equals("mSelectionDividerHeight")) {
                divider_height_adjusted = true;
                pf.setAccessible(true);
                try {
                    // Divider height is set to 1 dp converted to pixels.
                    pf.set(picker, SScreen.dp2Px(1.0f));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (divider_color_adjusted && divider_height_adjusted) {
                break;
            }
        }
    }

    /**
     * Returning 1 keeps the top and bottom fading edges at full strength whatever the scroll
     * position.
     */
    @Override
    protected float getTopFadingEdgeStrength() {
        return 1.0f;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 1.0f;
    }

    /**
     * This name differs from the platform's setOnValueChangedListener, so both methods exist. The
     * wrapper replaces any listener set earlier and does nothing when listener is null.
     */
    public void setOnValueChangeListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (listener != null) {
                    // The cast holds because the wrapper is registered only on this picker.
                    listener.onValueChange((SNumberPicker)picker, oldVal, newVal);
                }
            }
        });
    }

    public interface OnValueChangeListener {
        void onValueChange(SNumberPicker picker, int oldVal, int newVal);
    }
}
