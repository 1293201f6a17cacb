/*
 * Shows a six-digit PIN pad that checks typed digits against a stored password or collects a new
 * one, and reports the outcome through activity results. The launch helpers put a request code in
 * the extras. onResume reads it through parseIntentExtra, which picks the title and the value to
 * match, and check() then finishes or starts the next screen. Setting a password chains instances:
 * the 10011 screen starts a 10012 screen to enter new digits, that one starts a 10013 screen to
 * repeat them, and each result travels back up through onActivityResult. Digit presses edit mInput
 * and animate one dot, while a wrong entry plays an error animation that blocks input until it
 * ends and clears the digits.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SVibrate;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SPasswordActivity extends SActivityBase {
    private static final String TAG = "SPasswordActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_PASSWORD_REQUEST = "EXTRA_PASSWORD_REQUEST";
    private static final String EXTRA_PASSWORD_INPUT = "EXTRA_PASSWORD_INPUT";
    private static final String EXTRA_PASSWORD_ONLY_CHECK = "EXTRA_PASSWORD_ONLY_CHECK";

    /**
     * Title shown at the top; parseIntentExtra sets it again on every resume.
     */
    private String mTitle = "";
    private int mRequest;    // request code this screen was started with
    /**
     * Digits typed so far, at most six, one per entry in DOT_V_ID; the end of the error animation
     * clears it.
     */
    private String mInput = "";
    /**
     * Value the typed digits must equal: the stored password, or the first entry passed in for a
     * repeat, or empty when creating a password, in which case check() accepts any input.
     */
    private String mTargetInput = "";
    /**
     * When true, a 10011 request that passes the check finishes with result 1 instead of going on
     * to set a new password.
     */
    private boolean mOnlyCheck = false;

    /**
     * One dot view per digit, so its length caps mInput at six; index i is shown when digit i+1
     * has been entered.
     */
    private static final int[] DOT_V_ID = {
            R.id.slib_pwa_dot_1,
            R.id.slib_pwa_dot_2,
            R.id.slib_pwa_dot_3,
            R.id.slib_pwa_dot_4,
            R.id.slib_pwa_dot_5,
            R.id.slib_pwa_dot_6,
    };

    /**
     * The one dot animation in use; each play method cancels it before building a new one, and
     * each end listener sets it back to null.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * True from the start of the error animation until its end listener runs; while it is set,
     * digit presses are ignored.
     */
    private boolean mErrorAnimPlaying = false;
    /**
     * Non-null only while the error animation's start is pending, so onPause knows there is a
     * callback to remove.
     */
    private Handler mHandler;
    /**
     * Starts the error animation that playErrorAnim built and posted with a 300 ms delay.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAnimatorSet != null) {
                mAnimatorSet.start();
                mHandler = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it already holds while the base class's onCreate runs.
        isPasswordActivity = true;
        SScreen.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_password);

        View vBack = findViewById(R.id.slib_pwa_sib_back);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same codes that onResume sets as the default result, so leaving by this button
                // or any other way without a passing check reports the same code.
                if (mRequest == 10010) {
                    setResult(30000);
                } else {
                    setResult(3);
                }
                finish();
            }
        });

        findViewById(R.id.slib_pwa_sib_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });

        // Each digit key passes its own value, and the delete key below passes -1.
        findViewById(R.id.slib_pwa_stb_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(0);
            }
        });

        findViewById(R.id.slib_pwa_stb_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(1);
            }
        });

        findViewById(R.id.slib_pwa_stb_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(2);
            }
        });

        findViewById(R.id.slib_pwa_stb_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(3);
            }
        });

        findViewById(R.id.slib_pwa_stb_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(4);
            }
        });

        findViewById(R.id.slib_pwa_stb_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(5);
            }
        });

        findViewById(R.id.slib_pwa_stb_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(6);
            }
        });

        findViewById(R.id.slib_pwa_stb_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(7);
            }
        });

        findViewById(R.id.slib_pwa_stb_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(8);
            }
        });

        findViewById(R.id.slib_pwa_stb_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(9);
            }
        });

        findViewById(R.id.slib_pwa_stb_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(-1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Extras are read on each resume, so the request, title and target are in place before the
        // checks below use them.
        parseIntentExtra();

        // Default result for leaving without a passing check; later setResult calls replace it.
        if (mRequest == 10010) {
            setResult(30000);
        } else {
            setResult(3);
        }

        log(mTargetInput);
        // With no password stored or passed in there is nothing to match: a 10010 check passes at
        // once with result 1, and a 10011 request goes straight through check(), which accepts the
        // empty input.
        if (mTargetInput.isEmpty()) {
            if (mRequest == 10010) {   // no password set, pass
                setResult(1);
                finish();
            } else if (mRequest == 10011) {
                check();               // no password set, skip the check
            }
        }

        TextView tv = findViewById(R.id.slib_pwa_tv_title);
        tv.setText(mTitle);

        // Cleared in case onPause removed a pending error animation before it started, so its end
        // listener never ran and input would stay blocked.
        mErrorAnimPlaying = false;
        // Redraws the dots from mInput, so digits kept across a pause show again.
        updateDots();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling the animation and removing the pending start keeps them from touching the
        // views while the screen is paused.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("requestCode " + requestCode);
        if (requestCode == 10012) {
            setResult(resultCode);
            this.finish();
        } else if (requestCode == 10013) {
            // Any other result from the repeat screen leaves this screen open with its digits
            // still typed.
            if (resultCode == 1) {
                SConfigsBase.setPassword(mInput);
                setResult(1);
                this.finish();
            }
        }
    }

    /**
     * Without extras the fields keep their earlier values, which on a first run are request 0, an
     * empty title and an empty target.
     */
    private void parseIntentExtra() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mRequest = bundle.getInt(EXTRA_PASSWORD_REQUEST, 0);
            mOnlyCheck = bundle.getBoolean(EXTRA_PASSWORD_ONLY_CHECK, false);
            // 10012 collects a new password, so nothing is matched; 10013 must match the digits
            // passed from the 10012 screen; every other request, 10010 and 10011 included, matches
            // the stored password.
            switch (mRequest) {
                case 10012:
                    mTitle = getString(R.string.slib_create_password);
                    mTargetInput = "";
                    break;
                case 10013:
                    mTitle = getString(R.string.slib_repeat_password);
                    mTargetInput = bundle.getString(EXTRA_PASSWORD_INPUT, "");
                    break;
                default:
                    mTitle = getString(R.string.slib_input_password);
                    mTargetInput = SConfigsBase.getPassword();
                    break;
            }
        }
    }

    /**
     * Shows a filled dot for each typed digit and hides the rest, which also restores the filled
     * drawable that the error animation swapped out.
     */
    private void updateDots() {
        for (int i = 0; i < DOT_V_ID.length; i++) {
            View v = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                v.setBackgroundResource(R.drawable.xml_dot8_w);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Appends a digit from 0 to 9, or removes the last one for a negative value, vibrating briefly
     * on every press that is not blocked. Example: with "12", delete gives "1" and shrinks the
     * second dot; a seventh digit, or a delete on empty input, only vibrates.
     */
    private void inputDigit(int digit) {
        if (mErrorAnimPlaying) {
            return;
        }

        SVibrate.vibrate(this, 50);

        if (digit < 0 && mInput.length() > 0) {
            mInput = mInput.substring(0, mInput.length() - 1);
            playExitAnim();
            return;
        }
        if ((digit >= 0 && digit <= 9) && (mInput.length() < 6)) {
            mInput += digit;
            playEnterAnim();
            return;
        }
    }

    /**
     * Passes when the target is empty or the typed digits equal it, then acts on the request:
     * result 1 and finish for 10010, 10013 and a check-only 10011, otherwise the next step of the
     * set-password chain. An empty entry against a stored target is ignored without vibration; a
     * mismatch vibrates longer and plays the error animation.
     */
    private void check() {
        if (mInput.isEmpty() && !mTargetInput.isEmpty()) {
            return;
        }

        SVibrate.vibrate(this, 50);
        if (!(mTargetInput.isEmpty()) && !(mInput.equals(mTargetInput))) {
            SVibrate.vibrate(this, 200);
            playErrorAnim();
            return;
        }

        switch (mRequest) {
            case 10010:
                setResult(1);
                finish();
                break;
            case 10011:
                if (mOnlyCheck) {
                    setResult(1);
                    finish();
                } else {
                    // The new screen is started from this one, so its result comes back through
                    // onActivityResult here.
                    goSetPassword(this);
                }
                break;
            case 10012:
                // Passes the digits just typed as the value the repeat screen must match.
                goRepeatPassword(this, mInput);
                break;
            case 10013:
                setResult(1);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Grows the dot of the digit just appended, at index length minus one, from a tenth of its
     * size to full over 150 ms; it is called only after a digit was added, so the index is 0 to 5.
     */
    private void playEnterAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        View v = findViewById(DOT_V_ID[mInput.length() - 1]);
        v.setBackgroundResource(R.drawable.xml_dot8_w);
        v.setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<>();

        ObjectAnimator scaleXAnim = new ObjectAnimator();
        scaleXAnim.setTarget(v);
        scaleXAnim.setPropertyName("scaleX");
        scaleXAnim.setFloatValues(0.1f, 1.0f);
        animList.add(scaleXAnim);

        ObjectAnimator scaleYAnim = new ObjectAnimator();
        scaleYAnim.setTarget(v);
        scaleYAnim.setPropertyName("scaleY");
        scaleYAnim.setFloatValues(0.1f, 1.0f);
        animList.add(scaleYAnim);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);

        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Shrinks the dot of the digit just removed, which sits at the index equal to the new length,
     * and hides it when the shrink ends. Example: "123" becomes "12", so dot index 2 shrinks.
     */
    private void playExitAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        final View v = findViewById(DOT_V_ID[mInput.length()]);
        v.setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<>();

        ObjectAnimator scaleXAnim = new ObjectAnimator();
        scaleXAnim.setTarget(v);
        scaleXAnim.setPropertyName("scaleX");
        scaleXAnim.setFloatValues(1.0f, 0.1f);
        animList.add(scaleXAnim);

        ObjectAnimator scaleYAnim = new ObjectAnimator();
        scaleYAnim.setTarget(v);
        scaleYAnim.setPropertyName("scaleY");
        scaleYAnim.setFloatValues(1.0f, 0.1f);
        animList.add(scaleYAnim);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);

        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimatorSet = null;
                // Hiding it leaves the dot as updateDots would show an index at or past mInput's
                // length.
                v.setVisibility(View.INVISIBLE);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Swaps each typed digit's dot to the circle drawable and shrinks them all together, hiding
     * unused dots; the set starts 300 ms later through mHandler and mRunnable. Its end listener
     * clears mInput, redraws the dots and unblocks input.
     */
    private void playErrorAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // Set before anything is scheduled, so digit presses are blocked at once, including during
        // the 300 ms delay.
        mErrorAnimPlaying = true;
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<>();

        for (int i = 0; i < DOT_V_ID.length; i++) {
            View v = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                v.setBackgroundResource(R.drawable.xml_circle8_w);
                v.setVisibility(View.VISIBLE);

                ObjectAnimator scaleXAnim = new ObjectAnimator();
                scaleXAnim.setTarget(v);
                scaleXAnim.setPropertyName("scaleX");
                scaleXAnim.setFloatValues(1.0f, 0.1f);
                animList.add(scaleXAnim);

                ObjectAnimator scaleYAnim = new ObjectAnimator();
                scaleYAnim.setTarget(v);
                scaleYAnim.setPropertyName("scaleY");
                scaleYAnim.setFloatValues(1.0f, 0.1f);
                animList.add(scaleYAnim);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);

        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimatorSet = null;
                mErrorAnimPlaying = false;
                mInput = "";
                updateDots();
            }
        });
        mAnimatorSet.playTogether(animList);
        // A Handler built with no looper binds to the current thread, here the UI thread that runs
        // the click; onPause removes the callback through it.
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 300);
    }

    /**
     * Starts a plain check with request 10010; the caller gets 1 on a pass or when no password is
     * set, and 30000 when the user backs out.
     */
    public static void startCheckPassword(SActivityBase from) {
        if (from != null) {
            Intent intent = new Intent(from, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, 10010);
            from.startActivityForResult(intent, 10010);
            from.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }
    }

    /**
     * Starts request 10011 in check-only mode, so a passing check returns 1 without asking for a
     * new password.
     */
    public static void startSetCheckPassword(SActivityBase from) {
        if (from != null) {
            Intent intent = new Intent(from, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, 10011);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, true);
            from.startActivityForResult(intent, 10011);
            from.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }
    }

    /**
     * Starts request 10011 that goes on to the create and repeat screens after the current
     * password passes; the caller gets the result forwarded from that chain, or 3 when the user
     * backs out here.
     */
    public static void startSetPassword(SActivityBase from) {
        if (from != null) {
            Intent intent = new Intent(from, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, 10011);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, false);
            from.startActivityForResult(intent, 10011);
            from.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }
    }

    /**
     * Steps of the set-password chain, launched from a screen of this class so their results
     * return to it.
     */
    private static void goSetPassword(SActivityBase from) {
        if (from != null) {
            Intent intent = new Intent(from, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, 10012);
            from.startActivityForResult(intent, 10012);
            from.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }
    }

    private static void goRepeatPassword(SActivityBase from, String password) {
        if (from != null) {
            Intent intent = new Intent(from, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, 10013);
            // The first entry travels in the extras and becomes the repeat screen's mTargetInput.
            intent.putExtra(EXTRA_PASSWORD_INPUT, password);
            from.startActivityForResult(intent, 10013);
            from.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }
    }

    private static void log(String s) {
    }
}
