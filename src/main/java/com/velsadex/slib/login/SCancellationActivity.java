/*
 * Runs the account-cancellation screen in two rounds that share one button. onCreate loads the
 * saved account and starts a refresh of it. The first click asks the server for a verification
 * code; after a two-second message, mRunnableUiDelay sets mVcodeGot so update() shows the code
 * field and relabels the button. The second click opens a confirmation and sends the code; on
 * success the result becomes 9, and the same runnable, now seeing mVcodeGot true, closes the
 * screen. mUiDelaying blocks clicks while either message shows.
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
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SCancellationActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCancellationActivity";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private boolean mUiDelaying;
    private Handler mHandler;
    private SUserAcc mUserAcc = new SUserAcc();
    /**
     * False until the first delayed run after a code is sent; it picks the labels in update() and
     * whether the runnable advances or finishes.
     */
    private boolean mVcodeGot;

    /**
     * Two-step delay. The first run after a code arrives moves to the code-entry state and clears
     * mUiDelaying. Any later run, once mVcodeGot is true, ends the activity and leaves mUiDelaying
     * set, so clicks stay blocked until finish().
     */
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate runs, so the value is already in place during it.
        passwordProtectLayResId = R.id.slib_canc_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_cancellation);
        mUserAcc.load();
        // Starts an asynchronous refresh of the account, and update() runs again when it
        // completes, so the email shown may change after the screen appears.
        updateInfo();
        mVcodeGot = false;

        ViewGroup frame = findViewById(R.id.slib_canc_lay_frame);
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_canc_stv_err);

        // An id of zero or less, or a null or empty token, closes the screen before any listener
        // is attached.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }
        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.VISIBLE);
        findViewById(R.id.slib_canc_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_canc_stb_cancellation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPage2();
            }
        });
        findViewById(R.id.slib_canc_stb_page2_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored during the two-second message after a code is sent or the account is
                // cancelled.
                if (!mUiDelaying) cancellation();
            }
        });
        // Default result for the caller; only a successful cancellation replaces it with 9.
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
        // Closes any waiting window when the screen leaves the foreground, even if a request is
        // still running.
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending run keeps it from calling update() or finish() on a destroyed
        // activity.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Redraws from mUserAcc.email and mVcodeGot. The code row shows and the button reads as
     * cancellation only after a code was sent; otherwise the row is gone and the button asks for a
     * code.
     */
    private void update() {
        ((TextView) findViewById(R.id.slib_canc_tv_info)).setText(getString(R.string.slib_acc_cancellation) + ": " + mUserAcc.email);
        String btnText;
        if (mVcodeGot) {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.VISIBLE);
            btnText = getString(R.string.slib_acc_cancellation);
        } else {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.GONE);
            btnText = getString(R.string.slib_login_get_vcode);
        }
        ((TextView) findViewById(R.id.slib_canc_stb_page2_btn)).setText(btnText);
        ((TextView) findViewById(R.id.slib_canc_tv_email)).setText(mUserAcc.email);
    }

    private void updateInfo() {
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                update();
            }

            @Override
            public void onError(int errId, String errMsg) {
            }
        });
    }

    /**
     * Only hides the page-1 layout; nothing is made visible here.
     */
    private void gotoPage2() {
        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.GONE);
    }

    /**
     * Before a code is sent the button requests one. After that it opens a confirmation where the
     * first button (OK) proceeds, and any other answer closes the screen without cancelling.
     */
    private void cancellation() {
        if (mVcodeGot) {
            final SPromptWindow window = new SPromptWindow(SCancellationActivity.this);
            window.setupButtons(getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED, getString(R.string.slib_cancel), SPromptWindow.BUTTON_HIGHLIGHT);
            window.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int btnId) {
                    if (btnId == SPromptWindow.ANSWER_BUTTON1) {
                        doCancellation();
                    } else {
                        finish();
                    }
                }
            });
            window.open(SPromptWindow.TYPE_SIMPLE, getString(R.string.slib_acc_cancellation) + ": " + mUserAcc.email, getString(R.string.slib_login_acc_cancellation_note));
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;
        ((TextView) findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_login_getting_vcode));
        SLoginApi.getVcode(SCancellationActivity.this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errId, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_login_get_vcode));
                // An errId with no mapped message gives 0, which falls back to the generic failure
                // text; the raw errId:errMsg pair goes along as detail.
                int res = SLoginApi.getErrorMsgRes(errId);
                if (res == 0) res = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SCancellationActivity.this, mTipView, res, errId + ":" + errMsg);
            }
        });
        // The waiting window opens after the request starts, and either callback closes it.
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_login_get_vcode_done));
        // Removes any earlier pending run first so only one two-second timer is live.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void doCancellation() {
        EditText vcodeEditText = findViewById(R.id.slib_canc_ste_vcode);
        final String vcode = vcodeEditText.getText().toString();

        // An empty code is rejected here: focus moves to the field and no request is sent.
        if (vcode.isEmpty()) {
            vcodeEditText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }
        ((TextView) findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_acc_cancellation));
        SLoginApi.cancellation(SCancellationActivity.this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                // Result 9 is set before the delay, so the caller receives it when the runnable
                // later calls finish().
                SCancellationActivity.this.setResult(9);
                doCancellationDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errId, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_acc_cancellation));
                SLoginApi.showError(SCancellationActivity.this, mTipView, R.string.slib_login_acc_cancellation_fail, errId + ":" + errMsg);
            }
        });
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    private void doCancellationDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_login_acc_cancellation_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Ignores a null host; otherwise opens this screen with request code 10094 and the slide-in
     * transition.
     */
    public static void startActivityForResult(SActivityBase host) {
        if (host != null) {
            Intent intent = new Intent(host, SCancellationActivity.class);
            host.startActivityForResult(intent, 10094);
            host.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Empty body, so every log call in this class has no effect.
     */
    private static void log(String text) {
    }
}
