/*
 * Static helpers that wire a host screen's login header to the account screens and keep it
 * current. init() makes the header body open the login screen when no account is saved and the
 * account-info screen otherwise. onResume() redraws the avatar, name and signature from the saved
 * account. onActivityResult() forwards a successful login's parameters to the caller's handler.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SQqSdkBase;

public class SLogin {
    private static final boolean DEBUG = false;
    private static final String TAG = "SLogin";

    public interface EventHandler {
        void onLoggedIn(String paramsJson);
    }

    public static void init(SActivityBase host, SQqSdkBase sdk) {
        init(host, R.drawable.img_login_head, sdk);
    }

    /**
     * Ignores a null host. The SDK is stored on SUserAcc.qq at each click rather than here, and
     * the account is reloaded per click, so the screen chosen follows the current login state.
     */
    public static void init(final SActivityBase host, int defAvatar, final SQqSdkBase sdk) {
        if (host == null) return;
        SUserAcc.setDefAvatar(defAvatar);
        host.findViewById(R.id.slib_login_lay_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SUserAcc.qq = sdk;

                SUserAcc userAcc = new SUserAcc();
                userAcc.load();
                if (userAcc.id <= 0) {
                    SLoginActivity.startActivityForResult(host);
                } else {
                    SAccInfoActivity.startActivityForResult(host);
                }
            }
        });
    }

    public static void onResume(SActivityBase host) {
        if (host == null) return;
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        log("userAcc.avatar " + userAcc.avatar);
        userAcc.showAvatarImage(host, (ImageView) host.findViewById(R.id.slib_login_iv_avatar));
        TextView nameTv = host.findViewById(R.id.slib_login_tv_name);
        TextView signatureTv = host.findViewById(R.id.slib_login_tv_signature);
        // An id of zero or less means logged out, and the header shows the login title and note.
        // Otherwise the name falls back to the email when the user name is empty, and an empty
        // signature hides its line.
        if (userAcc.id <= 0) {
            nameTv.setText(host.getString(R.string.slib_login));
            String s = host.getString(R.string.slib_login_note);
            signatureTv.setVisibility(View.VISIBLE);
            signatureTv.setText(s);
        } else {
            String uname = userAcc.getUname();
            nameTv.setText(uname.isEmpty() ? userAcc.email : uname);

            String signature = userAcc.signature;
            if (signature.isEmpty()) {
                signatureTv.setVisibility(View.GONE);
            } else {
                signatureTv.setVisibility(View.VISIBLE);
                signatureTv.setText(signature);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, EventHandler eventHandler) {
        // Handles only request code 10000 with result code 1 and ignores missing data. The params
        // sync timestamp is reset to 0 before the JSON is passed on, and any exception is dropped
        // because log() does nothing.
        if (requestCode == 10000 && resultCode == 1) {
            if(data == null) return;
            try {
                SConfigsBase.setParamsLastSyncTimestamp(0);
                String paramsJson = data.getStringExtra(SLoginActivity.EXTRA_LOGIN_RESULT);
                if (eventHandler != null) eventHandler.onLoggedIn(paramsJson);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    private static void log(String text) {
    }
}
