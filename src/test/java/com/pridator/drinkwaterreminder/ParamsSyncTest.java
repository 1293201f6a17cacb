/*
 * Runs the settings sync in Params against the server held by the SLoginJobsTest.StandIn rule,
 * logging in through the SLoginJobsTest helpers. Uploads and account work run off the test thread,
 * so each check polls with waitFor before reading the server or the stored account. The timestamp
 * carried by Params decides whether a server copy replaces the local Configs.
 */
package com.pridator.drinkwaterreminder;

import static com.velsadex.slib.login.SLoginJobsTest.EMAIL;
import static com.velsadex.slib.login.SLoginJobsTest.loggedIn;
import static com.velsadex.slib.login.SLoginJobsTest.storedAcc;
import static com.velsadex.slib.login.SLoginJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.velsadex.slib.activity.SActivityBase;
import android.widget.TextView;

import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.login.SLoginJobsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


/** Settings sync with the account server stand-in: Params.upload and Params.accParamsUpdated. */
@RunWith(RobolectricTestRunner.class)
public class ParamsSyncTest {

    @Rule
    public final SLoginJobsTest.StandIn mStandIn = new SLoginJobsTest.StandIn();

    @Test
    public void uploadThenApplyOnlyNewerSettings() throws Exception {
        SActivityBase host = loggedIn(mStandIn.server, "secret1");
        Configs.setDailyGoal(1800);
        // A new account has no settings on the server: the local ones go up.
        Params.accParamsUpdated(host, storedAcc().params);
        // waitFor polls until the server's JSON holds the 1800 goal, since the upload finishes
        // asynchronously.
        waitFor(() -> mStandIn.server.params(EMAIL).contains("\"dailyGoal\":1800"));
        // The timestamp stored at upload must equal the one in the server's copy, so the copy
        // below can be recognized as this same upload.
        int uploaded = Configs.getParamsLastSyncTimestamp();
        assertEquals(uploaded, new Params(mStandIn.server.params(EMAIL)).timestamp);

        // The server's copy of this very upload (same timestamp) is not applied again; a newer
        // one from another device is.
        Params other = new Params(mStandIn.server.params(EMAIL));
        other.dailyGoal = 2500;
        // With the same timestamp as the upload, the 2500 goal is ignored. With one more, it is
        // applied and becomes the new last-sync timestamp; for example, 1000 uploaded, then 1001.
        Params.accParamsUpdated(host, new com.google.gson.Gson().toJson(other));
        assertEquals(1800, Configs.getDailyGoal());
        other.timestamp = uploaded + 1;
        Params.accParamsUpdated(host, new com.google.gson.Gson().toJson(other));
        assertEquals(2500, Configs.getDailyGoal());
        assertEquals(uploaded + 1, Configs.getParamsLastSyncTimestamp());
    }

    @Test
    public void uploadWithBadTokenClearsTheAccount() throws Exception {
        SActivityBase host = loggedIn(mStandIn.server, "secret1");
        SUserAcc acc = storedAcc();
        // The server rejects this token. The failed upload must clear the stored account back to
        // id 0 and leave no params on the server.
        acc.token = "stale";
        acc.save();
        Params.upload(host);
        waitFor(() -> storedAcc().id == 0);
        assertEquals("", mStandIn.server.params(EMAIL));
    }

    @Test
    public void logInFromSettingsAppliesTheAccountSettings() throws Exception {
        SActivityBase host = loggedIn(mStandIn.server, "secret1");
        Configs.setDailyGoal(1800);
        Params.upload(host);
        waitFor(() -> mStandIn.server.params(EMAIL).contains("\"dailyGoal\":1800"));
        // Logged out here, the goal changed locally; logging in again takes the account's.
        new SUserAcc().save();
        Configs.setDailyGoal(2000);

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.slib_login_lay_body).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Settings is paused and stopped, as when the login screen covers it; the login result is
        // delivered by hand with receiveResult before it restarts.
        controller.pause().stop();
        SLoginActivity login = Robolectric.buildActivity(SLoginActivity.class, started.intent).setup().get();
        ((TextView) login.findViewById(R.id.slib_login_ste_email)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.slib_login_ste_password)).setText("secret1");
        login.findViewById(R.id.slib_login_stb_login).performClick();
        // Polls until the login screen finishes, which happens only after the server answers.
        waitFor(login::isFinishing);
        shadowOf(settings).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        controller.restart().start().resume();
        // After the result and the resume, the account's goal replaces the local 2000 and the name
        // field shows the account's name.
        assertEquals(1800, Configs.getDailyGoal());
        assertEquals("ann", ((TextView) settings.findViewById(R.id.slib_login_tv_name)).getText().toString());
    }
}
