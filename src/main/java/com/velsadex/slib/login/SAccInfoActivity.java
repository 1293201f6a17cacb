/*
 * Shows the signed-in account and lets the user edit it. Every edit goes the same way: reload the
 * stored account, change one field, save locally, send it to the server, then redraw. Because
 * other screens may save the same preferences, the account is reloaded on resume and before
 * applying each result. The screen closes when no account is stored. Avatar changes go through the
 * gallery clipper and an upload, while the waiting window covers that request.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.dialog.SOptionMenu;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The account screen: avatar, name, email, gender, birthday and signature, each edited through
 * users/setInfo (the avatar through users/avatar); the security centre; log out.
 */
public class SAccInfoActivity extends SActivityBase implements View.OnClickListener {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;

    /**
     * These request codes tell the results apart in onActivityResult.
     */
    private static final int REQUEST_NAME = 10020;
    private static final int REQUEST_SIGNATURE = 10021;
    private static final int REQUEST_AVATAR = 10030;
    /**
     * This size is passed to the gallery as the edge of the circular clip.
     */
    private static final int AVATAR_SIZE_PX = 256;

    /**
     * This is a per-screen copy that is refreshed from preferences rather than shared in memory.
     */
    private SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_acci_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_acc_info);

        mWaitingWindow = new SWaitingWindow((ViewGroup) findViewById(R.id.slib_acci_lay_frame), 1);
        mTipView = findViewById(R.id.slib_acci_stv_err);
        mUserAcc.load();
        // A stored account needs both a positive id and a token; without them the screen closes
        // before any listener is set.
        if (mUserAcc.id <= 0 || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }
        int[] ids = {R.id.slib_acci_sib_back, R.id.slib_acci_lay_avatar, R.id.slib_acci_lay_name,
                R.id.slib_acci_lay_gender, R.id.slib_acci_lay_birthday, R.id.slib_acci_lay_signature,
                R.id.slib_acci_lay_security, R.id.slib_acci_stb_logout};
        for (int id : ids) findViewById(id).setOnClickListener(this);

        // Fetches the account anew; a 100007 there clears it and closes this screen.
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                update();
            }

            @Override
            public void onError(int err, String message) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mUserAcc.load();
        // Logged out, closed or cleared elsewhere (the security centre, a 100007)
        if (mUserAcc.id <= 0) {
            finish();
            return;
        }
        update();
    }

    @Override
    public void onPause() {
        // Closing here keeps the waiting window from outliving the visible screen.
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    private void update() {
        mUserAcc.showAvatarImage(this, (ImageView) findViewById(R.id.slib_acci_iv_avatar));
        ((TextView) findViewById(R.id.slib_acci_tv_name)).setText(orNotSet(mUserAcc.uname));
        ((TextView) findViewById(R.id.slib_acci_tv_email)).setText(orNotSet(mUserAcc.email));
        // The codes are 1 for male and 2 for female; 0 or any other value shows as not set.
        int genderRes = mUserAcc.gender == 1 ? R.string.slib_acc_gender_male
                : mUserAcc.gender == 2 ? R.string.slib_acc_gender_female : R.string.slib_acc_not_set;
        ((TextView) findViewById(R.id.slib_acci_tv_gender)).setText(getString(genderRes));
        ((TextView) findViewById(R.id.slib_acci_tv_birthday)).setText(orNotSet(mUserAcc.birthday));
        ((TextView) findViewById(R.id.slib_acci_tv_signature)).setText(orNotSet(mUserAcc.signature));
    }

    private String orNotSet(String s) {
        return s == null || s.isEmpty() ? getString(R.string.slib_acc_not_set) : s;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.slib_acci_sib_back) {
            finish();
        } else if (id == R.id.slib_acci_lay_avatar) {
            SGalleryActivity.startActivityForResult(this, REQUEST_AVATAR, SGalleryActivity.GRID_DEFAULT,
                    "_avatar", SGalleryActivity.CLIP_SHAPE_CIRCLE, 0, 0, AVATAR_SIZE_PX, null);
        } else if (id == R.id.slib_acci_lay_name) {
            STextInputActivity.startActivityForResult(this, REQUEST_NAME, getString(R.string.slib_acc_name),
                    mUserAcc.uname, getString(R.string.slib_acc_name), 30);
        } else if (id == R.id.slib_acci_lay_signature) {
            STextInputActivity.startActivityForResult(this, REQUEST_SIGNATURE, getString(R.string.slib_acc_signature),
                    mUserAcc.signature, getString(R.string.slib_acc_signature), 100);
        } else if (id == R.id.slib_acci_lay_gender) {
            List<SOptionMenu.Item> items = new ArrayList<>();
            items.add(new SOptionMenu.Item(R.string.slib_acc_gender_male));
            items.add(new SOptionMenu.Item(R.string.slib_acc_gender_female));
            SOptionMenu.showDialog(this, getString(R.string.slib_acc_gender), items, 180, new SOptionMenu.OnEventListener() {
                @Override
                public void onClick(int index, int titleRes) {
                    // 1 male, 2 female, as the sign-in SDKs report sex
                    mUserAcc.gender = index + 1;
                    saveInfo();
                }
            });
        } else if (id == R.id.slib_acci_lay_birthday) {
            // Today's date is the latest birthday the picker allows, in the same yyyy-MM-dd form
            // it is stored in.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            SDatePicker.showDialog(this, mUserAcc.birthday, "1900-01-01", today, new SDatePicker.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    // The picker's month is zero-based. For example, year 1990, month 4, day 7 is
                    // stored as "1990-05-07".
                    mUserAcc.birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    saveInfo();
                }
            });
        } else if (id == R.id.slib_acci_lay_security) {
            SSecurityCenterActivity.startActivityForResult(this);
        } else if (id == R.id.slib_acci_stb_logout) {
            SLoginApi.logout(this, mUserAcc);
        }
    }

    /**
     * The change is saved locally before it is sent, so update() shows it without waiting for
     * setInfo to reply.
     */
    private void saveInfo() {
        mUserAcc.save();
        SLoginApi.setUserInfo(this, mUserAcc);
        update();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 counts as a change. The account is reloaded so the edit is applied on
        // top of whatever another screen saved meanwhile.
        if (resultCode != 1 || data == null) return;
        mUserAcc.load();
        if (requestCode == REQUEST_NAME || requestCode == REQUEST_SIGNATURE) {
            String text = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
            if (text == null) return;
            if (requestCode == REQUEST_NAME) mUserAcc.uname = text;
            else mUserAcc.signature = text;
            saveInfo();
        } else if (requestCode == REQUEST_AVATAR) {
            String clip = data.getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
            if (clip == null || clip.isEmpty()) return;
            // An empty result in onDone means success; any other text is shown as the failure
            // detail.
            SLoginApi.uploadAvatar(this, mUserAcc, clip, new SLoginApi.EventHandler() {
                @Override
                public void onDone(String result) {
                    mWaitingWindow.close();
                    if (result.isEmpty()) update();
                    else SLoginApi.showError(SAccInfoActivity.this, mTipView, R.string.slib_acc_avatar_fail, result);
                }

                @Override
                public void onError(int err, String message) {
                    mWaitingWindow.close();
                    int res = SLoginApi.getErrorMsgRes(err);
                    if (res == 0) res = R.string.slib_acc_avatar_fail;
                    SLoginApi.showError(SAccInfoActivity.this, mTipView, res, err + ":" + message);
                }
            });
            // The window opens after the request is queued, and both callbacks close it.
            mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
        }
    }

    public static void startActivityForResult(SActivityBase host) {
        if (host != null) {
            Intent intent = new Intent(host, SAccInfoActivity.class);
            host.startActivityForResult(intent, 10001);
            host.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
