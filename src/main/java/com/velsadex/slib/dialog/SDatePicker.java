/*
 * Wraps the platform DatePickerDialog in a dialog fragment that takes the start, minimum and
 * maximum dates as "yyyy-MM-dd" strings. showDialog stores the strings and the listener on a new
 * instance and shows it. onCreateDialog then parses the strings, raises the start date to the
 * minimum if needed, and applies both bounds to the picker. The chosen date goes to the caller's
 * OnDateSetListener, with the month zero-based as Calendar reports it.
 */
package com.velsadex.slib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SDatePicker extends SDialogBase implements DatePickerDialog.OnDateSetListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDatePicker";

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private String mCurDate;
    private String mMinDate;
    private String mMaxDate;
    private OnDateSetListener mOnDateSetListener;

    private void setDate(String curDate, String minDate, String maxDate) {
        mCurDate = curDate;
        mMinDate = minDate;
        mMaxDate = maxDate;
    }

    private void setOnDateSetListener(OnDateSetListener listener) {
        mOnDateSetListener = listener;
    }

    /**
     * Replaces the base onCreateDialog entirely, so no layout inflation and no bottom placement
     * apply here.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar dateCalendar = Calendar.getInstance(), minCalendar = Calendar.getInstance();
        Date curDate;
        // A null or unparsable start date falls back to the current time.
        try {
            curDate = simpleDateFormat.parse(mCurDate);
        } catch (Exception e) {
            curDate = new Date();
        }
        dateCalendar.setTime(curDate);

        // Zero means no lower bound. It stays zero when parsing fails, and a minimum at or before
        // the epoch is also treated as no bound.
        long minTimestamp = 0;
        try {
            minCalendar.setTime(simpleDateFormat.parse(mMinDate));
            minTimestamp = minCalendar.getTimeInMillis();
        } catch (Exception ignored) {
        }
        if (minTimestamp > 0) {
            // A start date that is not strictly after the minimum is replaced by the minimum. For
            // example, a start three days before the minimum opens the picker on the minimum
            // itself. The clone matters because minCalendar is reused below for the maximum.
            if (!dateCalendar.after(minCalendar)) dateCalendar = (Calendar) minCalendar.clone();
        }

        long maxTimestamp = 0;
        try {
            // Reusing minCalendar for the maximum leaves the start date unchanged, because the
            // clamped start holds a clone rather than this object.
            minCalendar.setTime(simpleDateFormat.parse(mMaxDate));
            maxTimestamp = minCalendar.getTimeInMillis();
        } catch (Exception ignored) {
        }

        int year = dateCalendar.get(Calendar.YEAR);
        int month = dateCalendar.get(Calendar.MONTH);
        int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
        Context context = getContext();
        // getContext() is null when the fragment is not attached, and no dialog can be built
        // without a context.
        if (context == null) throw new IllegalArgumentException("获取不到Context，无法创建对话框！");
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, this, year, month, day);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        if (minTimestamp > 0) datePicker.setMinDate(minTimestamp);
        if (maxTimestamp > 0) datePicker.setMaxDate(maxTimestamp);
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month arrives zero-based, as DatePickerDialog reports it, and is passed on
        // unchanged.
        if (mOnDateSetListener != null) mOnDateSetListener.onDateSet(year, month, day);
    }

    public static void showDialog(AppCompatActivity activity, String curDate, String minDate, String maxDate, OnDateSetListener listener) {
        SDatePicker datePicker = new SDatePicker();
        datePicker.setDate(curDate, minDate, maxDate);
        datePicker.setOnDateSetListener(listener);
        // Unlike the other dialogs, this creates a fresh instance every time and uses the
        // fragment's own show(), with no lookup of an existing fragment under the tag.
        datePicker.show(activity.getSupportFragmentManager(), TAG);
    }

    private void log(String s) {}
}
