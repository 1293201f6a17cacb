/*
 * Shows a login screen and returns the outcome to the screen that started it, through the activity
 * result. Users log in by e-mail and password through SLoginApi.login, or through WeChat, QQ or
 * Google; every one of those SDK "logged in" events goes through signIn(). Both paths return
 * result code 1 with the server result under EXTRA_LOGIN_RESULT; any other exit keeps the default
 * code 2 set in onCreate. For WeChat, onResume starts a timed poll on mHandler whenever the saved
 * account type is "wx", and onPause cancels it. So mUserAcc, mHandler and mTickCount are shared
 * between the lifecycle callbacks and the polling Runnable.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SQqSdkBase;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SLoginActivity extends SActivityBase {
    private static final String TAG = "SLoginActivity";
    private static final boolean DEBUG = false;

    /**
     * Key in the result Intent for the result string passed to onDone, used by both the password
     * login and the SDK sign-in path.
     */
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private SWechat mWx;
    private SGoogle mGg;

    /**
     * Account record reloaded in onResume, on every poll tick and in signIn, so it always reflects
     * the latest saved values rather than the state at creation.
     */
    private SUserAcc mUserAcc = new SUserAcc();

    private static final int CHK_STATUS_TICK_TIME = 500;
    /**
     * Counted in ticks, not milliseconds. The first run comes 500 ms after onResume with the count
     * at 0, so the timeout branch runs on the 21st run, about 10.5 s later.
     */
    private static final int CHK_STATUS_TIMEOUT = 20; //10 sec
    private Handler mHandler;
    /**
     * Reset to 0 in onResume and on timeout, so each resume gets a full timeout window.
     */
    private int mTickCount;

    /**
     * Polls until mUserAcc.siid is non-empty, then hands the account to mWx.checkStatus. Each run
     * that finds it empty reposts itself, until the tick limit is reached.
     */
    private Runnable mRunnableCheckStatus = new Runnable() {
        @Override
        public void run() {
            log("mUserAcc.siid " + mUserAcc.siid);
            // Reloaded every tick so that a value saved while the poll is waiting is picked up.
            mUserAcc.load();
            if (mUserAcc.siid.isEmpty()) {
                if (mTickCount >= CHK_STATUS_TIMEOUT) {
                    mWaitingWindow.close();
                    // onResume restarts the poll whenever type is "wx", so saving an empty type
                    // stops a new poll on the next resume.
                    mUserAcc.type = "";
                    mUserAcc.save();//clear type to prevent dead loop
                    mTickCount = 0;
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, "TIME OUT");
                    // A null mHandler tells onPause that no poll is pending.
                    mHandler = null;
                    return;
                } else
                    mTickCount++;
                mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
                return;
            }
            // The poll ends here; the Runnable is not reposted once siid is present.
            mWx.checkStatus(mUserAcc);
            mHandler = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is already set while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_login);

        mWx = SWechat.getInstance(this);
        // Only the ids "not_install" and "error" produce a message; any other id is ignored.
        mWx.setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }
            @Override
            public void onError(String id, String msg) {
                if (id.equals("not_install")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_not_install_wx, msg);
                } else if (id.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, msg);
                }
            }
        });
        // SUserAcc.qq is static and may be null; the handler is attached only when it exists, and
        // onResume hides the QQ controls otherwise.
        if (SUserAcc.qq != null) {
            SUserAcc.qq.setEventHandler(new SQqSdkBase.EventHandler() {
                @Override
                public void onLoggedIn() {
                    signIn();
                }
                @Override
                public void onError(String id, String msg) {
                    if (id.equals("error")) {
                        SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, msg);
                    }
                }
            });
        }
        mGg = SGoogle.getInstance(this);
        mGg.setEventHandler(new SGoogle.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }
            @Override
            public void onError(String id, String msg) {
                if (id.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_google_sign_in_fail, msg);
                }
            }
        });

        ViewGroup frame = findViewById(R.id.slib_login_lay_frame);
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_login_stv_err);
        findViewById(R.id.slib_login_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_login_stb_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SRegisterActivity.startActivityForResult(SLoginActivity.this);
            }
        });
        findViewById(R.id.slib_login_stb_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.slib_login_stb_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = findViewById(R.id.slib_login_ste_email);
                String email = et.getText().toString();
                SFindPasswordActivity.startActivityForResult(SLoginActivity.this, email);
            }
        });
        findViewById(R.id.slib_login_sib_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoogleLogin();
            }
        });
        findViewById(R.id.slib_login_sib_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryWechatLogin();
            }
        });
        findViewById(R.id.slib_login_sib_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryQQLogin();
            }
        });

        final ViewGroup layTitle = findViewById(R.id.slib_login_lay_sign_in_title);
        final View layContent = findViewById(R.id.slib_login_lay_sign_in);
        // The WeChat sign-in section is shown only when mWx reports itself available.
        if (!mWx.available()) {
            layTitle.setVisibility(View.GONE);
            layContent.setVisibility(View.GONE);
        } else {
            layTitle.setVisibility(View.VISIBLE);
            layContent.setVisibility(View.VISIBLE);
        }

       // Default result, so leaving with the back button or finishing without a successful login
       // returns code 2 and no data.
       setResult(2);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();

        // Forwards onStart to the Google helper, using the same getInstance call as onCreate.
        SGoogle.getInstance(this).onStart(this);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        mUserAcc.load();
        log("mUserAcc.type " + mUserAcc.type);
        mTickCount = 0;
        // WeChat polling starts only for the saved type "wx". The waiting window stays open until
        // the poll times out, onPause runs, or a login callback closes it.
        if (mUserAcc.type.equals("wx")) {
            mHandler = new Handler();
            mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
            mWaitingWindow.open(this, getString(R.string.slib_logining));
        }

        // Checked on every resume because SUserAcc.qq is static and can change while this screen
        // is in the background.
        View lay = findViewById(R.id.slib_login_lay_qq);
        View ib = findViewById(R.id.slib_login_sib_qq);
        if (SUserAcc.qq == null) {
            lay.setVisibility(View.GONE);
            ib.setVisibility(View.GONE);
        } else {
            lay.setVisibility(View.VISIBLE);
            ib.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Cancels any pending poll; if the type is still "wx", the next onResume starts a new one
        // with mTickCount reset.
        if (mWaitingWindow != null) mWaitingWindow.close();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableCheckStatus);
            mHandler = null;
        }
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to the QQ and Google helpers whatever the request code; the
        // register case below is handled here.
        if (SUserAcc.qq != null) {
            SUserAcc.qq.onActivityResult(requestCode, resultCode, data);
        }

        if (mGg != null) mGg.onActivityResult(requestCode, resultCode, data);
        // Returning from the register screen: prefill the registered e-mail
        if (requestCode == 10004 && resultCode == 1 && data != null) {
            String email = data.getStringExtra(SRegisterActivity.EXTRA_REGISTER_EMAIL);
            if (email != null) {
                EditText et = findViewById(R.id.slib_login_ste_email);
                et.setText(email);
            }
        }
    }

    /**
     * Checks the fields in order; an empty e-mail returns before the password is read, and focus
     * goes to the first empty field.
     */
    private void login() {
        String email, pwd;
        EditText et = findViewById(R.id.slib_login_ste_email);
        email = et.getText().toString();
        if (email.isEmpty()) {
            et.requestFocus();
            return;
        }
        et = findViewById(R.id.slib_login_ste_password);
        pwd = et.getText().toString();
        if (pwd.isEmpty()) {
            et.requestFocus();
            return;
        }
        try {
            // The password is sent as its md5 hash; if hashing throws, focus stays on the password
            // field and nothing is sent.
            pwd = SEncryption.md5(pwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            et.requestFocus();
            return;
        }
        SLoginApi.login(this, email, pwd, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                Intent data = new Intent();
                data.putExtra(EXTRA_LOGIN_RESULT, result);
                // Result code 1 marks success, in contrast to the default 2 set in onCreate.
                setResult(1, data);
                finish();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_login_fail_msg, err + ":" + msg);
            }
        });
        // The waiting window opens after the request is issued; both onDone and onError close it.
        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    private void tryGoogleLogin() {
        if (mGg != null) {
            mGg.signIn(this);
        }
    }

    private void tryWechatLogin() {
        mWx.signIn(mUserAcc);
    }

    private void tryQQLogin() {
        if (SUserAcc.qq != null) {
            SUserAcc.qq.signIn(this);
        }
    }

    /**
     * Shared by the WeChat, QQ and Google handlers; it reloads mUserAcc first so it sends the
     * account values the SDK helper left in storage.
     */
    private void signIn() {
        mUserAcc.load();
        SLoginApi.signIn(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                Intent data = new Intent();
                data.putExtra(EXTRA_LOGIN_RESULT, result);
                setResult(1, data);
                finish();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                int msgId = SLoginApi.getErrorMsgRes(err);
                // getErrorMsgRes returning 0 means no specific message, so the generic sign-in
                // failure text is used; the code and message are appended either way.
                if (msgId == 0) msgId = R.string.slib_sign_in_fail;
                SLoginApi.showError(SLoginActivity.this, mTipView, msgId, err + ":" + msg);
            }
        });
        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    /**
     * A null act is ignored. The caller receives the outcome in its onActivityResult under request
     * code 10000, with result 1 plus EXTRA_LOGIN_RESULT on success, or 2 otherwise.
     */
    public static void startActivityForResult(final SActivityBase act) {
        if (act != null) {
            Intent intent = new Intent(act, SLoginActivity.class);
            act.startActivityForResult(intent, 10000);
            act.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(final String msg) {
    }

}
