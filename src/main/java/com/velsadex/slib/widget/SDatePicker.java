/*
 * A DatePicker that recolors the selection divider of each NumberPicker in its own view tree right
 * after construction, by writing private NumberPicker fields through reflection. Date-change
 * callbacks from the platform are wrapped so that callers receive an SDatePicker-typed listener
 * call. Minimum and maximum dates can also be given as yyyy-MM-dd strings, parsed in the default
 * locale.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.utils.SScreen;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SDatePicker extends DatePicker {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDatePicker";
    public interface OnDateChangedListener {
        void onDateChanged(SDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Each constructor restyles the dividers after the superclass has built the child pickers.
     */
    public SDatePicker(Context context) {
        super(context);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDivider(this);
    }

    private static void setupDivider(ViewGroup viewGroup) {
        // Walks all descendants depth-first; if the tree holds no NumberPicker, nothing is
        // changed.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View v = viewGroup.getChildAt(i);
            if (v instanceof NumberPicker) {
                setupNumberPickerDivider((NumberPicker) v);
            }
            else if (v instanceof ViewGroup) {
                setupDivider((ViewGroup) v);
            }
        }
    }

    private static void setupNumberPickerDivider(NumberPicker picker) {
        boolean divider = false, height = false;
        // Fields are matched by name. If a field is absent, its flag stays false and the loop runs
        // through every declared field without touching it.
        for (Field f : NumberPicker.class.getDeclaredFields()) {
            if (f.getName().equals("mSelectionDivider")) {
                divider = true;
                f.setAccessible(true);
                try {
                    f.set(picker, new ColorDrawable(0xffe8e8e8));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            if (f.getName().equals("mSelectionDividerHeight")) {
                height = true;
                f.setAccessible(true);
                try {
                    f.set(picker, SScreen.dp2Px(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (divider && height) break;
        }
    }

    public void init(int year, int monthOfYear, int dayOfMonth, final OnDateChangedListener listener) {
        // The wrapper forwards only to a non-null listener, and the cast holds because the
        // platform reports this view as the source.
        super.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (listener != null) listener.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
            }
        });
    }

    public void setOnDateChangedListener(final OnDateChangedListener listener) {
        // When SBuild.isOreo() is true the platform setter is used. Otherwise super.init is run
        // again with the current year, month and day, which keeps the shown date and only swaps
        // the listener.
        if (SBuild.isOreo()) {
            super.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (listener != null) listener.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
                }
            });
        }
        else {
            super.init(this.getYear(), this.getMonth(), this.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (listener != null) listener.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
                }
            });
        }
    }

    public void setMinDate(String date) {
        if (date != null && !date.isEmpty()) {
            // The pattern reads a 1-based month, and the resulting Calendar holds local midnight
            // of that day.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            final Calendar calendar = Calendar.getInstance();
            long time = 0;
            try {
                calendar.setTime(formatter.parse(date));
                time = calendar.getTimeInMillis();
            }
            catch (Exception e) {
            }
            // A parse failure leaves time at 0, and a parsed result at or before the epoch is
            // dropped as well, so in both cases the current minimum stays.
            if (time > 0) setMinDate(time);
        }
    }

    public void setMaxDate(String date) {
        if (date != null && !date.isEmpty()) {
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            final Calendar calendar = Calendar.getInstance();
            long time = 0;
            try {
                calendar.setTime(formatter.parse(date));
                time = calendar.getTimeInMillis();
            }
            catch (Exception e) {
            }
            // The same rule as setMinDate applies: an unparseable date or a time not above 0
            // leaves the maximum unchanged.
            if (time > 0) setMaxDate(time);
        }
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
