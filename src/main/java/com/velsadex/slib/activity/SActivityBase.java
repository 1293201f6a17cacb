/*
 * Base activity that the app's screens extend. It shares one lock state across them through static
 * fields that onStart and onStop count, and onResume runs a fixed order of checks. First the PIN
 * check through SPasswordActivity, whose result onActivityResult handles. Then, once the app is
 * unlocked, a time-throttled ad screen, the permission and notification prompts, and on a fresh
 * main-activity launch the rating prompt. The account refresh runs on a Handler from onResume
 * until onPause. Subclasses must set the protected flags before super.onCreate and before onResume
 * read them.
 */
package com.velsadex.slib.activity;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every screen. Subclasses set the fields below before super.onCreate. It loads
 * SConfigsBase and SScreen, keeps text at the default font scale, asks for the PIN when the app
 * comes back from the background, starts the ad screen, requests permissionList, prompts for
 * notifications and, on the main activity, for a rating.
 */
public abstract class SActivityBase extends AppCompatActivity {
    private static final String TAG = "SActivityBase";
    private static final boolean DEBUG = false;

    /**
     * Base URL of the account server (groups/*, users/*, verifyCodes/*), used by httpApi.
     */
    public static final String ACC_API_URL_BASE = "http://www.lib-vendor.example/api/";

    /**
     * onActivityResult acts only on results with this request code.
     */
    private static final int REQUEST_CHECK_PASSWORD = 10010;
    /**
     * The ad screen is started at most once per this many seconds after an ad was shown.
     */
    static final int AD_INTERVAL = 30 * 60;
    /**
     * The rating prompt shows on every this many launches of the main activity.
     */
    private static final int ASK_SCORING_LAUNCHES = 10;

    /** Activity started to show an ad; null means no ads. */
    protected Class<?> adActivityClass = null;
    /** Period of the account query on the main activity; 0 means off. */
    protected int autoQueryStatInterval = 0;
    protected boolean isMainActivity = false;
    protected boolean needNotificationPermission = false;
    protected boolean disableBackKey = false;
    protected boolean fullscreen = false;
    /** Id of the view that covers the screen while the PIN is checked; 0 means none. */
    protected int passwordProtectLayResId = 0;
    protected boolean isPasswordActivity = false;
    /** False during the first onResume, true on later ones. */
    protected boolean isOnResumeFinished = false;
    /** Runtime permissions requested in onResume; subclasses add to it. */
    protected List<String> permissionList = new ArrayList<>();
    /** Client of the account server. */
    public SHttpApi httpApi;

    /**
     * App-wide state, reset whenever a new Application instance shows up (a new process).
     * Started activities are counted; when none is left the app is in the background, and the
     * next screen to resume asks for the PIN and may show an ad.
     */
    private static Application sApp;
    private static int sStartedCnt = 0;
    private static boolean sNeedPasswordCheck = true;
    private static boolean sAdPending = true;

    private Resources mResources;
    /**
     * True from starting the PIN screen until its result arrives. Meanwhile the rest of onResume
     * is skipped.
     */
    private boolean mCheckingPassword = false;
    private boolean mNotificationChecked = false;
    /**
     * Set once in onCreate and cleared at the first onResume, so the rating prompt counts each
     * launch once.
     */
    private boolean mLaunching = false;
    /** Set in onResume when a listed permission is missing. */
    boolean permissionsMissing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (fullscreen) {
            // Set before super.onCreate so the window is fullscreen before any content is laid
            // out.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Loaded before super.onCreate so getResources and the subclass's onCreate find both
        // ready.
        SConfigsBase.load(this);
        SScreen.load(this);
        super.onCreate(savedInstanceState);

        httpApi = new SHttpApi(ACC_API_URL_BASE);
        // A launch is a fresh start of the main activity, not a re-creation.
        mLaunching = isMainActivity && savedInstanceState == null;
    }

