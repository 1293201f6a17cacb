/*
 * Lets a signed-in user set a new password through a two-step flow driven by the mVcodeGot flag.
 * The first button press asks SLoginApi to send a verification code to the stored account email.
 * On success mRunnableUiDelay runs 2 seconds later, sets the flag and calls update() to reveal the
 * code and password fields. The second press checks those fields and sends the MD5 of the new
 * password with the code through SLoginApi.setPassword. After that succeeds, the same runnable
 * finishes the activity because the flag is already set. mUiDelaying blocks button presses while a
 * delay is pending.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyPhoneActivity extends SActivityBase {
    private static final String TAG = SModifyPhoneActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Loaded in onCreate; supplies the login check and the email that the code is sent to.
     */
    private SUserAcc mUserAcc = new SUserAcc();

    /**
     * A new Handler is made for each delay and kept here so a pending mRunnableUiDelay can be
     * cancelled by the next delay or by onDestroy.
     */
    private Handler mHandler;

    /**
     * Step flag: false while the user is at the code request step, true once the password inputs
     * are shown; only mRunnableUiDelay sets it to true.
     */
    private boolean mVcodeGot;

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds this layout's id when the base
        // class's onCreate runs.
        passwordProtectLayResId = R.id.slib_mpho_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_modify_phone);

        mUserAcc.load();

        mVcodeGot = false;

        ViewGroup layFrame = findViewById(R.id.slib_mpho_lay_frame);
        // The waiting overlay is attached to the root frame of this layout; each request below
        // opens it and both outcomes close it.
        mWaitingWindow = new SWaitingWindow(layFrame, 1);

        mTipView = findViewById(R.id.slib_mpho_stv_err);

        // A missing account (id 0 or less) or an empty token closes the screen right away, before
        // any listeners are attached.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpho_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_mpho_stb_modify_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses during the 2-second pause after a success are ignored, so a second
                // request cannot start before the step changes.
                if (mUiDelaying) return;

                modifyPassword();
            }
        });

        // Result 2 is set up front, so the caller receives it whichever way the screen closes.
        setResult(2);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        update();
    }

    @Override
    public void onPause() {
        // The overlay is closed on every pause so it is not left over the layout when the activity
        // leaves the foreground.
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null) {
            mTipView.release();
        }
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Cancelling here stops the delayed runnable from calling finish() or update() on a
            // destroyed activity.
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    /**
     * True from a successful request until the delayed runnable runs; the button listener checks
     * it. After a password change it is never cleared, because the runnable closes the screen.
     */
    private boolean mUiDelaying;
    // After the delay: show the password inputs once the code is sent, or close once the change is done
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // Both success paths post this same runnable. After a code request mVcodeGot is still
            // false, so it moves to the password step. After a password change it is already true,
            // so it closes the screen.
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    /**
     * Rebuilds the screen from mVcodeGot alone: it shows or hides the three input rows, sets the
     * button text and shows the account email. It is called on every resume and after the step
     * changes.
     */
    private void update() {
        final String btnStr;
        if (mVcodeGot) {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.VISIBLE);
            btnStr = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.GONE);
            btnStr = getString(R.string.slib_login_get_vcode);
        }
        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnStr);

        ((TextView)findViewById(R.id.slib_mpho_tv_email)).setText(mUserAcc.email);
    }

    /**
     * One button serves both steps; mVcodeGot chooses which request it sends.
     */
    private void modifyPassword() {
        if (mVcodeGot) {
            modifyPass();
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        // Clears both flags before a new code request so the screen is in the first step while the
        // request is pending.
        mVcodeGot = false;
        mUiDelaying = false;

        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String subject) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_get_vcode));
                // getErrorMsgRes returns 0 when it has no message for the code; the generic
                // failure text is used then.
                int resId = SLoginApi.getErrorMsgRes(err);
                if (resId == 0) resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, resId, err + ":" + msg);
            }
        });

        // The overlay is opened after the request is issued; onDone and onError each close it.
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    private void getVcodeDone() {
        mUiDelaying = true;

        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_get_vcode_done));

        // Any earlier handler's pending runnable is removed first, so only one 2-second delay is
        // ever pending.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000L);
    }

    private void modifyPass() {
        // The email is read back from the label that update() filled from mUserAcc.email.
        final String email = ((TextView)findViewById(R.id.slib_mpho_tv_email)).getText().toString();
        EditText editVcode = findViewById(R.id.slib_mpho_ste_vcode);
        final String vcode = editVcode.getText().toString();
        // The checks run in the order code, password, repeat; the first one that fails focuses its
        // field, shows a tip and stops.
        if (vcode.isEmpty()) {
            editVcode.requestFocus();
            SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        EditText editPassword = findViewById(R.id.slib_mpho_ste_password);
        final String passwd = editPassword.getText().toString();
        if (passwd.isEmpty()) {
            editPassword.requestFocus();
            SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }
        EditText editRepeat = findViewById(R.id.slib_mpho_ste_repeat);
        final String repeat = editRepeat.getText().toString();
        // An empty repeat, or one that differs (new password "abc", repeat "abd"), gives the
        // not-same message.
        if (repeat.isEmpty() || !repeat.equals(passwd)) {
            editRepeat.requestFocus();
            SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        final String md5Password;
        // If hashing throws, the error is logged and the empty-password message is shown, and
        // nothing is sent.
        try {
            md5Password = SEncryption.md5(passwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            editRepeat.requestFocus();
            SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_modifying_passwd));

        // Only the MD5 hash, not the typed password, goes to the server, together with the email
        // and the code.
        SLoginApi.setPassword(this, email, md5Password, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String subject) {
                modifyPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_modify_passwd));
                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_modifying_fail, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    /**
     * Leaves mVcodeGot true, so the runnable posted here closes the activity after 2 seconds.
     */
    private void modifyPassDone() {
        mUiDelaying = true;

        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_modifying_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000L);
    }

    /**
     * Does nothing for a null activity. Otherwise it opens this screen with request code 10091 and
     * a slide-in-from-right transition.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SModifyPhoneActivity.class);
            activity.startActivityForResult(intent, 10091);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * DEBUG is a compile-time false, so log calls produce no output.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
