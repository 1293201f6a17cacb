/*
 * Shows one cup of water in a dialog and records drinking it. The first tap on the body grows and
 * then shrinks the cup icon. The drink is then reported to the listener, and the dialog switches
 * to a result page that shows either the completion percentage or a congratulations view with a
 * share button. showDialog hands the cup and listener in through SDialogBase's show callback, and
 * setupViews fills in the icon, amount, hint and a rotating tip. mDrinking blocks taps while the
 * animations run, and mPage moves from 0 to 1 once they end, so the next body tap dismisses. On
 * dismissal the recorded cause and the cup go to the listener.
 */
package com.pridator.drinkwaterreminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.utils.SDateTime;

import java.util.ArrayList;
import java.util.Collection;

public class DrinkDialog extends SDialogBase {
    private static final String TAG = "DrinkDialog";
    private static final boolean DEBUG = false;

    /**
     * Causes passed to OnEventListener.onDismiss. Only the edit button sets CAUSE_TO_EDIT; the
     * close button sets CAUSE_CLOSE.
     */
    public static final int CAUSE_CLOSE = 0;
    public static final int CAUSE_TO_EDIT = 1;

    /**
     * Host callbacks. onDrinkDone runs after the shrink animation and must return a completion
     * percentage; 100 or more switches to the congratulations view. onDismiss receives the
     * recorded cause and the dialog's own cup.
     */
    public interface OnEventListener {
        int  onDrinkDone(Cup cup);
        void onDismiss(int cause, Cup cup);
    }

    /**
     * Count of tips the switch in setupViews can choose from. The modulo result must stay within
     * its cases, or the extra remainders fall back to tip1.
     */
    private static final int TIP_TOTAL = 6;

    private OnEventListener mOnEventListener;
    /**
     * The set now playing, or null. Each step cancels a live set before starting its own.
     */
    private AnimatorSet mAnimatorSet;
    private int mCauseOfDismiss = CAUSE_CLOSE;

    private Cup mCup;
    /**
     * True from the first body tap until the shrink animation ends. Body taps are ignored while it
     * is set.
     */
    private boolean mDrinking = false;

