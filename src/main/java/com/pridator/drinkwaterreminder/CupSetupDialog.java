/*
 * Runs a two-step dialog for editing a cup: first a list of cup shapes, then an amount picker, and
 * the edited cup is handed to a listener when the dialog closes. showDialog stores a copy of the
 * caller's cup together with the listener. update switches pages according to mCurPage and
 * rebuilds the visible page each time it is shown. Picking a shape writes the icon into the copy
 * and advances to the picker, whose changes write the amount, and tapping the title dismisses the
 * dialog.
 */
package com.pridator.drinkwaterreminder;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.SNumberPicker;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class CupSetupDialog extends SDialogBase {
    private static final boolean DEBUG = false && BuildConfig.DEBUG;
    private static final String TAG = "CupSetupDialog";

    /**
     * Working copy filled by setCup. Edits land here rather than in the caller's cup, and this
     * copy is what onDismiss passes on.
     */
    private Cup mCup;
    private int mCurPage = 0;
    private OnEventListener mOnEventListener;

    public interface OnEventListener {
        public void onDismiss(Cup cup);
    }
    private static void log(String msg) {
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_cup_setup;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        dlg.findViewById(R.id.cup_dlg_lay_title).setOnClickListener(view -> dismiss());

        // Each setup starts on the shape page, whatever page was last shown.
        mCurPage = 0;
        update(dlg);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        // The working copy is handed over on any dismissal, including a title tap, so the listener
        // receives the last chosen shape and amount.
        if (mOnEventListener != null) mOnEventListener.onDismiss(mCup);
    }

    private void setupCups(Dialog dlg) {
        List<SListViewItem> items = new ArrayList<>();
        // Adds one item per icon id from 0 through ICON_ID_LIST_END. Items are rebuilt on each
        // visit, so the highlight follows mCup.iconId.
        for (int i=0; i<=Cup.ICON_ID_LIST_END; i++) {
            items.add(newCupItem(i, dlg));
        }
        SListView slv = dlg.findViewById(R.id.cup_dlg_slv1);
        slv.init(items, CupItem.getLayoutResMap());
    }

    private CupItem newCupItem(int id, Dialog dlg) {
        CupItem item = new CupItem(id);
        item.setSelected(mCup.iconId == id);
        item.setEventHandler(new CupItem.EventHandler() {
            @Override
            public void onClick(CupItem item) {
                mCup.iconId = item.iconId;
                // Moves to page 1. update treats page 1 as the picker and any other value as the
                // shape list.
                mCurPage++;
                update(dlg);
            }
        });
        return item;
    }

    private void setupPicker(Dialog dlg) {
        SNumberPicker picker = dlg.findViewById(R.id.cup_dlg_snp_amount);

        picker.setDescendantFocusability(SNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Picker values are amounts divided by ML_STEP, giving a range of 10 to 120. The displayed
        // values are cleared before the range changes and set again once the matching 111 labels
        // exist.
        picker.setDisplayedValues(null);
        picker.setMinValue(Cup.ML_MIN/Cup.ML_STEP);
        picker.setMaxValue(Cup.ML_MAX/Cup.ML_STEP);
        int count = Cup.ML_MAX/Cup.ML_STEP-Cup.ML_MIN/Cup.ML_STEP + 1;
        String[] values = new String[count];
        String unit = dlg.getContext().getString(R.string.unit_ml);
        for(int i=0;i<values.length;i++){
            // Label i shows i*10+100, which matches picker value i+10: picker value 25 sits at
            // index 15 and reads 250 followed by the ml unit.
            values[i]= String.valueOf(i*Cup.ML_STEP+Cup.ML_MIN)+unit;
        }
        picker.setDisplayedValues(values);
        // getMl resolves an unset amount first, so a new cup with icon 1 opens at 250, which is
        // picker value 25.
        picker.setValue(mCup.getMl()/Cup.ML_STEP);
        picker.setOnValueChangeListener(new SNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(SNumberPicker picker, int oldVal, int newVal) {
                // Converts the picker value back to millilitres: value 40 stores 400.
                mCup.ml = newVal * Cup.ML_STEP;
            }
        });
    }

    private void update(Dialog dlg) {
        TextView tvTitle = dlg.findViewById(R.id.cup_dlg_tv_title);

        String title;
        switch (mCurPage) {
            case 1:
                title = dlg.getContext().getString(R.string.choose_capacity);
                dlg.findViewById(R.id.cup_dlg_slv1).setVisibility(View.GONE);
                dlg.findViewById(R.id.cup_dlg_lay2).setVisibility(View.VISIBLE);
                setupPicker(dlg);
                break;
            case 0:
            default:
                title = dlg.getContext().getString(R.string.choose_shape);
                dlg.findViewById(R.id.cup_dlg_slv1).setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.cup_dlg_lay2).setVisibility(View.GONE);
                setupCups(dlg);
        }

        tvTitle.setText(title);
    }

    private void setCup(Cup cup) {
        // A null cup leaves mCup as it was; otherwise the fields are copied into the existing Cup
        // or into a new one.
        if (cup == null) return;

        if (mCup == null) mCup = new Cup();
        cup.copyTo(mCup);
    }

    private void setOnEventListener(OnEventListener onEventListener) {
        mOnEventListener = onEventListener;
    }

    public static void showDialog(SActivityBase activity, Cup cup, OnEventListener onEventListener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public CupSetupDialog newInstance() {
                return new CupSetupDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                // update reads mCup, so the cup and the listener must be in place before
                // setupViews runs.
                CupSetupDialog cupSetupDialog = (CupSetupDialog) dialog;
                cupSetupDialog.setCup(cup);
                cupSetupDialog.setOnEventListener(onEventListener);
            }
        });
    }
}
