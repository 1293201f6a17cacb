/*
 * Registers a new account by email in two steps chosen by mVcodeGot. First the typed email is
 * checked with SText.validEmailAddr and a verification code is requested. Two seconds after that
 * succeeds, mRunnableUiDelay copies the email into a read-only label, swaps the email input for
 * the code and password rows and focuses the code field. The second press checks the code and the
 * matching passwords, then calls SLoginApi.register with the MD5 of the password. On success it
 * returns result 1 with the email in EXTRA_REGISTER_EMAIL, and the same runnable closes the screen
 * 2 seconds later.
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
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SRegisterActivity extends SActivityBase {
    private static final String TAG = SRegisterActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Extra key under which the registered email is returned to the caller with result 1.
     */
    public static final String EXTRA_REGISTER_EMAIL = "EXTRA_REGISTER_EMAIL";

    /**
     * Recreated for each delay and kept so the pending runnable can be removed by the next delay
     * or by onDestroy.
     */
    private Handler mHandler;

    /**
     * False during the email and code request step, true in the code and password step; only the
     * delayed runnable turns it on.
     */
    private boolean mVcodeGot;

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already has this layout's id during its own
        // onCreate.
        passwordProtectLayResId = R.id.slib_reg_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_register);

        mVcodeGot = false;

        ViewGroup layFrame = findViewById(R.id.slib_reg_lay_frame);
        // Overlay attached to the root frame; each request opens it and both callbacks close it.
        mWaitingWindow = new SWaitingWindow(layFrame, 1);

        mTipView = findViewById(R.id.slib_reg_stv_err);

        findViewById(R.id.slib_reg_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_reg_stb_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses are ignored during the 2-second pause after a success.
                if (mUiDelaying) return;

                reg();
            }
        });

        // Result 2 is the default returned if the user leaves without registering; a successful
        // registration replaces it with 1.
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
        // Closing the overlay on pause keeps it from staying over the layout when the activity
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
            // Removes the pending runnable so it cannot touch views or call finish() after
            // destruction.
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    /**
     * True from a successful request until the delayed step change; it stays true after
     * registration because the runnable then closes the screen.
     */
    private boolean mUiDelaying;
    // After the delay: show the registration inputs once the code is sent, or close once registered
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // After a code request mVcodeGot is still false, so this branch switches steps; after
            // registration it is true, so the screen closes.
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;

                final EditText editEmail = findViewById(R.id.slib_reg_ste_email);
                // The email is copied into the label before update() hides the input, so signUp
                // later uses the address the code was sent to, even though the input is no longer
                // visible.
                final String email = editEmail.getText().toString();
                ((TextView)findViewById(R.id.slib_reg_tv_email)).setText(email);
                update();
                mUiDelaying = false;

                findViewById(R.id.slib_reg_ste_vcode).requestFocus();
            }
        }
    };

    /**
     * Derives every visibility and the button label from mVcodeGot: the editable email and the
     * code, password and repeat rows are shown in opposite steps. It is called on resume and by
     * the runnable.
     */
    private void update() {
        final String btnStr;
        if (mVcodeGot) {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.VISIBLE);
            btnStr = getString(R.string.slib_register);
        } else {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.GONE);
            btnStr = getString(R.string.slib_login_get_vcode);
        }
        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnStr);
    }

    /**
     * The single button sends the request for the current step.
     */
    private void reg() {
        if (mVcodeGot) {
            signUp();
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        // Both flags are reset so a new request starts from the first step.
        mVcodeGot = false;
        mUiDelaying = false;

        final EditText editEmail = findViewById(R.id.slib_reg_ste_email);
        final String email = editEmail.getText().toString();
        // An invalid address is rejected before any request; focus goes back to the email field.
        if (!SText.validEmailAddr(email)) {
            editEmail.requestFocus();
            SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_login_getting_vcode));

        // Unlike the password screen, the third argument here is false; the entered email, not a
        // stored account, receives the code.
        SLoginApi.getVcode(this, email, false, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String subject) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_login_get_vcode));
                int resId = SLoginApi.getErrorMsgRes(err);
                // A zero from getErrorMsgRes means no specific message, so the generic code
                // failure text is shown.
                if (resId == 0) resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SRegisterActivity.this, mTipView, resId, err + ":" + msg);
            }
        });

        // Opened after the request is issued; onDone and onError each close it.
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    private void getVcodeDone() {
        mUiDelaying = true;

        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_login_get_vcode_done));

        // Any earlier pending runnable is removed so at most one delay is ever queued.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000L);
    }

    private void signUp() {
        // The email comes from the label filled by the runnable, not from the hidden input.
        final String email = ((TextView)findViewById(R.id.slib_reg_tv_email)).getText().toString();
        EditText editVcode = findViewById(R.id.slib_reg_ste_vcode);
        final String vcode = editVcode.getText().toString();
        // Checks run in the order code, password, repeat; the first failure focuses that field and
        // stops.
        if (vcode.isEmpty()) {
            editVcode.requestFocus();
            SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }
        EditText editPassword = findViewById(R.id.slib_reg_ste_password);
        final String passwd = editPassword.getText().toString();
        if (passwd.isEmpty()) {
            editPassword.requestFocus();
            SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }
        EditText editRepeat = findViewById(R.id.slib_reg_ste_repeat);
        final String repeat = editRepeat.getText().toString();
        // Registration is refused unless the repeat is non-empty and exactly equal (for example
        // "abc" and "abc"; "abc" and "abd" fails).
        if (repeat.isEmpty() || !repeat.equals(passwd)) {
            editRepeat.requestFocus();
            SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        final String md5Password;
        // A hashing exception is logged and reported with the empty-password message; no request
        // is sent.
        try {
            md5Password = SEncryption.md5(passwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            editRepeat.requestFocus();
            SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_login_registering));

        // Sends the email, the MD5 hash of the password and the code.
        SLoginApi.register(this, email, md5Password, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String subject) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_REGISTER_EMAIL, email);
                // The result is set before signUpDone so it is already in place when the delayed
                // runnable finishes the activity.
                setResult(1, intent);

                signUpDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_register));
                SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_register_fail, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    /**
     * Leaves mVcodeGot true, so the runnable posted here finishes the activity after 2 seconds.
     */
    private void signUpDone() {
        mUiDelaying = true;

        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_login_register_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000L);
    }

    /**
     * Ignores a null activity. Otherwise it starts this screen with request code 10004 and the
     * slide-in-from-right transition.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SRegisterActivity.class);
            activity.startActivityForResult(intent, 10004);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * DEBUG is false at compile time, so nothing is logged.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
