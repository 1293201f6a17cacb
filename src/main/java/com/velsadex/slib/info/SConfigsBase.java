/*
 * Gives static, typed access to one private SharedPreferences file. Each setting has a getter that
 * returns a fixed default while its key is absent and a setter that writes through apply. load
 * must run first, since every accessor goes through sSp, which stays null until then. The tone
 * methods read two parallel arrays instead of the preferences.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SNotifySounds;

/**
 * The library's settings, all static. Subclasses keep their own values in sSp too, so the keys
 * here all start with "SLIB_" to stay apart from theirs.
 */
public class SConfigsBase {
    /**
     * The file name that subclasses share through sSp; changing it would leave every stored value
     * behind in the old file.
     */
    private static final String PREFS_NAME = "configs";

    /**
     * Keys must stay fixed once written: renaming one makes its getter return the default and
     * leaves the stored value behind.
     */
    private static final String KEY_COLORFUL_MODE = "SLIB_COLORFUL_MODE";
    private static final String KEY_FONT_SIZE = "SLIB_FONT_SIZE";
    private static final String KEY_LAST_ASK_AD_PERMISSIONS_DEPOCH = "SLIB_LAST_ASK_AD_PERMISSIONS_DEPOCH";
    private static final String KEY_LAST_SHOW_AD_TIME = "SLIB_LAST_SHOW_AD_TIME";
    private static final String KEY_SERVER_FLAGS = "SLIB_SERVER_FLAGS";
    private static final String KEY_PASSWORD = "SLIB_PASSWORD";
    private static final String KEY_SHOW_NOTIFICATION_PERMISSION_QUESTION = "SLIB_SHOW_NOTIFICATION_PERMISSION_QUESTION";
    private static final String KEY_GUIDE_STEP_ID = "SLIB_GUIDE_STEP_ID";
    private static final String KEY_PARAMS_LAST_SYNC_TIMESTAMP = "SLIB_PARAMS_LAST_SYNC_TIMESTAMP";
    private static final String KEY_PARAMS_LAST_SYNC_VERSION = "SLIB_PARAMS_LAST_SYNC_VERSION";
    private static final String KEY_NOTIFICATION_ON = "SLIB_NOTIFICATION_ON";
    private static final String KEY_NOTIFICATION_WINDOW_ON = "SLIB_NOTIFICATION_WINDOW_ON";
    private static final String KEY_NOTIFY_WAYS = "SLIB_NOTIFY_WAYS";
    private static final String KEY_TONE = "SLIB_TONE";
    private static final String KEY_ALREADY_SCORED = "SLIB_ALREADY_SCORED";
    private static final String KEY_LAUNCH_CNT = "SLIB_LAUNCH_CNT";
    private static final String KEY_FOREGROUND_NOTIFY_ENABLED = "SLIB_FOREGROUND_NOTIFY_ENABLED";

    // The tone table: a tone index picks the sound id and the name at the same place.
    private static final int[] TONE_IDS = {
            SNotifySounds.SOUND_ID_ADORABLE,
            SNotifySounds.SOUND_ID_CRASH,
            SNotifySounds.SOUND_ID_ICE,
            SNotifySounds.SOUND_ID_FRESH,
    };
    /**
     * Must keep the length and order of TONE_IDS, because each lookup bounds-checks only its own
     * array.
     */
    private static final int[] TONE_NAMES = {
            R.string.slib_tone_adorable,
            R.string.slib_tone_crash,
            R.string.slib_tone_ice,
            R.string.slib_tone_fresh,
    };

    /**
     * Protected, so subclasses read and write the same file; null until load runs.
     */
    protected static SharedPreferences sSp;

    /**
     * Opens the settings and the stored account; needed once per process before any other call.
     */
    public static void load(Context context) {
        // The application context keeps the preferences from holding on to the calling activity.
        sSp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SUserAcc.init(context);
    }

    /**
     * Theme mode for SColorfulModeInterface; 0 is the default theme.
     */
    public static int getColorfulMode() {
        // Nothing here limits the range; any stored value is returned as it is.
        return sSp.getInt(KEY_COLORFUL_MODE, 0);
    }

    /**
     * Font size index: 0 small, 1 middle, 2 large.
     */
    public static int getFontSize() {
        // The default 1 is the middle size.
        return sSp.getInt(KEY_FONT_SIZE, 1);
    }

    public static int getLastAskAdPermissionsDepoch() {
        // 0 until the first set call; stored as an int.
        return sSp.getInt(KEY_LAST_ASK_AD_PERMISSIONS_DEPOCH, 0);
    }

