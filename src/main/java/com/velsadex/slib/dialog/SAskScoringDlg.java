/*
 * Shows a prompt with three buttons (go score, cancel, ask later) and reports the user's choice to
 * an EventHandler supplied by the caller. showDialog goes through SDialogBase.showDialog, which
 * reuses a dialog already registered under this tag and attaches the handler before the dialog is
 * added. Each button callback sets mDismissed before dismissing. onDismiss can then tell a button
 * choice from any other dismissal and reports only the other dismissals as onCancel.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SAskScoringDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAskScoringDlg";

    public interface EventHandler {
        void onGoScore();
        void onCancel();
        void onAskLater();
    }

    private EventHandler mEventHandler;
    /**
     * True once a button has reported its choice. It is reset in setupViews so each newly built
     * dialog starts clear, and checked in onDismiss so that a button press never also produces
     * onCancel.
     */
    private boolean mDismissed;

    @Override
    protected int windowAt() {
        // AT_ANYWHERE makes the base class skip its full-width bottom placement, so the window
        // keeps its default position and width.
        return AT_ANYWHERE;
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_ask_scoring;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mDismissed = false;

        dialog.findViewById(R.id.slib_dlg_as_stb_go_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) mEventHandler.onGoScore();
                // Set before dismiss() so the dismissal callback that follows sees it and does not
                // also report onCancel.
                mDismissed = true;
                dismiss();
            }
        });

        dialog. findViewById(R.id.slib_dlg_as_stb_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) mEventHandler.onCancel();
                mDismissed = true;
                dismiss();
            }
        });

        dialog. findViewById(R.id.slib_dlg_as_stb_ask_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) mEventHandler.onAskLater();
                mDismissed = true;
                dismiss();
            }
        });

        // This replaces the base class default of true, because setupViews runs after that default
        // is applied. Other dismissals, such as the back key, still reach onDismiss with
        // mDismissed false.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);

        // A button has already reported its choice, so only dismissals that did not come from a
        // button fall through to onCancel.
        if (mDismissed) return;

        if (mEventHandler != null) mEventHandler.onCancel();
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * The handler is attached in onShowDialog, which runs for both a new and a reused dialog, so a
     * reused instance always gets the latest handler.
     */
    public static void showDialog(SActivityBase activity, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public <T extends SDialogBase> T newInstance() {
                return (T)new SAskScoringDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SAskScoringDlg)dlg).setEventHandler(handler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String s) {}
}
