/*
 * Activity that the WeChat SDK opens to deliver requests and responses. onCreate and onNewIntent
 * hand the intent to the registered IWXAPI, which calls back onReq or onResp; both log and then
 * finish the activity. An auth response whose state passes SWechat.checkState starts a chain on
 * WxMsgHandler. The code is exchanged for a token, the token is used to fetch user info, and that
 * info is saved as an SUserAcc of type "wx". The handler reads each step from the message's what
 * and the JSON reply from its "result" string.
 */
package com.velsadex.slib.opensdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;


import org.json.JSONException;
import org.json.JSONObject;

public class SWxEntryActivityBase extends SActivityBase implements IWXAPIEventHandler {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWxEntryActivityBase";

    // Message types passed to SWxNetworkUtil.sendWxAPI and handled by WxMsgHandler
    private static final int MSG_GET_TOKEN = 1;
    private static final int MSG_REFRESH_TOKEN = 3;
    private static final int MSG_GET_INFO = 4;

    /**
     * Holds no reference to the activity, because replies can arrive after it finished. The
     * replies need only this handler, so they are handled after the activity is collected too.
     */
    private static class WxMsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;

            Bundle data = msg.getData();
            String json = data.getString("result");
            JSONObject jsonObject;

            log("handleMessage: " + type);

            switch (type) {
                case MSG_GET_TOKEN:
                    try {
                        jsonObject = new JSONObject(json);
                        // getString throws JSONException on any missing field, so a partial reply
                        // ends the chain here without the user-info request.
                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        String refreshToken = jsonObject.getString("refresh_token");
                        String scope = jsonObject.getString("scope");

                        String log = "GET_TOKEN:  openId(" + openId + ") accessToken(" + accessToken
                                + ") refreshToken(" + refreshToken + ") scope(" + scope + ")";
                        log(log);

                        // The user-info request posts back to this same handler, so its reply
                        // arrives as MSG_GET_INFO.
                        SWxNetworkUtil.sendWxAPI(this,
                                String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId),
                                MSG_GET_INFO);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                    }
                    break;