    public static void setLastAskAdPermissionsDepoch(int depoch) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        sSp.edit().putInt(KEY_LAST_ASK_AD_PERMISSIONS_DEPOCH, depoch).apply();
    }

    public static int getLastShowAdTime() {
        return sSp.getInt(KEY_LAST_SHOW_AD_TIME, 0);
    }

    public static void setLastShowAdTime(int epoch) {
        sSp.edit().putInt(KEY_LAST_SHOW_AD_TIME, epoch).apply();
    }

    /**
     * Flags from the server's reply; "" when none came. An 'N' among them means no ads.
     */
    public static String getServerFlags() {
        return sSp.getString(KEY_SERVER_FLAGS, "");
    }

    public static void setServerFlags(String flags) {
        // The string is stored as given; a null removes the key, so the getter then returns its
        // default.
        sSp.edit().putString(KEY_SERVER_FLAGS, flags).apply();
    }

    /**
     * The PIN that guards the screens; "" means none.
     */
    public static String getPassword() {
        return sSp.getString(KEY_PASSWORD, "");
    }

    public static void setPassword(String password) {
        sSp.edit().putString(KEY_PASSWORD, password).apply();
    }

    public static boolean needShowNotificationPermissionQuestion() {
        // Defaults to true, so the question shows until false is stored.
        return sSp.getBoolean(KEY_SHOW_NOTIFICATION_PERMISSION_QUESTION, true);
    }

    public static void setShowNotificationPermissionQuestion(boolean show) {
        sSp.edit().putBoolean(KEY_SHOW_NOTIFICATION_PERMISSION_QUESTION, show).apply();
    }

    /**
     * The guide step shown last; -1 once the guide is closed.
     */
    public static int getGuideStepId() {
        // 0 while no step has been stored.
        return sSp.getInt(KEY_GUIDE_STEP_ID, 0);
    }

    public static void setGuideStepId(int stepId) {
        sSp.edit().putInt(KEY_GUIDE_STEP_ID, stepId).apply();
    }

    public static int getParamsLastSyncTimestamp() {
        return sSp.getInt(KEY_PARAMS_LAST_SYNC_TIMESTAMP, 0);
    }

    public static void setParamsLastSyncTimestamp(int epoch) {
        sSp.edit().putInt(KEY_PARAMS_LAST_SYNC_TIMESTAMP, epoch).apply();
    }

    public static void setParamsLastSyncVersion(String version) {
        sSp.edit().putString(KEY_PARAMS_LAST_SYNC_VERSION, version).apply();
    }

    /**
     * Reminders on or off.
     */
    public static boolean isNotificationOn() {
        // Both notification switches default to on while their keys are absent.
        return sSp.getBoolean(KEY_NOTIFICATION_ON, true);
    }

    public static void setNotificationOn(boolean on) {
        sSp.edit().putBoolean(KEY_NOTIFICATION_ON, on).apply();
    }

    /**
     * The ongoing notification, shown while the service runs in the foreground.
     */
    public static boolean isNotificationWindowOn() {
        return sSp.getBoolean(KEY_NOTIFICATION_WINDOW_ON, true);
    }

    public static void setNotificationWindowOn(boolean on) {
        sSp.edit().putBoolean(KEY_NOTIFICATION_WINDOW_ON, on).apply();
    }

    /**
     * How a reminder shows itself: bit 0 rings, bit 1 vibrates; both by default.
     */
    public static int getNotifyWays() {
        // 3 is both bits set; e.g. 1 rings only, 2 vibrates only, and 0 does neither.
        return sSp.getInt(KEY_NOTIFY_WAYS, 3);
    }

    public static void setNotifyWays(int ways) {
        sSp.edit().putInt(KEY_NOTIFY_WAYS, ways).apply();
    }

    /**
     * Index into the tone table.
     */
    public static int getTone() {
        return sSp.getInt(KEY_TONE, 0);
    }

    /**
     * The index is stored unchecked; range handling happens only at lookup, in getToneId and
     * getToneName.
     */
    public static void setTone(int index) {
        sSp.edit().putInt(KEY_TONE, index).apply();
    }

    /**
     * The SNotifySounds ids of the tone table, in index order.
     */
    public static int[] getToneIdArray() {
        // A copy, so a caller changing the returned array leaves the table as it is.
        return TONE_IDS.clone();
    }

    /**
     * The tone's SNotifySounds id; an index outside the table gives the first tone.
     */
    public static int getToneId(int index) {
        // E.g. index 2 gives the third id, while -1 or 4 gives TONE_IDS[0].
        return TONE_IDS[(index < 0 || index >= TONE_IDS.length) ? 0 : index];
    }

    /**
     * The tone's name as a string resource; an index outside the table gives the first tone.
     */
    public static int getToneName(int index) {
        // Uses the same fallback as getToneId, so an out-of-range index still gives a matching id
        // and name.
        return TONE_NAMES[(index < 0 || index >= TONE_NAMES.length) ? 0 : index];
    }

    public static boolean isAlreadyScored() {
        // False until setAlreadyScored(true) is stored.
        return sSp.getBoolean(KEY_ALREADY_SCORED, false);
    }

    public static void setAlreadyScored(boolean scored) {
        sSp.edit().putBoolean(KEY_ALREADY_SCORED, scored).apply();
    }

    /**
     * Launches of the main activity since the rating prompt last showed.
     */
    public static int getLaunchCnt() {
        return sSp.getInt(KEY_LAUNCH_CNT, 0);
    }

    public static void setLaunchCnt(int cnt) {
        sSp.edit().putInt(KEY_LAUNCH_CNT, cnt).apply();
    }

    /**
     * Whether the service is in the foreground right now.
     */
    public static boolean isForegroundNotifyEnabled() {
        // A stored flag, false by default; it holds what setForegroundNotifyEnabled last wrote,
        // not a live check of the service.
        return sSp.getBoolean(KEY_FOREGROUND_NOTIFY_ENABLED, false);
    }

    public static void setForegroundNotifyEnabled(boolean enabled) {
        sSp.edit().putBoolean(KEY_FOREGROUND_NOTIFY_ENABLED, enabled).apply();
    }
}
