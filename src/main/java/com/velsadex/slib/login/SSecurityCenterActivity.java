/*
 * A menu screen for a signed-in account. It loads SUserAcc, closes at once without a valid id and
 * token, and wires each row to open a related screen for result. Every resume refreshes the system
 * bars and the notes that tell whether an email or phone is bound. When neither is bound, the
 * password and cancellation rows are hidden. onActivityResult reloads the account after an email
 * or phone change. It passes result 9 from the cancellation screen up to the caller and closes.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SScreen;

public class SSecurityCenterActivity extends SActivityBase {
    private static final String TAG = SSecurityCenterActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Loaded in onCreate and again after email or phone changes; update() reads its email and
     * phone.
     */
    private SUserAcc mUserAcc = new SUserAcc();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class sees this layout's id during its own
        // onCreate.
        passwordProtectLayResId = R.id.slib_secc_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_security_center);
        SScreen.setStatusBarLightTheme(this, false);

        mUserAcc.load();

        // Without a positive id and a non-empty token the screen closes before any listener is
        // set.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        // The phone row and its divider are hidden here, so its click listener below cannot be
        // reached by the user.
        findViewById(R.id.slib_secc_lay_bind_phone).setVisibility(View.GONE);
        findViewById(R.id.slib_secc_lay_bind_phone_line).setVisibility(View.GONE);

        findViewById(R.id.slib_secc_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_secc_lay_bind_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyEmail();
            }
        });
        findViewById(R.id.slib_secc_lay_bind_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPhone();
            }
        });
        findViewById(R.id.slib_secc_lay_modify_passwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPasswd();
            }
        });
        findViewById(R.id.slib_secc_lay_cancellation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancellation();
            }
        });

        // Result 3 is the default; onActivityResult replaces it with 9 when the cancellation
        // screen reports 9.
        setResult(3);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // System bars are set up on every resume, not only at creation.
        setupSystemBars(this, R.id.slib_secc_lay_status_bar, R.id.slib_secc_lay_navigation_bar);
        // Android delivers onActivityResult before onResume, so an account reloaded there is
        // already shown by this update().
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);

        // Account cancelled: pass the result on and close
        if (requestCode == 10094 && resultCode == 9) {
            setResult(9);
            finish();
        }

        // Email or phone modified: reload the account
        if (requestCode == 10092 || requestCode == 10093) {
            // The reload alone does not refresh the views; the update() in the following onResume
            // does.
            mUserAcc.load();
        }
    }

    /**
     * Each note shows the empty text when its field is null or empty. Only when both email and
     * phone are missing are the password and cancellation rows and their dividers hidden; one
     * bound value is enough to show them.
     */
    private void update() {
        ((TextView)findViewById(R.id.slib_secc_tv_bind_email_note))
                .setText(mUserAcc.email == null || mUserAcc.email.isEmpty() ? getString(R.string.slib_login_bind_email_empty) : getString(R.string.slib_login_bind_email_note));
        ((TextView)findViewById(R.id.slib_secc_tv_bind_phone_note))
                .setText(mUserAcc.phone == null || mUserAcc.phone.isEmpty() ? getString(R.string.slib_login_bind_phone_empty) : getString(R.string.slib_login_bind_phone_note));

        final View layModifyPass = findViewById(R.id.slib_secc_lay_modify_passwd);
        final View lineModifyPass = findViewById(R.id.slib_secc_lay_modify_passwd_line);
        final View layCancellation = findViewById(R.id.slib_secc_lay_cancellation);
        final View lineCancellation = findViewById(R.id.slib_secc_lay_cancellation_line);
        if ((mUserAcc.email == null || mUserAcc.email.isEmpty())
                && (mUserAcc.phone == null || mUserAcc.phone.isEmpty())) {
            layModifyPass.setVisibility(View.GONE);
            lineModifyPass.setVisibility(View.GONE);
            layCancellation.setVisibility(View.GONE);
            lineCancellation.setVisibility(View.GONE);
        } else {
            layModifyPass.setVisibility(View.VISIBLE);
            lineModifyPass.setVisibility(View.VISIBLE);
            layCancellation.setVisibility(View.VISIBLE);
            lineCancellation.setVisibility(View.VISIBLE);
        }
    }

    private void modifyEmail() {
        SModifyEmailActivity.startActivityForResult(this);
    }

    private void modifyPhone() {
        SModifyPhoneActivity.startActivityForResult(this);
    }

    private void modifyPasswd() {
        // Opens SModifyPhoneActivity, whose flow sets a new password through an emailed code.
        SModifyPhoneActivity.startActivityForResult(this);
    }

    private void cancellation() {
        SCancellationActivity.startActivityForResult(this);
    }

    /**
     * Ignores a null activity. Otherwise it opens this screen with request code 10090 and the
     * slide-in-from-right transition.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            final Intent intent = new Intent(activity, SSecurityCenterActivity.class);
            activity.startActivityForResult(intent, 10090);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * DEBUG is false, so these calls log nothing.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
