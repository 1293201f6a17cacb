/*
 * Wraps the account server's endpoints for an app group. Each static method builds a string
 * parameter map that carries the group id from SAppInfo and, in every request except the
 * verification-code one, the app package name. It then posts the map through the activity's
 * httpApi with an anonymous callback. The callback names the class the reply is parsed into, or
 * null when only success matters, persists account data through SUserAcc.save on success, and then
 * notifies the caller's EventHandler. Login and sign-in store the returned account, while profile
 * and email calls authenticate with the stored id and token. An explicit logout, or an
 * access-denied reply on a profile call, wipes the saved account and finishes the activity.
 */
package com.velsadex.slib.login;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stateless: every member is static, and the only per-call state is the SUserAcc object and
 * activity passed in by the caller.
 */
class SLoginApi {
    private static final boolean DEBUG = false;
    private static final String TAG = "SLoginApi";

    /**
     * Email and password login; on success the parsed account body is saved, and the handler
     * receives that body's params string rather than the raw reply.
     */
    static void login(SActivityBase activity, String email, String pwd, EventHandler handler) {
        log("email " + email);
        log("passwd " +pwd);
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("pwd", pwd);
        params.put("pkg", activity.getApplicationInfo().packageName);

        log("groups/login");
        activity.httpApi.post("groups/login", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response skips both saving and the handler, so in that case the caller
                // hears neither onDone nor onError.
                if (resp != null) {
                    ApiUserAccInfo userInfo = (ApiUserAccInfo) resp;
                    log("userInfo.id " + userInfo.body.id);
                    userInfo.body.save();
                    if (handler != null) handler.onDone(userInfo.body.params);
                }
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    /**
     * Third-party sign-in using the provider id, token and type already stored on acc. Alongside
     * the request map it builds a comma-joined content string in the same field order, and that
     * string is reported to the handler if the request fails.
     */
    static void signIn(SActivityBase activity, SUserAcc acc, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        // Each sent value is appended followed by a comma, so the string always ends in one.
        // Example: gid "g1", siid "123", sitoken "t", type "wx", pkg "a.b", with empty name,
        // avatar and email and gender 0, gives "g1,123,t,wx,a.b,".
        String content = SAppInfo.getGroupId(activity) + ",";
        params.put("siid", acc.siid);
        content += (acc.siid + ",");
        params.put("sitoken", acc.sitoken);
        content += (acc.sitoken + ",");
        params.put("type", acc.type);
        content += (acc.type + ",");
        params.put("pkg", activity.getApplicationInfo().packageName);
        content += (activity.getApplicationInfo().packageName + ",");
        // Optional fields are sent only when present: empty strings and a gender of 0 or below are
        // left out of both the map and the content string. isEmpty is called directly, so siname,
        // siavatar and email must be non-null.
        if (!acc.siname.isEmpty()) {
            params.put("uname", acc.siname);
            content += (acc.siname + ",");
        }
        if (!acc.siavatar.isEmpty()) {
            params.put("avatar", acc.siavatar);
            content += (acc.siavatar + ",");
        }
        if (acc.sigender > 0) {
            params.put("gender", "" + acc.sigender);
            content += (acc.sigender + ",");
        }
        if (!acc.email.isEmpty()) {
            params.put("email", acc.email);
            content += (acc.email + ",");
        }

        log("groups/signin");
        // The anonymous callback can only capture an effectively final variable, and content is
        // reassigned above, so it is copied here.
        final String errContent = content;
        activity.httpApi.post("groups/signin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserAccInfo userInfo = (ApiUserAccInfo) resp;
                    log("userInfo.id " + userInfo.body.id);
                    log("userInfo.avatar " + userInfo.body.avatar);
                    userInfo.body.save();
                    if (handler != null) handler.onDone(userInfo.body.params);
                }
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                // The handler receives the assembled request content instead of the server's
                // response text.
                if (handler != null) handler.onError(err, errContent);
            }
        });
    }

    /**
     * Asks the server to send a verification code to the email; forLogin is sent as the text
     * "true" or "false". No reply body is parsed, and success reaches the handler as onDone(null).
     */
    static void getVcode(SActivityBase activity, String email, boolean forLogin, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("for_login", forLogin+"");

        activity.httpApi.post("verifyCodes/get", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) handler.onDone(null);
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    static void register(SActivityBase activity, String email, String pwd, String vcode, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        // The user name is not asked for; it is derived from the email address by SText.
        params.put("uname", SText.getNameFromEmailAddr(email));
        params.put("email", email);
        params.put("pwd", pwd);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("groups/register", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) handler.onDone(null);
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    /**
     * Refreshes the stored account from users/getInfo with the current id and token, then reloads
     * userAcc so the caller's object reflects what was saved.
     */
    static void updateUserInfo(SActivityBase activity, SUserAcc userAcc, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/getInfo", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("updateUserInfo onDone resp ");
                ApiUserAccInfo userInfo = (ApiUserAccInfo) resp;
                // The locally held token is copied onto the parsed body before saving, so the
                // saved session keeps the token this request was made with.
                userInfo.body.token = userAcc.token;
                userInfo.body.save();
                // save writes the server copy, and load then reads it back into the caller's
                // object; reversing the two calls would leave userAcc stale.
                userAcc.load();
                if (handler != null) handler.onDone(null);
            }

            @Override
            public void onError(int err, String response) {
                log("updateUserInfo onError err " + err + " " + response);
                // Only access denied is acted on. Other errors are just logged, and the handler is
                // never told of any error here.
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    // Saving a fresh SUserAcc overwrites the stored account with an empty one,
                    // which logs the user out locally before the activity closes.
                    new SUserAcc().save();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Pushes the editable profile fields to the server. No handler is taken, so the caller gets no
     * confirmation, and success does nothing beyond logging.
     */
    static void setUserInfo(SActivityBase activity, SUserAcc userAcc) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("uname", userAcc.uname);
        // Numeric fields are turned into strings by concatenation, since every parameter value
        // must be a String.
        params.put("gender", "" + userAcc.gender);
        params.put("birthday", "" + userAcc.birthday);
        params.put("signature", userAcc.signature);

        activity.httpApi.post("users/setInfo", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    userAcc.clear();
                    userAcc.save();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Uploads the image at filePath as the account avatar through the file-taking post overload.
     * The handler's onDone result is "" on success and "failed" otherwise.
     */
    static void uploadAvatar(SActivityBase activity, SUserAcc userAcc, String filePath, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/avatar", params, filePath, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiAvatarInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                String result = "";
                if (resp != null) {
                    ApiAvatarInfo avatarInfo = (ApiAvatarInfo) resp;
                    log("avatarInfo.id " + avatarInfo.body.id);
                    // The reply counts only if it names this account's id. On a match, the
                    // returned url becomes the avatar and the account is saved.
                    if (avatarInfo.body.id == userAcc.id) {
                        userAcc.avatar = avatarInfo.body.url;
                        userAcc.save();
                    } else
                        result = "failed";
                } else
                    result = "failed";
                // The local file is deleted on every onDone outcome, success or not, but it is
                // kept when the request ends in onError.
                clearUpFile(filePath);
                if (handler != null) handler.onDone(result);
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    /**
     * Deletes the file at path if it is a regular file. A null path is ignored, and any exception
     * is logged and swallowed so callback flow continues.
     */
    private static void clearUpFile(String path) {
        try {
            if (null != path) {
                File file = new File(path);
                if (file.isFile() && file.exists()) {
                    boolean result = file.delete();
                    log("Result: " + result);
                }
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Resets the password for an email using a verification code; no id or token is sent, so it
     * also works while logged out.
     */
    static void setPassword(SActivityBase activity, String email, String pwd, String vcode, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("pwd", pwd);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/passwd", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) handler.onDone(null);
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    /**
     * Confirms the account's current email with a verification code, authenticated by id and
     * token.
     */
    static void verifyEmail(SActivityBase activity, SUserAcc acc, String vcode, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + acc.id);
        params.put("token", acc.token);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/vemail", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) handler.onDone(null);
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    /**
     * Changes the account's email to the new address, proven by a verification code sent to it.
     */
    static void modifyEmail(SActivityBase activity, SUserAcc acc, String email, String vcode, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + acc.id);
        params.put("token", acc.token);
        params.put("email", email);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/memail", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) handler.onDone(null);
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    /**
     * Signs out of the third-party provider matching acc.type ("wx", "qq" or "gg"); other types,
     * including plain email accounts, skip straight to the server call.
     */
    static void logout(SActivityBase activity, SUserAcc acc) {
        switch (acc.type) {
            case "wx":
                SWechat.getInstance(activity).logout();
                break;
            case "qq":
                // The QQ handle is a static that may be unset, so it is null-checked before use.
                if (SUserAcc.qq != null)
                    SUserAcc.qq.logout(activity);
                break;
            case "gg":
                SGoogle.getInstance(activity).logout();
                break;
        }

        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + acc.id);
        params.put("token", acc.token);
        params.put("pkg", activity.getApplicationInfo().packageName);
        // A null callback means the result of the server logout is neither waited for nor checked.
        activity.httpApi.post("groups/logout", params, null);

        // Local sign-out happens right away, whatever the server later replies.
        acc.clear();
        acc.save();
        activity.finish();
    }

    /**
     * Deletes the user's account on the server, confirmed by a verification code. The local
     * account is cleared only after the server reports success; on error it is kept and the
     * handler is told.
     */
    static void cancellation(SActivityBase activity, SUserAcc userAcc, String vcode, EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("vcode", vcode);

        activity.httpApi.post("users/cancellation", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                userAcc.clear();
                userAcc.save();
                if (handler != null) handler.onDone(null);
            }

            @Override
            public void onError(int err, String response) {
                log("onError err " + err + " " + response);
                if (handler != null) handler.onError(err, response);
            }
        });
    }

    /**
     * Maps a server or transport error code to a string resource id through SHttpApi's own table.
     */
    static int getErrorMsgRes(int err) {
        return SHttpApi.getErrorMsgRes(err);
    }

    /**
     * Shows the text for resId in the tip view as an error that stays for 2000 ms.
     */
    static void showError(SActivityBase activity, STipTextView tipView, int resId, String message) {
        tipView.setText(activity.getString(resId));
        tipView.show(STipTextView.TYPE_ERROR, 2000);
    }

    /**
     * Reply shape for login, sign-in and getInfo: the parser fills body with the account fields.
     */
    private class ApiUserAccInfo extends SHttpApi.Resp {
        SUserAcc body;
    }

    /**
     * Reply shape for avatar upload: the new image url and the id of the account it was stored
     * for.
     */
    private class ApiAvatarInfo extends SHttpApi.Resp {
        AvatarInfo body;

        class AvatarInfo {
            String url;
            long id;
        }
    }

    /**
     * Caller-supplied completion hooks. onDone's result varies: the account params after login or
     * sign-in, "" or "failed" after an avatar upload, and null for every other call.
     */
    public interface EventHandler {
        void onDone(String result);
        void onError(int err, String message);
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    private static void log(String msg) {
    }
}