                // Handled like the token step: the refreshed token and openid feed another
                // user-info request.
                case MSG_REFRESH_TOKEN:
                    try {
                        jsonObject = new JSONObject(json);

                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        String refreshToken = jsonObject.getString("refresh_token");
                        String scope = jsonObject.getString("scope");

                        String log = "REFRESH_TOKEN:  openId(" + openId + ") accessToken(" + accessToken
                                + ") refreshToken(" + refreshToken + ") scope(" + scope + ")";
                        log(log);

                        SWxNetworkUtil.sendWxAPI(this,
                                String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId),
                                MSG_GET_INFO);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                    }
                    break;
                case MSG_GET_INFO:
                    try {
                        jsonObject = new JSONObject(json);

                        String headImgUrl = jsonObject.getString("headimgurl");
                        String nickname = jsonObject.getString("nickname");
                        // The nickname is re-encoded: its bytes in the first charset that
                        // round-trips it are decoded as UTF-8. For an ASCII name such as "abc",
                        // GB2312 round-trips and its bytes read the same in UTF-8, so the name is
                        // unchanged.
                        String encode = getEncode(nickname);
                        nickname = new String(jsonObject.getString("nickname").getBytes(encode), "utf-8");
                        int sex = jsonObject.getInt("sex");
                        String province = jsonObject.getString("province");
                        String city = jsonObject.getString("city");
                        String country = jsonObject.getString("country");
                        // unionid becomes the account's siid; if it is missing, getString throws
                        // and nothing is saved.
                        String unionid = jsonObject.getString("unionid");

                        String log = "GET_INFO:  nickname(" + nickname + ") unionid(" + unionid
                                + ") sex(" + sex + ") country(" + country + ") province(" + province + ") city(" + city
                                + ") headimgurl(" + headImgUrl + ")";
                        log(log);

                        SUserAcc userAcc = new SUserAcc();
                        userAcc.type = "wx";
                        userAcc.siid = unionid;
                        userAcc.sitoken = "unknown";
                        userAcc.siname = nickname;
                        // Only a positive sex value is stored; otherwise sigender keeps its
                        // default.
                        if (sex > 0) userAcc.sigender = sex;
                        userAcc.siavatar = headImgUrl;
                        userAcc.save();
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                    break;
            }
        }

        /**
         * Tries the charsets in list order and returns the first whose encode-then-decode gives
         * back the same string, or "" when none does.
         */
        private static String getEncode(String str) {
            String []encodes = new String[] {
                    "GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"
            };
            for (String encode: encodes) {
                try {
                    if (str.equals(new String(str.getBytes(encode), encode))) {
                        return encode;
                    }
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
            return "";
        }
    }

    private WxMsgHandler mHandler;

    private SWechat mWechat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWechat = SWechat.getInstance(this);

        // Built on the main thread with no explicit Looper, so it binds to the main looper and
        // replies are handled there.
        mHandler = new WxMsgHandler();

        // Failures while handling the launch intent are printed and swallowed, so onCreate still
        // completes.
        try {
            Intent intent = getIntent();
            mWechat.getWxApi().handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest launch.
        setIntent(intent);

        mWechat.getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        log("onReq: " + baseReq.getType());
        // Types 3 and 4 are only logged; every request ends the activity.
        switch (baseReq.getType()) {
            case 3:
                log("COMMAND_GETMESSAGE_FROM_WX");
                break;
            case 4:
                log("COMMAND_SHOWMESSAGE_FROM_WX");
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        log("onResp: " + resp.errCode);

        // Response types 18, 19, 26 and 25 are only logged with their fields; only type 1, the
        // auth response, leads to further work.
        if (resp.getType() == 18) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            StringBuilder sb = new StringBuilder();
            sb.append("openid=").append(subscribeMsgResp.openId).append("\n");
            sb.append("template_id=").append(subscribeMsgResp.templateID).append("\n");
            sb.append("scene=").append(subscribeMsgResp.scene).append("\n");
            sb.append("action=").append(subscribeMsgResp.action).append("\n");
            sb.append("reserved=").append(subscribeMsgResp.reserved);
            log("COMMAND_SUBSCRIBE_MESSAGE: " + sb.toString());
        } else if (resp.getType() == 19) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
            StringBuilder sb = new StringBuilder();
            sb.append("openid=").append(launchMiniProgramResp.openId).append("\n");
            sb.append("extMsg=").append(launchMiniProgramResp.extMsg).append("\n");
            sb.append("errStr=").append(launchMiniProgramResp.errStr);
            log("COMMAND_LAUNCH_WX_MINIPROGRAM: " + sb.toString());
        } else if (resp.getType() == 26) {
            WXOpenBusinessView.Resp openBusinessViewResp = (WXOpenBusinessView.Resp) resp;
            StringBuilder sb = new StringBuilder();
            sb.append("openid=").append(openBusinessViewResp.openId).append("\n");
            sb.append("extMsg=").append(openBusinessViewResp.extMsg).append("\n");
            sb.append("errStr=").append(openBusinessViewResp.errStr).append("\n");
            sb.append("businessType=").append(openBusinessViewResp.businessType);
            log("COMMAND_OPEN_BUSINESS_VIEW: " + sb.toString());
        } else if (resp.getType() == 25) {
            WXOpenBusinessWebview.Resp response = (WXOpenBusinessWebview.Resp) resp;
            StringBuilder sb = new StringBuilder();
            sb.append("businessType=").append(response.businessType).append("\n");
            sb.append("resultInfo=").append(response.resultInfo).append("\n");
            sb.append("ret=").append(response.errCode);
            log("COMMAND_OPEN_BUSINESS_WEBVIEW: " + sb.toString());
        } else if (resp.getType() == 1) {
            SendAuth.Resp authResp = (SendAuth.Resp)resp;
            // When checkState fails, for a stale, repeated or unknown state, the code is not
            // exchanged.
            if (mWechat.checkState(authResp.state)) {
                String code = authResp.code;
                // The token URL carries the app id, the secret and the one-time code from the
                // response.
                String url = String.format(
                        "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                        mWechat.getAppId(), mWechat.getAppSecret(), code);
                // The reply is handled after this activity has finished, through the handler,
                // which does not hold the activity.
                SWxNetworkUtil.sendWxAPI(mHandler, url, MSG_GET_TOKEN);
            } else {
                log("SendAuth state mismatch");
            }
        }

        // The activity finishes for every response type, including the ones that are only logged.
        finish();
    }

    private static void log(String str) {
    }
}
