/*
 * Runs the account screens and SLoginApi against an AccountServer started on a free loopback port.
 * For each test, the slib.server system property points at that server's base URL. Replies arrive
 * on OkHttp threads and are handed to the main looper, so waitFor alternates short sleeps with
 * idling the looper until a condition holds. Helpers register and log in the one test address,
 * read the stored SUserAcc, and follow a started activity with its request code. The tests then
 * type into fields and click buttons as a user would, and check both the screens and the server's
 * records.
 */
package com.velsadex.slib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import accserver.AccountServer;

/** The account jobs against the account server stand-in, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class SLoginJobsTest {
    /**
     * The single address every test registers and logs in with.
     */
    public static final String EMAIL = "ann@example.org";

    /** The stand-in on a free loopback port, with every server URL pointed at it, for one test. */
    public static class StandIn extends ExternalResource {
        public AccountServer server;

        @Override
        protected void before() throws Exception {
            // Port 0 lets the system choose a free port, so the server never collides with
            // anything already listening.
            server = AccountServer.start(0);
            // Set before each test body, so the library's server URLs resolve to this server.
            System.setProperty("slib.server", server.baseUrl());
        }

        @Override
        protected void after() {
            // ExternalResource runs after even when a test fails, so the property is always
            // cleared and the server always stopped.
            System.clearProperty("slib.server");
            server.stop();
        }
    }

    @Rule
    public final StandIn mStandIn = new StandIn();

    /** Runs the main looper until done holds: the replies come from OkHttp's threads. */
    public static void waitFor(BooleanSupplier done) {
        // A 20 s deadline makes a missing reply fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The sleep gives OkHttp's threads time to deliver; the idle that follows runs
                // what they handed to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void idleFor(long ms) {
        // Advances the looper's clock so delayed tasks due within ms run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static SUserAcc storedAcc() {
        SUserAcc acc = new SUserAcc();
        acc.load();
        return acc;
    }

    /** Registers EMAIL and logs in through SLoginApi, as the screens do; returns the host used. */
    public static SLoginActivity loggedIn(AccountServer server, String pwd) throws Exception {
        SLoginActivity host = Robolectric.setupActivity(SLoginActivity.class);
        // -100 means "no answer yet". onDone sets 0 and onError sets the server's code, so the
        // wait ends on either outcome.
        int[] err = {-100};
        SLoginApi.EventHandler h = new SLoginApi.EventHandler() {
            public void onDone(String result) { err[0] = 0; }
            public void onError(int e, String message) { err[0] = e; }
        };
        // A code must be requested before register; server.code(EMAIL) then reads the code the
        // server issued.
        SLoginApi.getVcode(host, EMAIL, false, h);
        waitFor(() -> err[0] != -100);
        // Reset so the next wait needs a new answer instead of seeing the last one.
        err[0] = -100;
        // The password is sent as its MD5 digest, the same form logIn sends, so the two match on
        // the server.
        SLoginApi.register(host, EMAIL, SEncryption.md5(pwd), server.code(EMAIL), h);
        waitFor(() -> err[0] != -100);
        // Errors from getVcode or register are not checked separately; any failure there shows up
        // as a non-zero login result.
        assertEquals(0, logIn(host, pwd));
        return host;
    }

    /** Logs in through SLoginApi; returns 0 or the error code. */
    static int logIn(SActivityBase host, String pwd) throws Exception {
        int[] err = {-100};
        SLoginApi.login(host, EMAIL, SEncryption.md5(pwd), new SLoginApi.EventHandler() {
            public void onDone(String result) { err[0] = 0; }
            public void onError(int e, String message) { err[0] = e; }
        });
        waitFor(() -> err[0] != -100);
        return err[0];
    }

    static <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
        // Takes the next startActivityForResult call and fails unless it targets type with
        // requestCode. The activity is then built from that same intent, so it sees the extras the
        // caller set.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    @Test
    public void registerThenLogIn() {
        SLoginActivity login = Robolectric.setupActivity(SLoginActivity.class);
        click(login, R.id.slib_login_stb_register);
        SRegisterActivity reg = next(login, SRegisterActivity.class, 10004);
        type(reg, R.id.slib_reg_ste_email, EMAIL);
        click(reg, R.id.slib_reg_stb_reg);
        // Both must hold: the server has issued a code, and the button shows the "code sent" text.
        waitFor(() -> mStandIn.server.code(EMAIL) != null && text(reg, R.id.slib_reg_stb_reg).equals(reg.getString(R.string.slib_login_get_vcode_done)));
        // Runs 2 s of delayed work queued after the code was sent, before the button is clicked
        // again.
        idleFor(2000);
        type(reg, R.id.slib_reg_ste_vcode, mStandIn.server.code(EMAIL));
        type(reg, R.id.slib_reg_ste_password, "secret1");
        type(reg, R.id.slib_reg_ste_repeat, "secret1");
        click(reg, R.id.slib_reg_stb_reg);
        // Result code 1 is what the login screen receives from a successful registration.
        waitFor(() -> shadowOf(reg).getResultCode() == 1);
        // The server record holds a username equal to the address's local part.
        assertTrue(mStandIn.server.account(EMAIL).contains("\"uname\":\"ann\""));

        // Back on the log-in screen the email is filled in.
        shadowOf(login).receiveResult(new Intent(login, SRegisterActivity.class), 1, shadowOf(reg).getResultIntent());
        assertEquals(EMAIL, text(login, R.id.slib_login_ste_email));
        type(login, R.id.slib_login_ste_password, "secret1");
        click(login, R.id.slib_login_stb_login);
        // The login screen finishes itself on success, so waiting on isFinishing avoids guessing
        // how long the reply takes.
        waitFor(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals(EMAIL, storedAcc().email);
        // Each storedAcc call loads afresh, so all three checks read what the login saved.
        assertTrue(storedAcc().id > 0 && !storedAcc().token.isEmpty());
    }

    @Test
    public void wrongPasswordOrCodeShowsItsError() throws Exception {
        // Registering first makes the failure a wrong password, not an unknown account; the empty
        // save then clears the local login.
        loggedIn(mStandIn.server, "secret1");
        new SUserAcc().save();
        SLoginActivity login = Robolectric.setupActivity(SLoginActivity.class);
        type(login, R.id.slib_login_ste_email, EMAIL);
        type(login, R.id.slib_login_ste_password, "secret2");
        click(login, R.id.slib_login_stb_login);
        waitFor(() -> login.findViewById(R.id.slib_login_stv_err).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.slib_login_fail_msg), text(login, R.id.slib_login_stv_err));
        assertFalse(login.isFinishing());
        // A failed login stores nothing.
        assertEquals(0, storedAcc().id);

        // A code for a new account asked with a taken address: "account exists"
        SRegisterActivity reg = Robolectric.setupActivity(SRegisterActivity.class);
        type(reg, R.id.slib_reg_ste_email, EMAIL);
        click(reg, R.id.slib_reg_stb_reg);
        waitFor(() -> reg.findViewById(R.id.slib_reg_stv_err).getVisibility() == View.VISIBLE);
        // The server's error for an address that is already taken appears in the screen's error
        // view.
        assertEquals(reg.getString(R.string.slib_err_200004), text(reg, R.id.slib_reg_stv_err));
    }

    @Test
    public void thirdPartyButtons() {
        SLoginActivity login = Robolectric.setupActivity(SLoginActivity.class);
        // No WeChat ids, no QQ: their block is hidden; Google stays and answers cancelled.
        assertEquals(View.GONE, login.findViewById(R.id.slib_login_lay_sign_in).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.slib_login_sib_qq).getVisibility());
        click(login, R.id.slib_login_sib_google);
        assertEquals(View.VISIBLE, login.findViewById(R.id.slib_login_tv_gg_info).getVisibility());
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // The sign-in request code this screen expects; answering it with RESULT_CANCELED must
        // hide the info text and show the failure message.
        assertEquals(9997, started.requestCode);
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, login.findViewById(R.id.slib_login_tv_gg_info).getVisibility());
        assertEquals(login.getString(R.string.slib_google_sign_in_fail), text(login, R.id.slib_login_stv_err));
        // A cancelled sign-in stores no account.
        assertEquals(0, storedAcc().id);
    }

    @Test
    public void editNameAndAvatar() throws Exception {
        loggedIn(mStandIn.server, "secret1");
        SAccInfoActivity info = Robolectric.setupActivity(SAccInfoActivity.class);
        // Waits until the info screen has loaded the account, so the edits start from a loaded
        // screen.
        waitFor(() -> text(info, R.id.slib_acci_tv_email).equals(EMAIL));
        click(info, R.id.slib_acci_lay_name);
        ShadowActivity.IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(STextInputActivity.class.getName(), started.intent.getComponent().getClassName());
        // Stands in for the text input screen's reply; only the EXTRA_TEXT_INPUT_RESULT key
        // matters to the receiver.
        Intent result = new Intent().putExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT, "Ann B");
        shadowOf(info).receiveResult(started.intent, 1, result);
        assertEquals("Ann B", text(info, R.id.slib_acci_tv_name));
        // The label changes at once, while the new name reaches the server in the background.
        waitFor(() -> mStandIn.server.account(EMAIL).contains("\"uname\":\"Ann B\""));
        assertEquals("Ann B", storedAcc().uname);

        // The avatar: the gallery's clip goes up as users/avatar and the returned URL is kept.
        click(info, R.id.slib_acci_lay_avatar);
        started = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(10030, started.requestCode);
        File clip = new File(info.getFilesDir(), "a_avatar.png");
        // Three bytes are enough; the test checks only that the server and the stored account
        // agree on the returned avatar URL.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        shadowOf(info).receiveResult(started.intent, 1, new Intent().putExtra(SGalleryActivity.EXTRA_RESULT_CLIP, clip.getPath()));
        waitFor(() -> !storedAcc().avatar.isEmpty());
        assertTrue(mStandIn.server.account(EMAIL).contains("\"avatar\":\"" + storedAcc().avatar + "\""));
        // The clip file is deleted once the upload is done.
        assertFalse(clip.exists());
    }

    @Test
    public void changePassword() throws Exception {
        // The login host is kept so logIn can reuse it at the end.
        SLoginActivity host = loggedIn(mStandIn.server, "secret1");
        SSecurityCenterActivity secc = Robolectric.setupActivity(SSecurityCenterActivity.class);
        click(secc, R.id.slib_secc_lay_modify_passwd);
        SModifyPhoneActivity mod = next(secc, SModifyPhoneActivity.class, 10091);
        // The email is filled in from the stored account.
        assertEquals(EMAIL, text(mod, R.id.slib_mpho_tv_email));
        click(mod, R.id.slib_mpho_stb_modify_pass);
        waitFor(() -> text(mod, R.id.slib_mpho_stb_modify_pass).equals(mod.getString(R.string.slib_login_get_vcode_done)));
        idleFor(2000);
        type(mod, R.id.slib_mpho_ste_vcode, mStandIn.server.code(EMAIL));
        type(mod, R.id.slib_mpho_ste_password, "secret2");
        type(mod, R.id.slib_mpho_ste_repeat, "secret2");
        click(mod, R.id.slib_mpho_stb_modify_pass);
        waitFor(() -> text(mod, R.id.slib_mpho_stb_modify_pass).equals(mod.getString(R.string.slib_login_modifying_done)));
        // After the change, the old password gets the server's error code and the new one logs in.
        assertEquals(200005, logIn(host, "secret1"));
        assertEquals(0, logIn(host, "secret2"));
    }

    @Test
    public void closeAccount() throws Exception {
        loggedIn(mStandIn.server, "secret1");
        SSecurityCenterActivity secc = Robolectric.setupActivity(SSecurityCenterActivity.class);
        click(secc, R.id.slib_secc_lay_cancellation);
        SCancellationActivity canc = next(secc, SCancellationActivity.class, 10094);
        click(canc, R.id.slib_canc_stb_cancellation);
        // The first button hides page 1 and moves on to the next step.
        assertEquals(View.GONE, canc.findViewById(R.id.slib_canc_lay_page1).getVisibility());
        click(canc, R.id.slib_canc_stb_page2_btn);
        // The screen's own account refresh may answer after the code and reset the button's label,
        // so this waits for the code field, 2 s after the code was sent.
        waitFor(() -> {
            idleFor(500);
            return canc.findViewById(R.id.slib_canc_lay_vocde).getVisibility() == View.VISIBLE;
        });
        type(canc, R.id.slib_canc_ste_vcode, mStandIn.server.code(EMAIL));
        click(canc, R.id.slib_canc_stb_page2_btn);
        // The second click opens a prompt, and this answer sends the closing request.
        click(canc, R.id.slib_pmt_stb_answer1);
        // Result code 9 is what this screen sets after the account is closed; the server then has
        // no record and the local account is cleared.
        waitFor(() -> shadowOf(canc).getResultCode() == 9);
        assertNull(mStandIn.server.account(EMAIL));
        assertEquals(0, storedAcc().id);
        shadowOf(secc).receiveResult(new Intent(secc, SCancellationActivity.class), 9, null);
        // The security center finishes itself when it receives result 9.
        assertTrue(secc.isFinishing());
    }

    @Test
    public void termsPagesComeFromTheStandIn() throws Exception {
        STermsOfUseActivity terms = Robolectric.setupActivity(STermsOfUseActivity.class);
        click(terms, R.id.slib_tua_lay_privacy_policy);
        // The terms screen starts a browser activity with the page URL in EXTRA_BROWSER_URL
        // instead of loading the page itself.
        String url = shadowOf(terms).getNextStartedActivity().getStringExtra("EXTRA_BROWSER_URL");
        // The URL is built on the server's base URL; its query names the page, group 1 and the
        // package.
        assertTrue(url, url.startsWith(mStandIn.server.baseUrl() + "groups/web?page=privacy&gid=1&pkg="));
        // Fetched over plain HTTP to show the server really serves the page text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Privacy policy"));
        }
    }

    /** A main screen as MainActivity sets it up, keeping what the account query hands it. */
    public static class MainScreen extends SActivityBase {
        String params;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so they are in place while the base class sets the screen
            // up; 120 matches the clock step used later.
            isMainActivity = true;
            autoQueryStatInterval = 120;
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onAccParamsUpdated(String paramsJson) {
            // Keeps what the account query delivers, so the test can wait on it.
            params = paramsJson;
        }
    }

    @Test
    public void mainScreenQueriesTheAccountAndBadTokenClearsIt() throws Exception {
        loggedIn(mStandIn.server, "secret1");
        Map<String, String> pairs = new HashMap<>();
        pairs.put("id", storedAcc().id + "");
        pairs.put("token", storedAcc().token);
        pairs.put("gid", "1");
        pairs.put("params", "{\"timestamp\":5}");
        // Sets the params directly through the HTTP API with no handler; the test then waits on
        // the server's state instead.
        new SHttpApi(SActivityBase.ACC_API_URL_BASE).post("groups/setparams", pairs, null);
        waitFor(() -> mStandIn.server.params(EMAIL).equals("{\"timestamp\":5}"));

        MainScreen main = Robolectric.setupActivity(MainScreen.class);
        waitFor(() -> main.params != null);
        assertEquals("{\"timestamp\":5}", main.params);
        // The query also writes the params into the stored account.
        assertEquals("{\"timestamp\":5}", storedAcc().params);

        // The token is no longer good (say, the account logged out elsewhere): the next query,
        // 120 s on, clears the stored account.
        SUserAcc acc = storedAcc();
        acc.token = "stale";
        acc.save();
        // Advancing 120 s, the autoQueryStatInterval, triggers a new query that carries the stale
        // token.
        idleFor(120000);
        waitFor(() -> storedAcc().id == 0);
    }
}
