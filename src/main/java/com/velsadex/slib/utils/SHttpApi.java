/*
 * Posts form or multipart requests to a server with OkHttp and hands each JSON reply back to a
 * caller's Callback on the thread that called post. The constructor fixes a base URL, which url()
 * may reroute. post builds the body and sends it asynchronously, and both OkHttp outcomes push a
 * JSON string through a Handler, where Gson parses it into a Resp subclass. A code of 0 goes to
 * onDone, and any other code goes to onError, including the local negative codes for network and
 * parse failures. getErrorMsgRes turns the server-side codes into string resources for display.
 */
package com.velsadex.slib.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Generic HTTP API interfaces.
 */

@SuppressWarnings({"WeakerAccess"})
public class SHttpApi {
    private static final String TAG = SHttpApi.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    // Negative codes are made on the device, for no reply or an unreadable reply; the rest are
    // expected in the code field of a server reply.
    public static final int ERR_NETWORK_FAILURE = -1;
    public static final int ERR_RESPONSE_PARSE_ERROR = -2; // Response could not be parsed.
    public static final int ERR_UNKNOWN_ERROR = 100000; // Undefined error occurred in server side.
    public static final int ERR_REQUEST_FORMAT_ERROR = 100001; // Format of the data does not match the rules.
    public static final int ERR_REQUEST_PARAM_ERROR = 100002; // Some parameter is missing.
    public static final int ERR_DATA_DO_NOT_EXIST = 100003; // The target data does not exist.
    public static final int ERR_OPERATION_FAILED = 100004; // Operation is not done successfully.
    public static final int ERR_UPLOAD_FAILED = 100005; // Uploading is not done successfully.
    public static final int ERR_DATA_ALREADY_EXIST = 100006; // The target data already exists.
    public static final int ERR_ACCESS_DENIED = 100007; // The operation is denied.
    public static final int ERR_FILE_IS_INVALID = 100008; // File is invalid, such as unsupported data format.
    public static final int ERR_FILE_TOO_BIG = 100009; // File is too large.
    public static final int ERR_TRY_AGAIN_LATER = 200001; // Operation failed. Try again later.
    public static final int ERR_VERIFY_CODE_EXPIRED = 200002; // Verification data expired.
    public static final int ERR_WRONG_VERIFY_CODE = 200003; // Verification data wrong.
    public static final int ERR_ACCOUNT_ALREADY_EXISTS = 200004; // Account exists.
    public static final int ERR_AUTH_FAILED = 200005; // Authorization failed.
    public static final int ERR_ACCOUNT_NOT_EXIST = 200006; // Account does not exist.

    // Returns 0, which is not a valid resource id, for the two negative local codes and for any
    // code not listed, so callers need their own text for those.
    public static int getErrorMsgRes(int errCode) {
        switch(errCode) {
            case ERR_UNKNOWN_ERROR: return R.string.slib_err_100000;
            case ERR_REQUEST_FORMAT_ERROR: return R.string.slib_err_100001;
            case ERR_REQUEST_PARAM_ERROR: return R.string.slib_err_100002;
            case ERR_DATA_DO_NOT_EXIST: return R.string.slib_err_100003;
            case ERR_OPERATION_FAILED: return R.string.slib_err_100004;
            case ERR_UPLOAD_FAILED: return R.string.slib_err_100005;
            case ERR_DATA_ALREADY_EXIST: return R.string.slib_err_100006;
            case ERR_ACCESS_DENIED: return R.string.slib_err_100007;
            case ERR_FILE_IS_INVALID: return R.string.slib_err_100008;
            case ERR_FILE_TOO_BIG: return R.string.slib_err_100009;
            case ERR_TRY_AGAIN_LATER: return R.string.slib_err_200001;
            case ERR_VERIFY_CODE_EXPIRED: return R.string.slib_err_200002;
            case ERR_WRONG_VERIFY_CODE: return R.string.slib_err_200003;
            case ERR_ACCOUNT_ALREADY_EXISTS: return R.string.slib_err_200004;
            case ERR_AUTH_FAILED: return R.string.slib_err_200005;
            case ERR_ACCOUNT_NOT_EXIST: return R.string.slib_err_200006;
            default: return 0;
        }
    }

    private String mUrlBase = null;

    public SHttpApi(String urlBase) {
        // The base is rerouted once here, so setting slib.server later does not affect this
        // instance.
        mUrlBase = url(urlBase);
    }

    // The one setting for the server: the system property slib.server (e.g.
    // http://127.0.0.1:8765/api/), when set, replaces the part up to "/api/" of a server URL.
    public static String url(String url) {
        String server = System.getProperty("slib.server");
        int api = url.indexOf("/api/");
        return server == null || server.isEmpty() || api < 0 ? url : server + url.substring(api + 5);
    }

    // All three methods are called on the thread whose Looper the Handler in post is bound to.
    public interface Callback {
        void onDone(Resp data);
        void onError(int errCode, String errMsg);
        /**
         * Must return Resp or a subclass of it, or null for the default; any other class fails the
         * cast and is reported as ERR_RESPONSE_PARSE_ERROR.
         */
        Class<?> getParseClass();
    }