    /**
     * Text ignores the user's system font size.
     */
    @Override
    public Resources getResources() {
        // Computed once per activity and then cached.
        if (mResources == null) {
            mResources = SScreen.getDefFontResources(this, super.getResources());
        }
        return mResources;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sApp != getApplication()) {
            sApp = getApplication();
            sStartedCnt = 0;
            sNeedPasswordCheck = true;
            sAdPending = true;
        }
        // Counts every started screen of the app, including the PIN screen.
        sStartedCnt++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        sStartedCnt--;
        // A rotation stops and restarts the activity, and isChangingConfigurations keeps that from
        // locking the app or queuing an ad. For example, if the only screen is rotated, the count
        // drops to 0 with no reset, then returns to 1.
        if (sStartedCnt <= 0 && !isChangingConfigurations()) {
            sStartedCnt = 0;
            sNeedPasswordCheck = true;
            sAdPending = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The main screen queries the account every autoQueryStatInterval seconds while it shows.
        if (isMainActivity && autoQueryStatInterval > 0) mQueryHandler.post(mQueryAcc);

        // The PIN screen skips the lock, ad and prompts so it never asks for itself.
        if (isPasswordActivity) return;

        // The first screen to resume after the app comes back asks for the PIN. The rest waits
        // for the resume that follows a right PIN.
        if (sNeedPasswordCheck && !mCheckingPassword) {
            // Cleared before starting the PIN screen so no other screen resuming now opens a
            // second one.
            sNeedPasswordCheck = false;
            String password = SConfigsBase.getPassword();
            // With no PIN set the check is used up and onResume goes on to the ad and prompts.
            if (password != null && !password.isEmpty()) {
                log("check password");
                mCheckingPassword = true;
                showPasswordCover(true);
                SPasswordActivity.startCheckPassword(this);
                return;
            }
        }
        // Also set on later resumes while the PIN screen is still open, so nothing below runs
        // until its result arrives.
        if (mCheckingPassword) return;

        boolean adDue = sAdPending;
        // Cleared even when this screen has no ad class, so an ad is only tried at the first
        // unlocked resume after the app returns.
        sAdPending = false;
        if (adDue && adActivityClass != null) {
            int now = SDateTime.getEpochTime();
            int last = SConfigsBase.getLastShowAdTime();
            // The first run shows no ad; the throttle starts there. After that SAdActivity
            // records the time when an ad was shown or skipped by the server flag.
            if (last == 0) {
                SConfigsBase.setLastShowAdTime(now);
            } else if (now - last >= AD_INTERVAL) {
                log("start ad " + adActivityClass.getSimpleName());
                startActivity(new Intent(this, adActivityClass));
                overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
            }
        }

        if (!permissionList.isEmpty()) {
            // The result is kept in permissionsMissing for subclasses to read.
            permissionsMissing = SPermissions.check(this, permissionList, false);
        }

        if (needNotificationPermission && !mNotificationChecked) {
            // Checked once per activity instance, not on every resume.
            mNotificationChecked = true;
            SNotification.check(this);
        }

        if (mLaunching) {
            mLaunching = false;
            askScoring();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set only after the first onResume has fully run, so subclasses can tell the first resume
        // from later ones.
        isOnResumeFinished = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the account polling while the screen is hidden; the post in onResume restarts it
        // at once.
        mQueryHandler.removeCallbacks(mQueryAcc);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHECK_PASSWORD) {
            mCheckingPassword = false;
            // A result of 1 means the PIN was right, so the cover is hidden and the lock stays
            // cleared.
            if (resultCode == 1) {
                showPasswordCover(false);
            } else {
                // Still locked: the next screen to resume asks again. 30000 means the user
                // backed out of the PIN screen.
                sNeedPasswordCheck = true;
                if (resultCode == 30000) finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is blocked both here and in onBackPressed, whichever path the key takes.
        if (keyCode == KeyEvent.KEYCODE_BACK && disableBackKey) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (disableBackKey) return;
        super.onBackPressed();
    }

    /**
     * Hook for the account's server-side params JSON (null when there is none).
     */
    protected void onAccParamsUpdated(String paramsJson) {
    }

    /**
     * Created with the activity, so the polling runs on the thread that built it.
     */
    private final Handler mQueryHandler = new Handler();
    private final Runnable mQueryAcc = new Runnable() {
        @Override
        public void run() {
            queryAcc();
            // Reschedules itself after each run. The interval is in seconds, so 60 gives 60000 ms.
            mQueryHandler.postDelayed(this, autoQueryStatInterval * 1000L);
        }
    };

    /**
     * Fetches the logged-in account (users/getInfo), keeps it with the local token and hands its
     * params to onAccParamsUpdated; a 100007 (bad token) clears the stored account.
     */
    private void queryAcc() {
        final SUserAcc acc = new SUserAcc();
        acc.load();
        // Without a stored id and token there is no logged-in account and no request is made.
        if (acc.id <= 0 || acc.token.isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + acc.id);
        params.put("token", acc.token);
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getApplicationInfo().packageName);
        httpApi.post("users/getInfo", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return AccResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                SUserAcc body = ((AccResp) resp).body;
                // The stored token is put back on the reply's account before saving, so the save
                // keeps the local token.
                body.token = acc.token;
                body.save();
                onAccParamsUpdated(body.params);
            }

            @Override
            public void onError(int err, String msg) {
                // Saving a blank SUserAcc overwrites the stored account, which logs the user out.
                if (err == SHttpApi.ERR_ACCESS_DENIED) new SUserAcc().save();
            }
        });
    }

    private static class AccResp extends SHttpApi.Resp {
        /**
         * SHttpApi parses the reply into this class, as named by getParseClass.
         */
        SUserAcc body;
    }

    /**
     * Sizes the status-bar spacer to the cutout and the navigation-bar spacer to the system bar.
     */
    protected static void setupSystemBars(SActivityBase a, int statusBarViewId, int navBarViewId) {
        SScreen.supportFixForCutout(a, statusBarViewId);
        SScreen.setupFakeNavigationBar(a, navBarViewId);
    }

    private void showPasswordCover(boolean show) {
        // Does nothing when no cover id is set or the view is not in this layout.
        if (passwordProtectLayResId == 0) return;
        View v = findViewById(passwordProtectLayResId);
        if (v != null) v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts launches; every ASK_SCORING_LAUNCHES-th one asks for a rating until the user has
     * rated or declined.
     */
    private void askScoring() {
        if (SConfigsBase.isAlreadyScored()) return;
        // For example, a stored count of 9 becomes 10, so it is reset to 0 and the dialog shows;
        // at 3 it becomes 4 and is saved.
        int cnt = SConfigsBase.getLaunchCnt() + 1;
        if (cnt < ASK_SCORING_LAUNCHES) {
            SConfigsBase.setLaunchCnt(cnt);
            return;
        }
        SConfigsBase.setLaunchCnt(0);
        SAskScoringDlg.showDialog(this, new SAskScoringDlg.EventHandler() {
            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(SActivityBase.this);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onCancel() {
                // A dialog closed by a rotation is no answer.
                if (!isChangingConfigurations()) SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onAskLater() {
            }
        });
    }

    private static void log(String msg) {
        // DEBUG is false, so nothing is logged.
        if (DEBUG) Log.d(TAG, msg);
    }
}
