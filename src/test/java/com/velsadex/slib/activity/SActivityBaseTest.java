/*
 * Tests SActivityBase through Screen, a minimal subclass whose static fields pick the ad screen,
 * the main-screen flag, an extra permission and the notification check before each build. It also
 * covers the library's PIN, ad, permission, notification and rating screens that the base opens.
 * ActivityController drives the lifecycle: pause, stop, restart and resume stand for the app
 * leaving and returning to the foreground. State carried between builds lives in SConfigsBase,
 * loaded in setUp. Started screens are seen as recorded intents and answered with receiveResult or
 * by building them directly.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SActivityBaseTest {

    /** A screen with a PIN cover; the static fields configure the next one built. */
    public static class Screen extends SActivityBase {
        /**
         * Static so each build reads them in onCreate; setUp resets them because they outlive a
         * test.
         */
        static Class<?> sAdClass;
        static boolean sMain;
        static String sPermission;
        static boolean sNotify;
        View cover;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            adActivityClass = sAdClass;
            isMainActivity = sMain;
            needNotificationPermission = sNotify;
            // A fresh id is generated and given to the cover view below, so the base class's PIN
            // cover id matches a view in this layout; the cover starts hidden.
            passwordProtectLayResId = View.generateViewId();
            super.onCreate(savedInstanceState);
            // Added after super.onCreate; the base asks for permissionList later, in onResume, as
            // a test below shows.
            if (sPermission != null) permissionList.add(sPermission);
            FrameLayout root = new FrameLayout(this);
            cover = new View(this);
            cover.setId(passwordProtectLayResId);
            cover.setVisibility(View.GONE);
            root.addView(cover);
            setContentView(root);
        }
    }

    @Before
    public void setUp() {
        Screen.sAdClass = null;
        Screen.sMain = false;
        Screen.sPermission = null;
        Screen.sNotify = false;
        SConfigsBase.load(RuntimeEnvironment.getApplication());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Types the digits and taps the check button; returns whether the PIN screen closed with 1. */
    private static boolean typePin(Intent intent, int... digits) {
        // The PIN screen is built from the intent the guarded screen asked for, so it sees the
        // same extras.
        ActivityController<SPasswordActivity> c = Robolectric.buildActivity(SPasswordActivity.class, intent).setup();
        SPasswordActivity pa = c.get();
        View root = pa.getWindow().getDecorView();
        // Maps each digit to its key button by index, so digits 1, 2, 3, 4 press keys 1 to 4.
        int[] keys = {R.id.slib_pwa_stb_0, R.id.slib_pwa_stb_1, R.id.slib_pwa_stb_2, R.id.slib_pwa_stb_3,
                R.id.slib_pwa_stb_4, R.id.slib_pwa_stb_5, R.id.slib_pwa_stb_6, R.id.slib_pwa_stb_7,
                R.id.slib_pwa_stb_8, R.id.slib_pwa_stb_9};
        for (int d : digits) click(root, keys[d]);
        click(root, R.id.slib_pwa_sib_check);
        // Success means the screen finished with result 1; a wrong PIN leaves it open or gives
        // another code.
        boolean opened = pa.isFinishing() && shadowOf(pa).getResultCode() == 1;
        // Torn down so each attempt starts a new PIN screen.
        c.pause().stop().destroy();
        return opened;
    }

    @Test
    public void pinGuardsReturningScreen_onlyRightPinOpensIt() {
        ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = c.get();
        ShadowActivity sa = shadowOf(screen);
        assertNull("no PIN, no check", sa.getNextStartedActivity());

        SConfigsBase.setPassword("1234");
        c.pause().stop();                    // the app goes to the background
        c.restart().resume();        // and comes back
        assertEquals(View.VISIBLE, screen.cover.getVisibility());
        // Coming back with a PIN set shows the cover and asks for the PIN with request code 10010.
        ShadowActivity.IntentForResult check = sa.getNextStartedActivityForResult();
        assertEquals(10010, check.requestCode);
        assertEquals(SPasswordActivity.class.getName(), check.intent.getComponent().getClassName());

        assertFalse(typePin(check.intent, 4, 3, 2, 1));
        assertTrue(typePin(check.intent, 1, 2, 3, 4));
        // Result 1 removes the cover and keeps the screen open.
        sa.receiveResult(check.intent, 1, null);
        assertEquals(View.GONE, screen.cover.getVisibility());
        assertFalse(screen.isFinishing());

        // Backing out of the PIN screen closes the guarded screen.
        c.pause().stop();
        c.restart().resume();
        check = sa.getNextStartedActivityForResult();
        assertEquals(10010, check.requestCode);
        // A result other than 1, here 30000, finishes the guarded screen.
        sa.receiveResult(check.intent, 30000, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adScreen_notOnFirstRun_thenAtMostEveryInterval() {
        Screen.sAdClass = SAdActivity.class;
        ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
        ShadowActivity sa = shadowOf(c.get());
        // No ad on the first run.
        assertNull(sa.getNextStartedActivity());

        // A last show exactly one interval ago brings the ad up on return.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime() - SActivityBase.AD_INTERVAL);
        c.pause().stop();
        c.restart().resume();
        Intent ad = sa.getNextStartedActivity();
        assertEquals(SAdActivity.class.getName(), ad.getComponent().getClassName());

        // 60 s short of the interval shows nothing, so the interval is a lower bound.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime() - SActivityBase.AD_INTERVAL + 60);
        c.pause().stop();
        c.restart().resume();
        assertNull(sa.getNextStartedActivity());
    }

    @Test
    public void adScreen_closesWithNoAd_andNFlagSkipsAfterASecond() {
        int today = SDateTime.getDepoch(SDateTime.getEpochTime());
        // Marks today's permission request as already made, so the ad screen skips asking and goes
        // straight to its ad check.
        SConfigsBase.setLastAskAdPermissionsDepoch(today);
        SAdActivity noAd = Robolectric.buildActivity(SAdActivity.class).setup().get();
        assertTrue(noAd.isFinishing());
        // With nothing to show, it closes at once and never stamps the show time.
        assertEquals(0, SConfigsBase.getLastShowAdTime());

        SConfigsBase.setServerFlags("AN");
        SAdActivity skipped = Robolectric.buildActivity(SAdActivity.class).setup().get();
        assertFalse(skipped.isFinishing());
        // With the server flags set as shown, it stays up until a second of looper time passes,
        // then closes and records the show time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertTrue(skipped.isFinishing());
        assertTrue(SConfigsBase.getLastShowAdTime() > 0);
    }

    @Test
    public void adScreen_waitsForItsPermissions_thenCloses() {
        // Without today's mark, the ad screen first asks for three permissions and waits for the
        // answer.
        SAdActivity a = Robolectric.buildActivity(SAdActivity.class).setup().get();
        assertFalse(a.isFinishing());
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        a.onRequestPermissionsResult(9999, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissions_onlyARefusedForcedRequestEndsTheScreen() {
        Screen.sPermission = Manifest.permission.CAMERA;
        Screen s = Robolectric.buildActivity(Screen.class).setup().get();
        // permissionList is asked for in onResume, without forcing an exit.
        assertEquals(9999, shadowOf(s).getLastRequestedPermission().requestCode);
        String[] perm = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // A refused request that isn't forced shows a prompt, and its second answer leaves the
        // screen open.
        s.onRequestPermissionsResult(9999, perm, denied);
        click(s.getWindow().getDecorView(), R.id.slib_pmt_stb_answer2);
        assertFalse(s.isFinishing());

        Screen.sPermission = null;
        Screen forced = Robolectric.buildActivity(Screen.class).setup().get();
        // A forced check uses request code 9998, and refusing it ends the screen through the same
        // answer.
        com.velsadex.slib.android.SPermissions.check(forced, java.util.Collections.singletonList(perm[0]), true);
        assertEquals(9998, shadowOf(forced).getLastRequestedPermission().requestCode);
        forced.onRequestPermissionsResult(9998, perm, denied);
        click(forced.getWindow().getDecorView(), R.id.slib_pmt_stb_answer2);
        assertTrue(forced.isFinishing());
    }

    @Test
    public void notificationPrompt_whenNotificationsAreOff_untilDeclined() {
        Screen.sNotify = true;
        Screen on = Robolectric.buildActivity(Screen.class).setup().get();
        // With notifications enabled, no prompt is added to the window.
        assertNull(on.getWindow().getDecorView().findViewById(R.id.slib_lay_prompt_window));

        shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Screen off = Robolectric.buildActivity(Screen.class).setup().get();
        View decor = off.getWindow().getDecorView();
        assertNotNull(decor.findViewById(R.id.slib_lay_prompt_window));
        click(decor, R.id.slib_pmt_stb_answer2);     // don't ask again
        assertNull(decor.findViewById(R.id.slib_lay_prompt_window));
        // The refusal is stored, so a new screen doesn't ask again.
        Screen later = Robolectric.buildActivity(Screen.class).setup().get();
        assertNull(later.getWindow().getDecorView().findViewById(R.id.slib_lay_prompt_window));
    }

    private static DialogFragment launchMain() {
        Screen s = Robolectric.buildActivity(Screen.class).setup().get();
        // Idles so the rating dialog fragment, if any, has been added before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("SAskScoringDlg");
    }

    @Test
    public void ratingPrompt_everyTenthLaunch_untilRated() {
        Screen.sMain = true;
        // Launches one to nine show nothing; the tenth shows the rating dialog.
        for (int i = 1; i < 10; i++) assertNull(launchMain());
        DialogFragment dlg = launchMain();
        assertNotNull(dlg);
        // Ask later leaves it unrated and the count starts over, so the next dialog again comes on
        // the tenth launch.
        click(dlg.getDialog().getWindow().getDecorView(), R.id.slib_dlg_as_stb_ask_later);
        assertFalse(SConfigsBase.isAlreadyScored());

        for (int i = 1; i < 10; i++) assertNull(launchMain());
        dlg = launchMain();
        Screen host = (Screen) dlg.getActivity();
        // Going to score marks it rated and opens a market link.
        click(dlg.getDialog().getWindow().getDecorView(), R.id.slib_dlg_as_stb_go_score);
        assertTrue(SConfigsBase.isAlreadyScored());
        assertTrue(shadowOf(host).getNextStartedActivity().getData().toString().startsWith("market://details?id="));

        // Once rated, ten more launches never show the dialog.
        for (int i = 0; i < 10; i++) assertNull(launchMain());
    }
}
