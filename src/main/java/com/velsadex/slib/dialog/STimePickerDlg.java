/*
 * Shows a dialog with an hour picker (0 to 23) and a minute picker (0 to 59), and passes the
 * chosen pair to a listener when OK is pressed. showDialog creates the instance and stores the
 * start time and listener through private setters. setupViews sets each picker's start value from
 * mHour and mMin. The pickers' change listeners write back into those same fields, and the OK
 * button reports them and then dismisses the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

public class STimePickerDlg extends SDialogBase {
    private static final String TAG = "STimePickerDlg";
    private static final boolean DEBUG = false;
    private static final void log(final String s) {
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int min);
    }

    private int mHour = 0;
    private int mMin = 0;
    private OnTimeSetListener mOnTimeSetListener;

    public STimePickerDlg() {
        super();
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_time_picker_temp;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // Builds two-digit labels so that label i stands for value i: index 7 shows "07" and index
        // 15 shows "15".
        String hours[] = new String[24];
        for (int i=0; i<hours.length; i++) {
            if (i<10)
                hours[i] = "0"+i;
            else
                hours[i] = ""+i;
        }
        SNumberPicker npHour = dialog.findViewById(R.id.slib_dlg_tp_snp_hour);
        // Keeps focus away from the picker's child views.
        npHour.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The labels are cleared, the range is set, and then the 24 labels are attached, so the
        // label array matches the 0 to 23 range when it is applied.
        npHour.setDisplayedValues(null);
        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setDisplayedValues(hours);
        // The picker starts at mHour, which showDialog sets from its hour argument.
        npHour.setValue(mHour);
        npHour.setOnValueChangeListener(new SNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(SNumberPicker numberPicker, int oldVal, int newVal) {
                // Only the latest value is kept, and nothing is reported until OK is pressed.
                mHour = newVal;
            }
        });

        // Same pattern as the hours, with 60 labels from "00" to "59".
        String mins[] = new String[60];
        for (int i=0; i<mins.length; i++) {
            if (i<10)
                mins[i] = "0"+i;
            else
                mins[i] = ""+i;
        }
        SNumberPicker npMin = dialog.findViewById(R.id.slib_dlg_tp_snp_min);
        npMin.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        npMin.setDisplayedValues(null);
        npMin.setMinValue(0);
        npMin.setMaxValue(59);
        npMin.setDisplayedValues(mins);
        npMin.setValue(mMin);
        npMin.setOnValueChangeListener(new SNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(SNumberPicker numberPicker, int oldVal, int newVal) {
                mMin = newVal;
            }
        });

        // Reports the current fields, which still hold the start time if a picker was never moved.
        // The dialog then closes even when no listener is set.
        dialog.findViewById(R.id.slib_dlg_tp_stb_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnTimeSetListener != null) {
                    mOnTimeSetListener.onTimeSet(mHour, mMin);
                }
                dismiss();
            }
        });
    }

    private void setHour(final int hour) {
        mHour = hour;
    }

    private void setMin(final int min) {
        mMin = min;
    }

    private void setOnTimeSetListener(final OnTimeSetListener onTimeSetListener) {
        mOnTimeSetListener = onTimeSetListener;
    }

    /**
     * hour and min are stored as given and become the pickers' start values in setupViews.
     */
    public static void showDialog(final SActivityBase activity,
                                  final int hour,
                                  final int min,
                                  final OnTimeSetListener listener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public STimePickerDlg newInstance() {
                return new STimePickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                STimePickerDlg d = (STimePickerDlg)dialog;
                d.setHour(hour);
                d.setMin(min);
                d.setOnTimeSetListener(listener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }
}
