/*
 * Shows one or two number pickers, each described by an Info (title, range, current value,
 * optional listener), above a shared message line and an OK button. Both showDialog variants put
 * an Info list into the dialog through SDialogBase.showDialog. setupViews binds the views and
 * calls updateInfoList, which fills the first picker group and shows the second only when the list
 * has more than one entry. The displayed strings and the message come from each Info's listener,
 * and value changes are reported back to that listener. List index and picker index match, and
 * entries after the second are not shown.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class SNumberPickerDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNumberPickerDlg";

    /**
     * setPickerGroup changes these fields in place, clamping the caller's maxValue and value into
     * range.
     */
    public static class Info {
        public String title;
        public int minValue, maxValue, value;
        /**
         * When this is null, the picker shows plain numbers, the message is left unchanged and
         * value changes are not reported.
         */
        public OnEventListener listener;
    }

    public interface OnEventListener {
        String getDisplayValue(int value);
        String getMessage(int value);
        void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal);
    }

    private TextView mTvMsg;
    private TextView[] mArrTvTitle = new TextView[2];
    private SNumberPicker[] mArrNumberPicker = new SNumberPicker[2];
    private View mLayPickerGroup2;
    /**
     * Set through showDialog before the views exist, and read when setupViews binds them.
     */
    private List<Info> mInfoList;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mTvMsg = dialog.findViewById(R.id.slib_dlg_np_tv_msg);
        mArrTvTitle[0] = dialog.findViewById(R.id.slib_dlg_np_tv_title1);
        mArrTvTitle[1] = dialog.findViewById(R.id.slib_dlg_np_tv_title2);
        mArrNumberPicker[0] = dialog.findViewById(R.id.slib_dlg_np_snp_picker1);
        mArrNumberPicker[1] = dialog.findViewById(R.id.slib_dlg_np_snp_picker2);
        mLayPickerGroup2 = dialog.findViewById(R.id.slib_dlg_np_lay_picker2);

        // mInfoList already holds what showDialog passed in, because onShowDialog runs before the
        // fragment is added and its dialog is created.
        updateInfoList(mInfoList);

        dialog.findViewById(R.id.slib_dlg_np_stb_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void setPickerGroup(int idx) {
        // Only two picker groups exist, indexed 0 and 1, matching the view arrays.
        if (idx < 0 || idx > 1) return;

        final Info info = mInfoList.get(idx);
        TextView textView = mArrTvTitle[idx];
        textView.setText(info.title);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a title closes the dialog, just as the OK button does.
                getDialog().dismiss();
            }
        });

        // An inverted range collapses to the single value minValue. For example, min 5 and max 3
        // become max 5 with value 5.
        if (info.maxValue < info.minValue) info.maxValue = info.minValue;

        if (info.value < info.minValue) info.value = info.minValue;
        if (info.value > info.maxValue) info.value = info.maxValue;

        // The range is inclusive; for example, min 1 and max 12 give 12 display strings.
        int count = info.maxValue - info.minValue + 1;
        String[] displayedValues = new String[count];

        int i = 0, val = info.minValue;
        while (val <= info.maxValue) {
            String displayedValue = "";
            if (info.listener != null) displayedValue = info.listener.getDisplayValue(val);
            // A listener that returns null or an empty string falls back to the decimal number.
            if (displayedValue == null || displayedValue.isEmpty()) displayedValue = "" + val;
            displayedValues[i++] = displayedValue;
            val++;
        }

        SNumberPicker numberPicker = mArrNumberPicker[idx];
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The old displayed values are cleared first, so changing the range never meets a string
        // array sized for a previous range.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(info.minValue);
        numberPicker.setMaxValue(info.maxValue);
        numberPicker.setDisplayedValues(displayedValues);
        numberPicker.setValue(info.value);

        // Shows the message for the starting value. With two groups, group 1 is set up last, so
        // its message is the one shown at first.
        updateMsg(info, info.value);

        numberPicker.setOnValueChangeListener(new SNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(SNumberPicker numberPicker, int oldVal, int newVal) {
                // Without a listener, a change neither updates the message nor gets reported.
                if (info.listener != null) {
                    updateMsg(info, newVal);
                    info.listener.onValueChanged(SNumberPickerDlg.this, oldVal, newVal);
                }
            }
        });
    }

    /**
     * One message view is shared by both groups, so the last group to update decides what it
     * shows. A null or empty message hides the view.
     */
    private void updateMsg(Info info, int value) {
        if (info.listener != null) {
            String msg = info.listener.getMessage(value);
            if (msg == null) msg = "";
            mTvMsg.setText(msg);
            if (msg.isEmpty()) {
                mTvMsg.setVisibility(View.GONE);
            } else {
                mTvMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setInfoList(List<Info> infoList) {
        mInfoList = infoList;
    }

    /**
     * This can also be called on a dialog that is already showing, to refresh both groups. It must
     * run after setupViews, because it writes to the bound views.
     */
    public void updateInfoList(List<Info> infoList) {
        mInfoList = infoList;

        // A null or empty list returns before any view is touched, leaving whatever the pickers
        // showed before.
        if (mInfoList == null || mInfoList.isEmpty()) return;

        setPickerGroup(0);
        if (mInfoList.size() > 1) {
            setPickerGroup(1);
            mLayPickerGroup2.setVisibility(View.VISIBLE);
        } else {
            mLayPickerGroup2.setVisibility(View.GONE);
        }
    }

    public static void showDialog(SActivityBase activity, List<Info> infoList) {
        showDialog(activity, new OnShowDialogListener() {

            @Override
            public <T extends SDialogBase> T newInstance() {
                return (T)new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SNumberPickerDlg)dlg).setInfoList(infoList);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    /**
     * The single Info is wrapped in a new one-element list on each show.
     */
    public static void showDialog(SActivityBase activity, Info info) {
        showDialog(activity, new OnShowDialogListener() {

            @Override
            public <T extends SDialogBase> T newInstance() {
                return (T)new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                List<Info> infoList = new ArrayList<>();
                infoList.add(info);
                ((SNumberPickerDlg)dlg).setInfoList(infoList);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String s) {}
}
