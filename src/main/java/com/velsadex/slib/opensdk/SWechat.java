/*
 * Sets up WeChat login. It reads the app id and secret, and only when both are non-empty creates
 * and registers the SDK API. signIn marks the saved account as type "wx" and sends an auth request
 * carrying a fresh random state. The entry activity later checks that state with checkState before
 * exchanging the code.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;

import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public class SWechat {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWechat";

    private static SWechat sWechat;

    private String mAppId;
    private String mAppSecret;
    private String mState;

    private IWXAPI mWxApi;

    private EventHandler mEventHandler;

    public interface EventHandler {
        void onLoggedIn();
        void onError(String reason, String msg);
    }

    public static SWechat getInstance(Context context) {
        if (sWechat == null) sWechat = new SWechat(context);
        return sWechat;
    }

    private SWechat(Context context) {
        mAppId = SAppInfo.getWxAppId(context);
        mAppSecret = SAppInfo.getWxAppSecret(context);
        if (!available()) return;
        mWxApi = WXAPIFactory.createWXAPI(context, mAppId, true);
        mWxApi.registerApp(mAppId);
    }

    public boolean available() {
        return !mAppId.isEmpty() && !mAppSecret.isEmpty();
    }

    public void signIn(SUserAcc userAcc) {
        if (!available()) return;
        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mEventHandler != null) mEventHandler.onError("not_install", null);
            return;
        }

        userAcc.type = "wx";
        userAcc.siid = "";
        userAcc.save();

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        mState = newState();
        req.state = mState;
        mWxApi.sendReq(req);
    }

    /**
     * A fixed prefix plus 16 random bytes as hex, two digits per byte (0x0a gives "0a"), so 32 hex
     * characters follow the prefix.
     */
    private static String newState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder("diandi_wx_login_");
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Works once only: a match clears the stored state, so a second response with the same state
     * fails. A response that arrives before any signIn also fails.
     */
    boolean checkState(String state) {
        boolean valid = mState != null && mState.equals(state);
        if (valid) mState = null;
        return valid;
    }

    /**
     * Applies only to saved accounts of type "wx". Without app credentials the account type is
     * cleared and saved; otherwise the handler is told the user is logged in.
     */
    public void checkStatus(SUserAcc userAcc) {
        if (userAcc == null) return;
        if (!userAcc.type.equals("wx")) return;
        if (!available()) {
            userAcc.type = "";
            userAcc.save();
            return;
        }
        log("微信已登录: " + userAcc.siid + ", " + userAcc.uname);
        if (mEventHandler != null) mEventHandler.onLoggedIn();
    }

    public void logout() {

    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Package-private accessors for the entry activity; getWxApi is null when the credentials are
     * missing.
     */
    IWXAPI getWxApi() {
        return mWxApi;
    }

    String getAppId() {
        return mAppId;
    }

    String getAppSecret() {
        return mAppSecret;
    }

    private static void log(String str) {
    }
}
