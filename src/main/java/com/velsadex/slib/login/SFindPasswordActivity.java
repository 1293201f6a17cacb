/*
 * Runs the password-reset screen, where one button first requests a verification code for the
 * typed email and then submits a new password. After a successful code request a two-second
 * message shows. Then mRunnableUiDelay copies the email into a read-only text view, sets
 * mVcodeGot, and lets update() swap the email field for the code, password and repeat fields. The
 * reset reads the email back from that view, checks the inputs, hashes the password with
 * SEncryption.md5 and calls SLoginApi.setPassword. On success the same runnable closes the screen
 * two seconds later, and mUiDelaying blocks clicks during both delays.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class SFindPasswordActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SFindPasswordActivity";

    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private boolean mUiDelaying;
    private Handler mHandler;
    private boolean mVcodeGot;

    /**
     * The first run after a code arrives copies the typed email into slib_fpwd_tv_email, which
     * findPass() later reads, and moves focus to the code field. Any later run, once mVcodeGot is
     * true, finishes the activity and leaves mUiDelaying set, so clicks stay blocked.
     */
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                EditText emailEditText = findViewById(R.id.slib_fpwd_ste_email);
                ((TextView) findViewById(R.id.slib_fpwd_tv_email)).setText(emailEditText.getText().toString());
                update();
                mUiDelaying = false;
                findViewById(R.id.slib_fpwd_ste_vcode).requestFocus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate runs, so it is in place during it.
        passwordProtectLayResId = R.id.slib_fpwd_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_find_pass);
        mVcodeGot = false;

        ViewGroup frame = findViewById(R.id.slib_fpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_fpwd_stv_err);

        // Runs after setContentView because it writes into the email field of the inflated layout.
        parseIntentExtra();
        findViewById(R.id.slib_fpwd_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_fpwd_stb_find_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a two-second message is showing.
                if (!mUiDelaying) findPassword();
            }
        });
        // Default result; nothing in this class sets another, including after a successful reset.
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
        // Closes any waiting window on leaving the foreground, whether or not a request is still
        // pending.
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending run so it cannot touch views or call finish() after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra, or one stored as null, leaves the field as an empty string.
            String email = extras.getString(EXTRA_EMAIL, "");
            ((EditText) findViewById(R.id.slib_fpwd_ste_email)).setText(email);
        }
    }

    /**
     * Two states driven by mVcodeGot. Before a code is sent, only the editable email shows and the
     * button asks for a code. Afterwards the email appears read-only beside the code, password and
     * repeat rows, and the button submits the reset.
     */
    private void update() {
        String btnText;
        if (mVcodeGot) {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.VISIBLE);
            btnText = getString(R.string.slib_login_find_passwd);
        } else {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.GONE);
            btnText = getString(R.string.slib_login_get_vcode);
        }
        ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(btnText);
    }

    private void findPassword() {
        if (mVcodeGot) {
            findPass();
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;
        EditText emailEditText = findViewById(R.id.slib_fpwd_ste_email);
        final String email = emailEditText.getText().toString();

        // An email that SText.validEmailAddr rejects gets focus and an error, and no request is
        // made.
        if (!SText.validEmailAddr(email)) {
            emailEditText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }
        ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_getting_vcode));
        SLoginApi.getVcode(SFindPasswordActivity.this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errId, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_get_vcode));
                // A 0 from getErrorMsgRes means no specific message, so the generic code-failure
                // text is used.
                int res = SLoginApi.getErrorMsgRes(errId);
                if (res == 0) res = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, res, errId + ":" + errMsg);
            }
        });
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_get_vcode_done));
        // Clears any earlier timer so only one delayed run is pending.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void findPass() {
        // Read from the text view the runnable filled, not from the edit field, so it is the
        // address the code was sent to.
        TextView emailTextView = findViewById(R.id.slib_fpwd_tv_email);
        final String email = emailTextView.getText().toString();

        EditText vcodeEditText = findViewById(R.id.slib_fpwd_ste_vcode);
        final String vcode = vcodeEditText.getText().toString();

        // Checks run in the order code, password, repeat, and the first failure focuses its field
        // and stops. Example: password abc with repeat abd passes the first two checks and fails
        // the third with the not-same message.
        if (vcode.isEmpty()) {
            vcodeEditText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        EditText passwordEditText = findViewById(R.id.slib_fpwd_ste_password);
        String password = passwordEditText.getText().toString();

        if (password.isEmpty()) {
            passwordEditText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        String encrypedPassword;
        EditText repeatEditText = findViewById(R.id.slib_fpwd_ste_repeat);
        String repeat = repeatEditText.getText().toString();
        if (repeat.isEmpty() || !repeat.equals(password)) {
            repeatEditText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        } else {
            try {
                // Only the hash is sent to setPassword. If hashing throws, the empty-password
                // message is shown and nothing is sent.
                encrypedPassword = SEncryption.md5(password);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
                repeatEditText.requestFocus();
                SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
                return;
            }
        }

        ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_modifying_passwd));
        SLoginApi.setPassword(SFindPasswordActivity.this, email, encrypedPassword, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errId, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_find_passwd));
                // Failure restores the submit label so the user can retry with the same inputs.
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, R.string.slib_login_modifying_fail, errId + ":" + errMsg);
            }
        });
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    private void findPassDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_modifying_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        // mVcodeGot is already true, so this run ends the activity rather than advancing it.
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Ignores a null host. Otherwise the email, which may be null, prefills the field through
     * EXTRA_EMAIL, and the screen opens with request code 10005.
     */
    public static void startActivityForResult(SActivityBase host, String email) {
        if (host != null) {
            Intent intent = new Intent(host, SFindPasswordActivity.class);
            intent.putExtra(EXTRA_EMAIL, email);
            host.startActivityForResult(intent, 10005);
            host.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Empty body, so log calls here have no effect.
     */
    private static void log(String text) {
    }
}
