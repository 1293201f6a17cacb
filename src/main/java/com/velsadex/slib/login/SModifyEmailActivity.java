/*
 * Changes the account's email in two steps that share one button. While mNewEmail is null, the
 * button requests a code for the typed address. Once the code is sent, mNewEmail holds that
 * address, the field locks, and the button submits the code. The stored account is updated and
 * result 1 is set only after the server accepts the change; otherwise the screen returns 2.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * Changes the account's email: a verification code sent to the new address, then users/memail.
 */
public class SModifyEmailActivity extends SActivityBase {
    private static final String TAG = "SModifyEmailActivity";
    private static final boolean DEBUG = false;

    private SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * This stays null until a code has been sent, and it chooses which step the button runs.
     */
    private String mNewEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_memail_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_modify_email);

        mUserAcc.load();
        mWaitingWindow = new SWaitingWindow((ViewGroup) findViewById(R.id.slib_memail_lay_frame), 1);
        mTipView = findViewById(R.id.slib_memail_stv_err);
        if (mUserAcc.id <= 0 || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.slib_memail_tv_email)).setText(mUserAcc.email);
        findViewById(R.id.slib_memail_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_memail_stb_modify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNewEmail == null) getVcode();
                else modifyEmail();
            }
        });
        // This is the default result for leaving without a change; it is replaced by 1 only on
        // success.
        setResult(2);
    }

    @Override
    public void onPause() {
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    private void getVcode() {
        final EditText editEmail = findViewById(R.id.slib_memail_ste_email);
        final String email = editEmail.getText().toString();
        // The address is checked locally before any request, and the field gets focus again on
        // failure.
        if (!SText.validEmailAddr(email)) {
            editEmail.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }
        final TextView btn = findViewById(R.id.slib_memail_stb_modify);
        btn.setText(getString(R.string.slib_login_getting_vcode));
        // The code goes to the new address, which must not belong to an account yet.
        SLoginApi.getVcode(this, email, false, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                mWaitingWindow.close();
                // The field is locked so the submitted code always goes with the address it was
                // sent to.
                mNewEmail = email;
                editEmail.setEnabled(false);
                findViewById(R.id.slib_memail_lay_vcode).setVisibility(View.VISIBLE);
                findViewById(R.id.slib_memail_ste_vcode).requestFocus();
                btn.setText(getString(R.string.slib_login_modify_email));
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                // On failure the button goes back to the first step's label, and mNewEmail stays
                // null.
                btn.setText(getString(R.string.slib_login_get_vcode));
                int res = SLoginApi.getErrorMsgRes(err);
                if (res == 0) res = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, res, err + ":" + msg);
            }
        });
        // Both callbacks close this window, so it must open only after the request is queued.
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    private void modifyEmail() {
        EditText editVcode = findViewById(R.id.slib_memail_ste_vcode);
        String vcode = editVcode.getText().toString();
        // Only emptiness is checked here; the server judges the code itself.
        if (vcode.isEmpty()) {
            editVcode.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }
        final TextView btn = findViewById(R.id.slib_memail_stb_modify);
        btn.setText(getString(R.string.slib_login_modifying_email));
        SLoginApi.modifyEmail(this, mUserAcc, mNewEmail, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                mWaitingWindow.close();
                // The local account changes only after the server confirms, and is then saved for
                // the screens that reload it.
                mUserAcc.email = mNewEmail;
                mUserAcc.save();
                setResult(1);
                btn.setText(getString(R.string.slib_login_modify_email_done));
                finish();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                // mNewEmail is kept, so pressing again retries the same address with a new code.
                btn.setText(getString(R.string.slib_login_modify_email));
                int res = SLoginApi.getErrorMsgRes(err);
                if (res == 0) res = R.string.slib_login_modify_email_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, res, err + ":" + msg);
            }
        });
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    public static void startActivityForResult(SActivityBase host) {
        if (host != null) {
            Intent intent = new Intent(host, SModifyEmailActivity.class);
            // This is the request code the host sees with result 1 or 2.
            host.startActivityForResult(intent, 10092);
            host.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
