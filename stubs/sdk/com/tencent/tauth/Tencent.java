// Stand-in for the QQ sign-in SDK: no session is ever valid and every login is cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    private final QQToken mToken = new QQToken();

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    // No login screen is ever shown, so no result is ever ours.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }

    public boolean isSessionValid() {
        return false;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onCancel();
        return 0;
    }

    public void logout(Context context) {
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public String getAccessToken() {
        return null;
    }

    public void setAccessToken(String token, String expiresIn) {
    }

    public void setOpenId(String openId) {
    }
}