    /**
     * 0 is the drink page and 1 is the result page shown after the drink is reported.
     */
    private int mPage = 0;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_drink;
    }

    @Override
    protected int styleResId() {
        return R.style.DrinkDialog;
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // Each setup starts from CAUSE_CLOSE, so a dismissal reports close unless the edit button
        // changes it.
        mCauseOfDismiss = CAUSE_CLOSE;
        // A default Cup stands in when none was given, so the getMl and getDrawableRes calls below
        // have an object.
        if (mCup == null) mCup = new Cup();
        ImageView iv = dialog.findViewById(R.id.drk_dlg_iv_icon);
        int res = mCup.getDrawableRes();
        // A resource of 0 means the cup has no drawable, and the layout's image is kept.
        if (res != 0) iv.setImageResource(res);
        TextView tv = dialog.findViewById(R.id.drk_dlg_tv_msg);
        tv.setText(mCup.getMl() + dialog.getContext().getString(R.string.unit_ml));
        tv = dialog.findViewById(R.id.drk_dlg_tv_hint);
        tv.setText(dialog.getContext().getString(R.string.tap_to_drink));
        tv = dialog.findViewById(R.id.drk_dlg_tv_tip);
        // Picks a tip by time. For example, an epoch value of 1000 gives 1000 % 6 = 4, which
        // selects tip5; a remainder of 0 falls to the default, tip1.
        int tipIndex = SDateTime.getEpochTime() % TIP_TOTAL;
        int id;
        switch (tipIndex) {
            case 1:  id = R.string.tip2; break;
            case 2:  id = R.string.tip3; break;
            case 3:  id = R.string.tip4; break;
            case 4:  id = R.string.tip5; break;
            case 5:  id = R.string.tip6; break;
            default: id = R.string.tip1; break;
        }
        tv.setText(dialog.getContext().getString(R.string.tip) + ": " + dialog.getContext().getString(id));

        dialog.findViewById(R.id.drk_dlg_lay_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On page 0 the first tap starts the drink effect. On page 1 a tap closes the
                // dialog with the cause still at its last value.
                if (!mDrinking) {
                	if (mPage == 0) {
                	    mDrinking = true;
                        playDrinkEffect(dialog);
					} else {
                		dismiss();
					}
                }
            }
        });
        dialog.findViewById(R.id.drk_dlg_sib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCauseOfDismiss = CAUSE_CLOSE;
                dismiss();
            }
        });
        dialog.findViewById(R.id.drk_dlg_sib_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCauseOfDismiss = CAUSE_TO_EDIT;
                dismiss();
            }
        });
        dialog.findViewById(R.id.drk_dlg_stb_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(dialog);
            }
        });
    }

	@Override
	public void onPause() {
        super.onPause();
        // Cancels and drops any running drink animation when the dialog pauses.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
	}

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        // Without a listener, the dismissal is not reported.
        if (mOnEventListener != null) mOnEventListener.onDismiss(mCauseOfDismiss, mCup);
    }

    /**
     * Hides the edit button before the animation. Nothing later in this class shows it again.
     */
    private void playDrinkEffect(Dialog dialog) {
        dialog.findViewById(R.id.drk_dlg_sib_edit).setVisibility(View.GONE);
        scaleOut(dialog);
    }
    
    /**
     * First half of the drink effect. It scales the icon from 1 to 1.1 on both axes over 200 ms,
     * and its end listener chains into rollback.
     */
    private void scaleOut(final Dialog dialog) {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        View view = dialog.findViewById(R.id.drk_dlg_iv_icon);
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> list = new ArrayList<>();
        ObjectAnimator anim = new ObjectAnimator();
        anim.setTarget(view);
        anim.setPropertyName("scaleX");
        anim.setFloatValues(1f, 1.1f); 
        list.add(anim);
        anim = new ObjectAnimator();
        anim.setTarget(view);
        anim.setPropertyName("scaleY"); 
        anim.setFloatValues(1f, 1.1f);
        list.add(anim);
        // The interpolator and duration set on the AnimatorSet apply to both child animators.
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                rollback(dialog);
            }
        });
        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    /**
     * Second half of the drink effect. It shrinks the icon from 1.1 back to 1 over 300 ms. When it
     * ends, it clears mDrinking, moves to page 1, and reports the drink through updateDrinkDone.
     */
    private void rollback(final Dialog dialog) {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        View view = dialog.findViewById(R.id.drk_dlg_iv_icon);
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> list = new ArrayList<>();
        ObjectAnimator anim = new ObjectAnimator();
        anim.setTarget(view);
        anim.setPropertyName("scaleX");
        anim.setFloatValues(1.1f, 1f);
        list.add(anim);
        anim = new ObjectAnimator();
        anim.setTarget(view);
        anim.setPropertyName("scaleY"); 
        anim.setFloatValues(1.1f, 1f);
        list.add(anim);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                mDrinking = false;
                // Page 1 makes the next body tap dismiss instead of drinking again.
                mPage = 1;
                updateDrinkDone(dialog);
            }
        });
        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    /**
     * Reports the drink to the listener and rebuilds the texts from the returned percentage. At
     * 100 or more it shows the share button and congratulations image and texts, and hides the
     * tip. Below that it restores the cup image and amount, with a hint such as the compl string
     * followed by " 75%". Without a listener, nothing is reported or changed.
     */
    private void updateDrinkDone(Dialog dialog) {
        if (dialog == null) return;
        if (mOnEventListener != null) {
            String msg, hint;
        	int complPercent = mOnEventListener.onDrinkDone(mCup);
            ImageView iv = dialog.findViewById(R.id.drk_dlg_iv_icon);
            TextView tv = dialog.findViewById(R.id.drk_dlg_tv_tip);
            if (complPercent >= 100) {
                dialog.findViewById(R.id.drk_dlg_stb_share).setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.img_congrats);
                msg = dialog.getContext().getString(R.string.congrats);
                hint = dialog.getContext().getString(R.string.congrats_hint);
            } else {
                dialog.findViewById(R.id.drk_dlg_stb_share).setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
	            // The drawable is looked up again here because the icon may have been swapped for
	            // the congratulations image on an earlier call.
	            if (mCup.getDrawableRes() != 0) iv.setImageResource(mCup.getDrawableRes());
	        	msg = mCup.getMl() + dialog.getContext().getString(R.string.unit_ml);
	        	hint = dialog.getContext().getString(R.string.compl) + " " + complPercent + "%";
	        }
            tv = dialog.findViewById(R.id.drk_dlg_tv_msg);
            tv.setText(msg);
            tv = dialog.findViewById(R.id.drk_dlg_tv_hint);
            tv.setText(hint);
	    }
    }

    /**
     * Shows the tip and hides the share and close buttons around the shareViewAsImage call on the
     * body view. It then hides the tip and shows both buttons again. The cast requires the host
     * activity to be an SActivityBase.
     */
    private void share(Dialog dialog) {
        dialog.findViewById(R.id.drk_dlg_tv_tip).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.drk_dlg_stb_share).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.drk_dlg_sib_close).setVisibility(View.INVISIBLE);
        View view = dialog.findViewById(R.id.drk_dlg_lay_body);
        String imageName = getString(R.string.share_image_title);
        SShare.shareViewAsImage((SActivityBase) getActivity(), imageName, view, true);
        dialog.findViewById(R.id.drk_dlg_tv_tip).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.drk_dlg_stb_share).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.drk_dlg_sib_close).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the dialog's own Cup through copyTo instead of keeping the caller's reference. A null
     * cup leaves a default Cup.
     */
    private void setCup(Cup cup) {
        if (mCup == null) mCup = new Cup();
        if (cup != null) cup.copyTo(mCup);
    }

    private void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    private static void log(String message) {
    }

    /**
     * Shows the dialog under TAG. The show callback creates a new DrinkDialog and hands it the cup
     * and listener in onShowDialog.
     */
    public static void showDialog(SActivityBase activity, final Cup cup, final OnEventListener listener) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public DrinkDialog newInstance() {
                return new DrinkDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                DrinkDialog dlg = (DrinkDialog) dialog;
                dlg.setCup(cup);
                dlg.setOnEventListener(listener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }
}
