/*
 * Exercises the settings screen row by row against the stored Configs values. Each test checks
 * that a change is written back, shown on its row and passed on to the ongoing notification, the
 * widget, the foreground service or the sound player. Configs is loaded before each test and the
 * default locale is restored after it, since tests change both. Number-picker rows go through
 * pickNext. Rows that open other screens are checked through the intents Robolectric records, and
 * those screens' results are fed back with receiveResult.
 */
package com.pridator.drinkwaterreminder;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SNumberPicker;
import com.velsadex.slib.widget.STextEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, row by row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application mApp;
    /**
     * Default locale saved before each test, because the FAQ test overrides it.
     */
    private Locale mLocale;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mLocale = Locale.getDefault();
        // Loads the stored settings so the Configs setters and getters below act on them.
        Configs.load(mApp);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SettingsActivity start() {
        // Builds the screen through its whole start-up, then runs 100 ms of looper time so
        // anything it posts has run.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(100);
        return s;
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** Opens the row's number picker and moves it one step down the list, as the D-pad does. */
    private static SNumberPicker pickNext(SettingsActivity s, int rowId) {
        s.findViewById(rowId).performClick();
        idle(100);
        // The picker lives in a dialog fragment tagged SNumberPickerDlg; the 100 ms wait above
        // lets the fragment be added first.
        Dialog dlg = ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg")).getDialog();
        SNumberPicker picker = dlg.findViewById(com.velsadex.slib.R.id.slib_dlg_np_snp_picker1);
        // A full key press, down then up, moves the selection by one entry.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // The 500 ms of looper time and the explicit computeScroll let the scroll settle, so the
        // new value is committed before the caller reads it.
        idle(500);
        picker.computeScroll();
        return picker;
    }

    @Test
    public void theGoalFromItsPickerShowsOnTheRowTheOngoingNotificationAndTheWidget() {
        // The window setting is on so the ongoing notification is posted and can be read back
        // below.
        Configs.setNotificationWindowOn(true);
        Configs.setDailyGoal(2000);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        // Registers a widget instance so the goal change has a view to update.
        int widget = widgets.createWidget(StandardWidgetProvider.class, R.layout.widget_standard);
        SettingsActivity s = start();
        assertEquals("2000ml", text(s, R.id.tv_set_goal));

        // 50 ml steps: 40 is 2000 ml, one step on is 2050 ml
        SNumberPicker picker = pickNext(s, R.id.lay_set_goal);
        assertEquals(41, picker.getValue());
        assertEquals(2050, Configs.getDailyGoal());
        assertEquals("2050ml", text(s, R.id.tv_set_goal));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text pairs today's intake with the goal and its percentage; with no
        // records it reads 0ml and 0%.
        assertEquals("0ml / 2050ml (0%)", shadowOf(nm).getNotification(SNotification.SERVICE_NOTIFICATION_ID)
                .extras.getString("android.text"));
        // The widget update is posted, so the looper runs before the goal label is read.
        idle(100);
        assertEquals("Goal 2050ml", ((TextView) widgets.getViewFor(widget).findViewById(R.id.wdg_std_tv_goal)).getText().toString());
    }

    @Test
    public void withTheWindowOffTheGoalPostsNoOngoingNotificationAndAnUnsetGoalShowsTheRecommendation() {
        Configs.setNotificationWindowOn(false);
        Configs.setDailyGoal(0);
        SettingsActivity s = start();
        // The shown recommendation is rounded down to the picker's 50 ml steps, e.g. 2137 becomes
        // 2100.
        int recommended = Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight()) / 50 * 50;
        assertEquals(recommended + "ml", text(s, R.id.tv_set_goal));

        pickNext(s, R.id.lay_set_goal);
        // One step past the shown recommendation stores it plus 50, so an unset goal becomes a
        // real one.
        assertEquals(recommended + 50, Configs.getDailyGoal());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the window setting is off, no notification with the service id exists.
        assertNull(shadowOf(nm).getNotification(SNotification.SERVICE_NOTIFICATION_ID));
    }

    @Test
    public void theNotifyPhraseGoesThroughTheTextInputAndBack() {
        Configs.setNotifyPhrase("");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = controller.get();
        // an empty phrase shows the default one
        assertEquals(s.getString(R.string.def_notify_phrase), text(s, R.id.tv_set_notify_phrase));

        s.findViewById(R.id.lay_set_notify_phrase).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
        // The request code of the phrase input; the result below is delivered with it.
        assertEquals(10020, asked.requestCode);
        assertEquals(STextInputActivity.class.getName(), asked.intent.getComponent().getClassName());

        // Robolectric only records the start, so the input screen is built from that intent, and
        // its done button produces the result code and data.
        STextInputActivity input = Robolectric.buildActivity(STextInputActivity.class, asked.intent).setup().get();
        ((STextEditor) input.findViewById(com.velsadex.slib.R.id.slib_tia_ste_text_input)).setText("Sip now");
        input.findViewById(com.velsadex.slib.R.id.slib_tia_sib_done).performClick();
        // as Android does: the result arrives while the screen is paused, then it resumes
        controller.pause();
        shadowOf(s).receiveResult(asked.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        controller.resume();
        assertEquals("Sip now", Configs.getNotifyPhrase());
        assertEquals("Sip now", text(s, R.id.tv_set_notify_phrase));

        // back from the text input (result 2) keeps the phrase
        shadowOf(s).receiveResult(asked.intent, 2, null);
        assertEquals("Sip now", Configs.getNotifyPhrase());
    }

    @Test
    public void theFaqOpensThePageOfTheLanguage() throws Exception {
        // Each case is language, country and expected page. Simplified and traditional Chinese get
        // their own pages; any other locale, such as French, falls back to faq.html.
        String[][] cases = {{"zh", "CN", "faq_cn.html"}, {"zh", "TW", "faq_tw.html"}, {"fr", "FR", "faq.html"}};
        for (String[] c : cases) {
            // Set before start() so the new screen chooses its page from this locale; tearDown
            // restores the original.
            Locale.setDefault(new Locale(c[0], c[1]));
            SettingsActivity s = start();
            s.findViewById(R.id.lay_set_faq).performClick();
            Intent next = shadowOf(s).getNextStartedActivity();
            assertEquals(SBrowserActivity.class.getName(), next.getComponent().getClassName());

            SBrowserActivity browser = Robolectric.buildActivity(SBrowserActivity.class, next).setup().get();
            String url = shadowOf((WebView) browser.findViewById(com.velsadex.slib.R.id.slib_bra_wv_page)).getLastLoadedUrl();
            assertEquals("file:///android_asset/web/" + c[2], url);
            assertEquals("FAQ", ((TextView) browser.findViewById(com.velsadex.slib.R.id.slib_bra_tv_title)).getText().toString());
            // a page of the app itself: no outside link
            assertEquals(View.GONE, browser.findViewById(com.velsadex.slib.R.id.slib_bra_sib_open).getVisibility());
            // Also checks that the asset exists and its first byte is neither end of stream nor
            // zero.
            try (InputStream in = mApp.getAssets().open("web/" + c[2])) {
                assertTrue(in.read() > 0);
            }
        }
    }

    @Test
    public void theSwitchStartsTheServiceInTheForegroundOrNot() {
        Configs.setNotificationWindowOn(false);
        SettingsActivity s = start();
        View sw = s.findViewById(R.id.sis_set_notification_window);

        sw.performClick();
        assertTrue(Configs.isNotificationWindowOn());
        // Turning the switch on starts MainService. The service is then created from that intent
        // to check it went into the foreground with the shared notification id.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        MainService on = Robolectric.buildService(MainService.class, started).create().get();
        assertNotNull(shadowOf(on).getLastForegroundNotification());
        assertEquals(SNotification.SERVICE_NOTIFICATION_ID, shadowOf(on).getLastForegroundNotificationId());

        sw.performClick();
        assertFalse(Configs.isNotificationWindowOn());
        // the running one is stopped and a new one starts, this time not in the foreground
        assertEquals(MainService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        started = shadowOf(mApp).getNextStartedService();
        // Creating the second service from its intent shows that it never calls startForeground.
        MainService off = Robolectric.buildService(MainService.class, started).create().get();
        assertNull(shadowOf(off).getLastForegroundNotification());
    }

    @Test
    public void theLabelsFollowTheOffActionOfTheOngoingNotification() {
        Configs.setNotificationWindowOn(true);
        SettingsActivity s = start();
        // With the window on, the switch shows side B; side A is the off state, as the end of this
        // test confirms.
        assertFalse(((SImageSwitcher) s.findViewById(R.id.sis_set_notification_window)).isOnSideA());
        // The service must exist to receive the stop broadcast below.
        Robolectric.buildService(MainService.class).create();
        // what the notification's off button sends
        mApp.sendBroadcast(new Intent(MainService.ACTION_STOP_FOREGROUND_SERVCIE)
                .putExtra(MainService.EXTRA_FOREGROUND_PKG_NAME, mApp.getPackageName()));
        // The broadcast is delivered through the looper, so the looper is idled before the setting
        // and the switch are read.
        idle(100);
        assertFalse(Configs.isNotificationWindowOn());
        assertTrue(((SImageSwitcher) s.findViewById(R.id.sis_set_notification_window)).isOnSideA());
    }

    @Test
    public void theTonePickerStoresAndPlaysTheChosenTone() throws Exception {
        // Clears the shared sound state before and after the test, so no other test's pool is seen
        // here.
        SNotifySounds.release();
        Configs.setTone(1);
        SettingsActivity s = start();
        assertEquals(s.getString(Configs.getToneName(1)), text(s, R.id.tv_set_tone));

        pickNext(s, R.id.lay_set_tone);
        assertEquals(2, Configs.getTone());
        assertEquals(s.getString(Configs.getToneName(2)), text(s, R.id.tv_set_tone));
        // The pool is a private static field, read by reflection so its shadow can tell which raw
        // resource was played.
        Field pool = SNotifySounds.class.getDeclaredField("sSoundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.ice));
        SNotifySounds.release();
    }

    @Test
    public void scoreWithoutAStoreToastsAndIsStillMarkedScored() {
        SConfigsBase.setAlreadyScored(false);
        SettingsActivity s = start();
        // no app on this device takes the store's market: link
        shadowOf(mApp).checkActivities(true);
        // With that check on, starting an activity nothing resolves fails, so the score row falls
        // back to the toast and still records the score as done.
        s.findViewById(R.id.lay_set_score).performClick();
        assertEquals(s.getString(R.string.slib_count_not_open_app_store), ShadowToast.getTextOfLatestToast());
        assertTrue(SConfigsBase.isAlreadyScored());
    }

    @Test
    public void theOtherRowsOpenTheirScreens() {
        SettingsActivity s = start();
        // Rows and their expected screens are paired by index.
        int[] rows = {R.id.lay_set_reminders, R.id.lay_set_report, R.id.lay_set_terms_of_use};
        Class<?>[] screens = {RemindersActivity.class, ReportActivity.class, STermsOfUseActivity.class};
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        s.findViewById(R.id.lay_set_share).performClick();
        // Share opens a system chooser rather than a fixed screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(s).getNextStartedActivity().getAction());
        assertEquals("1.0", text(s, R.id.tv_set_version));

        // signed out, the account block offers the log-in screen
        assertEquals(s.getString(R.string.slib_login), text(s, R.id.slib_login_tv_name));
        s.findViewById(R.id.slib_login_lay_body).performClick();
        assertEquals(SLoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
