/*
 * Runs SHttpApi against a real HTTP server on a free loopback port, created before each test and
 * stopped after it. Each context replies with a fixed body and records the request's body and
 * Content-Type in volatile fields, because server threads write them and the test thread reads
 * them. The post helper sends the same two form fields, then sleeps and idles the main looper
 * until a callback has run, and asserts that it ran on the main looper's thread. Tests cover
 * parsing into a Resp subclass, url-encoded and multipart forms, a server error code, an
 * unparsable body, a refused connection and a malformed status line.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velsadex.slib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SHttpApiTest {
    private HttpServer mServer;
    private String mBase;
    private volatile String mLastRequest;
    private volatile String mLastType;

    // Parse target for the success reply.
    static class Reply extends SHttpApi.Resp {
        /**
         * Filled from the reply's body object when Reply is the parse class; the success reply
         * puts ann in body.name.
         */
        Body body;
        static class Body {
            String name;
        }
    }

    // What a callback got, and on which thread.
    private static class Result {
        SHttpApi.Resp resp;
        /**
         * Boxed so that null shows onError never ran.
         */
        Integer err;
        String msg;
        Thread thread;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port, and a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        reply("/ok", "{\"code\":0,\"body\":{\"name\":\"ann\"}}");
        reply("/denied", "{\"code\":100007,\"error\":\"denied\"}");
        reply("/garbage", "<html>oops");
        mServer.start();
        // Built from the port actually bound, and ending in a slash so paths are passed without
        // one.
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void reply(String path, String body) {
        mServer.createContext(path, ex -> {
            mLastType = ex.getRequestHeaders().getFirst("Content-Type");
            // The \A delimiter makes next() return the whole request body as one token.
            mLastRequest = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            byte[] b = body.getBytes("UTF-8");
            // Every context answers 200 with the exact length, even the error replies, so any
            // error must come from the body.
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
    }

    // Posts, waits for OkHttp's thread to hand the reply over, then runs the main looper.
    private Result post(String base, String path, String file, final Class<?> parseClass) throws Exception {
        final Result r = new Result();
        Map<String, String> params = new HashMap<>();
        params.put("id", "7");
        // The space and the ampersand check that form values are percent-encoded.
        params.put("name", "a b&c");
        SHttpApi.Callback cb = new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp data) {
                r.resp = data;
                r.thread = Thread.currentThread();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                r.err = errCode;
                r.msg = errMsg;
                r.thread = Thread.currentThread();
            }

            @Override
            public Class<?> getParseClass() {
                return parseClass;
            }
        };
        if (file == null) new SHttpApi(base).post(path, params, cb);
        else new SHttpApi(base).post(path, params, file, cb);
        // A ten-second limit makes a lost callback fail the assert below instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (r.thread == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Callbacks posted to the paused main looper run only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null thread left after the timeout also fails this assert.
        assertSame(Looper.getMainLooper().getThread(), r.thread);
        return r;
    }

    @Test
    public void successParsesTheReplyOnTheMainLooper() throws Exception {
        Result r = post(mBase, "ok", null, Reply.class);
        assertEquals("ann", ((Reply) r.resp).body.name);
        // a b&c arrives as a%20b%26c, with the space sent as %20 rather than +.
        assertTrue(mLastRequest, mLastRequest.contains("id=7") && mLastRequest.contains("name=a%20b%26c"));

        // With a file the form goes as multipart, the file under "file".
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        try (FileWriter w = new FileWriter(f)) {
            w.write("PNGDATA");
        }
        // A null parse class still yields a non-null Resp.
        r = post(mBase, "ok", f.getPath(), null);
        assertNotNull(r.resp);
        assertTrue(mLastType, mLastType.startsWith("multipart/form-data"));
        assertTrue(mLastRequest.contains("name=\"file\"; filename=\"avatar.png\"") && mLastRequest.contains("PNGDATA"));
    }

    @Test
    public void errorsReachOnError() throws Exception {
        Result r = post(mBase, "denied", null, Reply.class);
        // Code 100007 in the body becomes the error code, and its error string becomes the
        // message.
        assertEquals(SHttpApi.ERR_ACCESS_DENIED, (int) r.err);
        assertEquals("denied", r.msg);
        assertEquals(R.string.slib_err_100007, SHttpApi.getErrorMsgRes(r.err));

        r = post(mBase, "garbage", null, Reply.class);
        assertEquals(SHttpApi.ERR_RESPONSE_PARSE_ERROR, (int) r.err);
        // Unparsable HTML gives an empty message rather than the body text.
        assertEquals("", r.msg);

        int port = mServer.getAddress().getPort();
        // Stopping the server frees the port, so the next post is refused and fails as a network
        // error.
        mServer.stop(0);
        r = post("http://127.0.0.1:" + port + "/", "ok", null, Reply.class);
        assertEquals(SHttpApi.ERR_NETWORK_FAILURE, (int) r.err);

        // A failure whose message holds a quote is still a network failure with that message.
        try (ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = bad.accept()) {
                    // A quoted status code makes the client fail while reading the reply, and the
                    // exception message keeps the quotes.
                    s.getOutputStream().write("HTTP/1.1 \"200\" OK\r\n\r\n".getBytes("UTF-8"));
                    s.shutdownOutput();
                    // Draining the request until the client closes keeps the socket open until the
                    // client has failed on the reply.
                    while (s.getInputStream().read() >= 0) { }
                } catch (IOException ignored) {
                }
            }).start();
            r = post("http://127.0.0.1:" + bad.getLocalPort() + "/", "ok", null, Reply.class);
        }
        assertEquals(SHttpApi.ERR_NETWORK_FAILURE, (int) r.err);
        assertTrue(r.msg, r.msg.contains("\"200\""));
    }
}
