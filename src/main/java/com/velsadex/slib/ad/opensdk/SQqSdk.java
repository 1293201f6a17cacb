/*
 * Signs a user in through the Tencent QQ SDK and records their profile in SUserAcc. signIn logs in
 * only when the session is not valid, stores the returned token and openid, then chains two
 * requests. The first request saves nickname, gender and avatar, and the second adds the union id
 * and access token before notifying the event handler. SDK errors and JSON parse failures are sent
 * to the handler's onError. One shared instance exists per process, and the host activity must
 * forward onActivityResult so the SDK can deliver login results.
 */
package com.velsadex.slib.ad.opensdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SQqSdkBase;
import com.tencent.connect.UnionInfo;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class SQqSdk extends SQqSdkBase {
    private static final String TAG = "SQqSdk";

    /**
     * Created lazily by getInstance and then reused, so the context passed on later calls is
     * ignored.
     */
    private static SQqSdk sQqSdk;

    private Tencent mTencent;
    private EventHandler mEventHandler;

    private static final boolean DEBUG = false;

    /**
     * Returns null when no QQ app id is configured and tries again on each later call, so callers
     * must check for null.
     */
    public static SQqSdk getInstance(Context context) {
        if (sQqSdk == null) {
            String appId = SAppInfo.getQQAppId(context);
            if (appId.isEmpty()) {
                return null;
            }
            sQqSdk = new SQqSdk(context, appId);
        }
        return sQqSdk;
    }

    private SQqSdk(Context context, String appId) {
        log("QQ appId: " + appId);
        if (appId.isEmpty()) return;

        // Passes only the application context, so the shared instance holds no reference to the
        // calling activity.
        mTencent = Tencent.createInstance(appId, context.getApplicationContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login and app bar request codes
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // On this path the token and openid are stored but no profile request follows; the
            // chained requests start only from the login callback in signIn.
            Tencent.onActivityResultData(requestCode, resultCode , data,
                    new BaseUiListener() {
                        @Override
                        protected void doComplete(JSONObject values) {
                            log("--doComplete onActivityResult");
                            initOpenidAndToken(values);
                        }
                    });
        }
    }

    @Override
    public void signIn(SActivityBase host) {
        log("signIn");
        // A session that is still valid skips the login screen and goes straight to the profile
        // request.
        if (!mTencent.isSessionValid()) {
            log("signIn go signing in");
            mTencent.login(host, "get_user_info", new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    log("signIn " + values);
                    initOpenidAndToken(values);
                    // Must run after initOpenidAndToken, because getUserInfo builds its request
                    // from the token and openid that call has just set.
                    getUserInfo(host);
                }
            });
        } else {
            log("signIn go getting user info");
            getUserInfo(host);
        }
    }

    @Override
    public void logout(Context context) {
        mTencent.logout(context);
    }

    /**
     * First of the two chained requests. Any missing key throws JSONException, which is reported
     * to the handler, and getUnionInfo is then not called.
     */
    private void getUserInfo(SActivityBase host) {
        UserInfo info = new UserInfo(host, mTencent.getQQToken());
        info.getUserInfo(new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
                try {
                    SUserAcc acc = new SUserAcc();
                    acc.siname = values.getString("nickname");
                    String gender = values.getString("gender");
                    // For example, "男" gives 1, "女" gives 2, and an empty or unknown value gives
                    // 0.
                    if (gender.equals("男")) {
                        acc.sigender = 1;
                    } else if (gender.equals("女")) {
                        acc.sigender = 2;
                    } else {
                        acc.sigender = 0;
                    }
                    acc.siavatar = values.getString("figureurl_qq");
                    acc.save();
                    getUnionInfo(host);
                } catch (JSONException e) {
                    log("JSONException: " + e.getMessage());
                    if (mEventHandler != null) mEventHandler.onError("error", e.getMessage());
                }
            }
        });
    }

    private void getUnionInfo(SActivityBase context) {
        UnionInfo unionInfo = new UnionInfo(context, mTencent.getQQToken());
        unionInfo.getUnionId(new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject json) {
                try {
                    log("getUnionInfo " + json);
                    final String unionId = json.getString("unionid");
                    final String token = mTencent.getAccessToken();
                    log("getUnionInfo id " + unionId + " token " + token);
                    SUserAcc acc = new SUserAcc();
                    // The account is loaded before the id, type and token are set, so this second
                    // save follows the profile saved by getUserInfo.
                    acc.load();
                    acc.type = "qq";
                    acc.siid = unionId;
                    acc.sitoken  = token;
                    acc.save();
                    // The only place onLoggedIn fires, and it does so only after both chained
                    // requests succeed.
                    if (mEventHandler != null) mEventHandler.onLoggedIn();
                } catch (JSONException e) {
                    log("JSONException: " + e.getMessage());
                    if (mEventHandler != null) mEventHandler.onError("error", e.getMessage());
                }
            }
        });
    }

    @Override
    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Shared SDK callback: a null or empty response never reaches doComplete, and a cancel is only
     * logged and not reported to the handler.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            log("onComplete");
            if (response == null) {
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                return;
            }

            log("onComplete doComplete");
            doComplete(jsonResponse);
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
            log("onError " + e.errorDetail);
            if (mEventHandler != null) mEventHandler.onError("error", e.errorDetail);
        }

        @Override
        public void onCancel() {
            log("onCancel");
        }
    }


    /**
     * The SDK session is updated only when all three values are non-empty; a missing key throws,
     * is caught and logged, and leaves the earlier token in place.
     */
    private void initOpenidAndToken(JSONObject json){
        try {
            final String token = json.getString("access_token");
            final String expires = json.getString("expires_in");
            final String openId = json.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch(Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String s) {
    }
}
