/*
 * Runs asynchronous GETs against the WeChat web API and passes each reply body back to a Handler
 * as a message. Failures and non-success replies both come back as an empty string, so callers
 * handle just one message type.
 */
package com.velsadex.slib.opensdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GETs of the WeChat web API for the sign-in flow.
 */
public class SWxNetworkUtil {

    /**
     * One client is shared by every call, with a 10 second connect limit and a 30 second read
     * limit.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * GETs url off the main thread, then sends h a message with what msgWhat and the reply body
     * as the string "result" of its data. A failed request sends an empty result.
     */
    public static void sendWxAPI(final Handler h, String url, final int msgWhat) {
        Request request = new Request.Builder().url(url).get().build();
        // OkHttp runs these callbacks on its own threads; posting to the Handler moves the result
        // to that handler's thread.
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                send(h, msgWhat, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = "";
                // Try-with-resources closes the body even when reading it fails.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status also gives "", so callers cannot tell it apart from a
                    // failed request.
                    if (response.isSuccessful() && body != null) result = body.string();
                } catch (IOException e) {
                    result = "";
                }
                send(h, msgWhat, result);
            }
        });
    }

    private static void send(Handler h, int msgWhat, String result) {
        // Every outcome sends exactly one message with the caller's what value.
        Message msg = h.obtainMessage(msgWhat);
        Bundle data = new Bundle();
        data.putString("result", result);
        msg.setData(data);
        h.sendMessage(msg);
    }
}
