/*
 * Base dialog fragment for the library's dialogs. It inflates the subclass layout into an untitled
 * Dialog with the subclass style, lets the subclass wire up its views, and calls readyToShow once,
 * when the content first lays out with a positive width. Subclasses customise it through hook
 * methods and open through the static showDialog. showDialog reuses a fragment already registered
 * under the listener's tag and runs the listener's setup before adding the fragment. By default
 * the window spans the display width at the bottom; setWindowWidth and setWindowSize size it by
 * margins. Activity starts from the fragment add the app's package name as an extra.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public abstract class SDialogBase extends AppCompatDialogFragment {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDialogBase";

    /**
     * newInstance is used only when no fragment exists under tag(). onShowDialog runs on every
     * show, whether the instance is new or reused, so per-show data is passed in there.
     */
    public interface OnShowDialogListener {
        <T extends SDialogBase> T newInstance();
        void onShowDialog(SDialogBase dlg);
        String tag();
    }

    protected static final int AT_ANYWHERE = 0;
    protected static final int AT_BOTTOM = 1;

    /**
     * Set when the content view is attached and cleared on the first layout pass with a positive
     * width, so readyToShow runs once per created dialog.
     */
    private boolean mLayoutPending = false;

    protected int layoutResId() {
        return 0;
    }

    /**
     * Called right after setContentView, so findViewById on the dialog already finds the inflated
     * views.
     */
    protected void setupViews(Dialog dialog) {}

    protected void readyToShow(Dialog dialog) {
    }

    protected void onDismiss(SDialogBase dialog) {
    }

    protected int windowAt() {
        return AT_BOTTOM;
    }

    protected int styleResId() {
        return R.style.BottomDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View vContent = null;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without an activity nothing is inflated, and setupViews and readyToShow are then
            // skipped.
            vContent = activity.getLayoutInflater().inflate(layoutResId(), null);
        }

        final Dialog dialog = new Dialog(getActivity(), styleResId());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This is only a default; subclasses can change it in setupViews, which runs afterwards.
        dialog.setCanceledOnTouchOutside(true);

        if (vContent != null) {
            dialog.setContentView(vContent);
            setupViews(dialog);
            mLayoutPending = true;
            final View finalVContent = vContent;
            vContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mLayoutPending) {
                        // Layout passes with zero width are ignored and the flag stays set, so
                        // readyToShow waits for a real measured size.
                        if (finalVContent.getWidth() <= 0) return;

                        mLayoutPending = false;
                        readyToShow(dialog);
                    }
                }
            });
        }

        // The width becomes the full display width in pixels and the window is anchored to the
        // bottom. Subclasses returning AT_ANYWHERE keep the style's placement.
        if (activity != null && windowAt() == AT_BOTTOM) {
            WindowManager windowManager = activity.getWindowManager();

            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);

                params.width = point.x;
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);
            }
        }

        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.onDismiss(this);
    }

    protected final void setWindowWidth(Dialog dialog, int margin) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager windowManager = activity.getWindowManager();

            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);

                // A negative margin, or one larger than half the display width, is treated as
                // zero. For example, a 1080 px display with margin 40 gives width 1000, while
                // margin 600 needs 1200 > 1080 and gives 1080.
                if (margin < 0 || point.x < margin * 2) margin = 0;

                params.width = point.x - margin * 2;
                window.setAttributes(params);
            }
        }
    }

    protected final void setWindowSize(Dialog dialog, int hMargin, int vMargin) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager windowManager = activity.getWindowManager();

            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);

                if (hMargin < 0 || point.x < hMargin * 2) hMargin = 0;
                // Each axis is checked on its own. On a 1920 px tall display, vMargin 100 gives
                // height 1720 even if hMargin was reset to zero.
                if (vMargin < 0 || point.y < vMargin * 2) vMargin = 0;

                params.width = point.x - hMargin * 2;
                params.height = point.y - vMargin * 2;
                window.setAttributes(params);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        String packName = "";
        Context context = getContext();
        if (context != null) {
            packName = context.getApplicationInfo().packageName;
        }

        // With no context the package name stays empty and the start is skipped entirely; a null
        // intent is also dropped.
        if (intent != null && !packName.isEmpty()) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", packName);
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        String packName = "";
        Context context = getContext();
        if (context != null) {
            packName = context.getApplicationInfo().packageName;
        }

        // Here an empty package name only leaves the extra empty and the start still happens; only
        // a null intent is dropped.
        if (intent != null) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", packName);
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        String packName = "";
        Context context = getContext();
        if (context != null) {
            packName = context.getApplicationInfo().packageName;
        }

        if (intent != null) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", packName);
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    protected static <T extends SDialogBase> void showDialog(SActivityBase activity, OnShowDialogListener listener) {
        String tag = listener.tag();
        FragmentManager fm = activity.getSupportFragmentManager();
        // A fragment already in the manager under this tag is reused instead of creating a second
        // instance.
        SDialogBase oldDlg = (SDialogBase)fm.findFragmentByTag(tag);
        T dlg;
        if (oldDlg == null) {
            dlg = listener.newInstance();
        } else {
            dlg = (T)oldDlg;
        }
        // Runs before the add, so a new dialog already holds its data when onCreateDialog builds
        // its views.
        listener.onShowDialog(dlg);
        // No add is attempted while the activity is finishing. commitAllowingStateLoss lets the
        // add go through even after the activity state has been saved.
        if (!activity.isFinishing()) {
            // A reused fragment that is already added is not added again; it only receives the
            // onShowDialog call.
            if (!dlg.isAdded()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dlg, tag);
                ft.commitAllowingStateLoss();
            }
        }
    }

    private static void log(String s) {}
}