    public void post(String urlPath, Map<String, String> paramsPairs, Callback callback) {
        post(urlPath, paramsPairs, null, callback);
    }

    public void post(String urlPath, Map<String, String> paramsPairs, String avatarPath,
                     final Callback callback) {
        // Created with no Looper argument, so it binds to the calling thread's Looper; post must
        // be called from a thread that has one, such as the main thread, or this constructor
        // throws.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                String resultStr = (String) msg.obj;

                SHttpApi.log("json: " + resultStr);
                if (resultStr == null) {
                    return;
                }

                Gson gson = new Gson();
                Resp resp = null;
                try {
                    Class<?> clazz = null;
                    if (callback != null) {
                        clazz = callback.getParseClass();
                    }
                    if (clazz == null) {
                        clazz = ApiResp.class;
                    }
                    // Gson leaves fields absent from the JSON at their defaults, so a reply
                    // without a code field arrives with code 0 and is treated as success.
                    resp = (Resp) gson.fromJson(resultStr, clazz);
                } catch (Exception e) {
                    SHttpApi.log("Exception: " + e.getMessage());
                }

                // Reached both when Gson throws, as for malformed JSON or a wrong parse class, and
                // when the JSON is the literal null.
                if (resp == null) {
                    if (callback != null) {
                        callback.onError(ERR_RESPONSE_PARSE_ERROR, "");
                    }
                    return;
                }

                if (resp.code == 0) {
                    if (callback != null) {
                        callback.onDone(resp);
                    }
                } else {
                    if (callback != null) {
                        String errMsg = "";
                        if (resp.error != null) {
                            errMsg = resp.error;
                        }
                        callback.onError(resp.code, errMsg);
                    }
                }
            }
        };

        File avatarFile = null;
        if (avatarPath != null) {
            avatarFile = new File(avatarPath);
        }
        RequestBody formBody = null;
        // A path to a missing file falls back to a plain form body, dropping the file without any
        // error.
        if (avatarFile != null && avatarFile.exists()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            if (paramsPairs != null) {
                for (Map.Entry<String, String> pair : paramsPairs.entrySet()) {
                    String name = pair.getKey();
                    String value = pair.getValue();
                    // Entries with a null key or value are skipped rather than sent.
                    if (name != null && value != null) {
                        builder.addFormDataPart(name, value);
                    }
                }
            }
            MediaType typeAvatar = MediaType.parse("application/octet-stream");
            RequestBody avatar = RequestBody.create(typeAvatar, avatarFile);
            // The file goes under the fixed part name "file", carrying its own file name.
            builder.addFormDataPart("file", avatarFile.getName(), avatar);
            formBody = builder.setType(MultipartBody.FORM).build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            if (paramsPairs != null) {
                for (Map.Entry<String, String> pair : paramsPairs.entrySet()) {
                    String name = pair.getKey();
                    String value = pair.getValue();
                    if (name != null && value != null) {
                        builder.add(name, value);
                    }
                }
            }
            formBody = builder.build();
        }
        // The path is appended to the base as is, so one of them must supply the joining slash.
        Request request = new Request.Builder()
                .url(mUrlBase + urlPath)
                .post(formBody)
                .build();

        // A new client is built per request, with 10 seconds to connect and 30 to read or write.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log("onFailure: " + e.getMessage());

                // The failure is shaped like a server reply (code -1), so the handler treats it
                // like any server error. Gson's lenient parsing accepts the unquoted keys, and Gson
                // quotes the message.
                String resultStr = "{code:" + ERR_NETWORK_FAILURE + ",error:"
                        + new Gson().toJson("" + e.getMessage()) + "}";
                // Hands the string from OkHttp's worker thread to the handler's thread, where
                // parsing and the callbacks happen.
                Message msg = handler.obtainMessage(0, resultStr);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is only logged; a non-2xx reply is still parsed as JSON, and a
                // non-JSON error page ends as ERR_RESPONSE_PARSE_ERROR.
                log(response.protocol() + " " +response.code() + " " + response.message());
                Headers headers = response.headers();
                for (int i = 0; i < headers.size(); i++) {
                    log(headers.name(i) + ":" + headers.value(i));
                }
                ResponseBody body = response.body();
                String resultStr = null;
                if (body == null) {
                    // A missing body becomes a synthetic ERR_UNKNOWN_ERROR reply with an empty
                    // message.
                    resultStr = "{code:" + ERR_UNKNOWN_ERROR + ",error:\"\"}";
                } else {
                    // Reads the whole body into memory as one string.
                    resultStr = body.string();
                    log("onResponse: " + resultStr);
                }

                Message msg = handler.obtainMessage(0, resultStr);
                handler.sendMessage(msg);
                if (body != null) {
                    body.close();
                }
                response.close();
            }
        });
    }

    // Gson fills these two package-private fields by name from the reply's "code" and "error"
    // keys.
    public static abstract class Resp {
        int code;
        String error;
    }

    // Default parse class; Gson fills body with generic maps, lists, strings, numbers or booleans,
    // matching whatever JSON the server put under "body".
    private class ApiResp extends Resp {
        @SuppressWarnings("unused")
        public Object body;
    }
}
