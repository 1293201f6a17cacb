/*
 * Stores the app's user settings in shared preferences through static getters and setters, each
 * keyed by the name of a CFG constant. Getters return a fixed default when a key has never been
 * written. Setters write through an editor and apply, and several of them drop out-of-range input
 * without writing anything. The four quick-add pads are kept as separate keys per slot, chosen by
 * an index from 0 to 3, and their icon and amount limits come from Cup.
 */
package com.pridator.drinkwaterreminder;

import android.content.SharedPreferences;

import com.velsadex.slib.info.SConfigsBase;

class Configs extends SConfigsBase {
    private static final boolean DEBUG = false && BuildConfig.DEBUG;
    private static final String TAG = "Configs";

    /**
     * Each constant's name, through the default enum toString, is the preference key. Renaming or
     * removing a constant orphans whatever value was saved under the old name, while adding a new
     * constant leaves existing keys untouched.
     */
    private enum CFG {
        DAILY_GOAL,
        DAILY_GOAL_UNIT,
        HEIGHT,
        WEIGHT,
        WAKE_UP_TIME,
        SLEEPING_TIME,
        NOTIFY_PHRASE,
        PAD_ICON_1,
        PAD_ML_1,
        PAD_UNIT_1,
        PAD_ICON_2,
        PAD_ML_2,
        PAD_UNIT_2,
        PAD_ICON_3,
        PAD_ML_3,
        PAD_UNIT_3,
        PAD_ICON_4,
        PAD_ML_4,
        PAD_UNIT_4,
        CAP_UNIT,
        GUIDE_ON,
        LAST_NOTIFY_TIME,
        WEEKLY_REPORT_NOTIFY_DATE,
    }

    /**
     * Bounds enforced by setDailyGoal, so a goal outside 1000 to 9000 is never stored through it.
     */
    static final int GOAL_MAX = 9000;
    static final int GOAL_MIN = 1000;
    static final int GOAL_STEP = 50;

    static final int NOTIFY_PHRASE_LENGTH = 100;

    private static void log(String msg) {
    }

    static int getDailyGoal() {
        // The default 0 lies below GOAL_MIN and setDailyGoal cannot store it, so 0 here can only
        // mean that no goal has been saved yet.
        return sSp.getInt(CFG.DAILY_GOAL.toString(), 0);
    }

    static void setDailyGoal(int dailyGoal) {
        // An out-of-range goal returns silently and leaves the previous value in place: 999 and
        // 9001 are ignored, while 1000 and 9000 are kept.
        if (dailyGoal < GOAL_MIN || dailyGoal > GOAL_MAX) return;
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.DAILY_GOAL.toString(), dailyGoal);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after this sees the new value.
        editor.apply();
    }

    static int getHeight() {
        return sSp.getInt(CFG.HEIGHT.toString(), 160);
    }

    static void setHeight(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.HEIGHT.toString(), value);
        editor.apply();
    }

    static float getWeight() {
        return sSp.getFloat(CFG.WEIGHT.toString(), 50);
    }

    static void setWeight(float weight) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putFloat(CFG.WEIGHT.toString(), weight);
        editor.apply();
    }

    static int getWakeUpTime() {
        return sSp.getInt(CFG.WAKE_UP_TIME.toString(), 420);
    }

    static void setWakeUpTime(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WAKE_UP_TIME.toString(), value);
        editor.apply();
    }

    static int getSleepingTime() {
        return sSp.getInt(CFG.SLEEPING_TIME.toString(), 1320);
    }

    static void setSleepingTime(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.SLEEPING_TIME.toString(), value);
        editor.apply();
    }

    static String getNotifyPhrase() {
        return sSp.getString(CFG.NOTIFY_PHRASE.toString(), "");
    }

    static void setNotifyPhrase(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.NOTIFY_PHRASE.toString(), value);
        editor.apply();
    }

    static int getPadIcon(int index) {
        String key;
        // For slot 3, dVal keeps -1, so that slot reports -1 until an icon is stored for it. Slots
        // 0 to 2 default to icons 0, 1 and 2, and any other index returns -1 without reading
        // preferences.
        int dVal = -1;
        switch (index) {
            case 0:
                key = CFG.PAD_ICON_1.toString();
                dVal = 0;
                break;
            case 1:
                key = CFG.PAD_ICON_2.toString();
                dVal = 1;
                break;
            case 2:
                key = CFG.PAD_ICON_3.toString();
                dVal = 2;
                break;
            case 3:
                key = CFG.PAD_ICON_4.toString();
                break;
            default:
                return -1;
        }
        return sSp.getInt(key, dVal);
    }

    static void setPadIcon(int index, int value) {
        String key;
        switch (index) {
            case 0:
                key = CFG.PAD_ICON_1.toString();
                break;
            case 1:
                key = CFG.PAD_ICON_2.toString();
                break;
            case 2:
                key = CFG.PAD_ICON_3.toString();
                break;
            case 3:
                key = CFG.PAD_ICON_4.toString();
                break;
            default:
                return;
        }
        // The slot is resolved before the value is checked. Icons from 0 through Cup.ICON_ID_MAX
        // inclusive are accepted, and any other value leaves the stored icon unchanged.
        if (value < 0 || value > Cup.ICON_ID_MAX) return;

        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    static int getPadMl(int index) {
        String key;
        // Slots 0 to 2 default to 150, 250 and 400; slot 3 and any unknown index give 0.
        int dVal = 0;
        switch (index) {
            case 0:
                key = CFG.PAD_ML_1.toString();
                dVal = 150;
                break;
            case 1:
                key = CFG.PAD_ML_2.toString();
                dVal = 250;
                break;
            case 2:
                key = CFG.PAD_ML_3.toString();
                dVal = 400;
                break;
            case 3:
                key = CFG.PAD_ML_4.toString();
                break;
            default:
                return 0;
        }
        return sSp.getInt(key, dVal);
    }

    static void setPadMl(int index, int value) {
        String key;
        switch (index) {
            case 0:
                key = CFG.PAD_ML_1.toString();
                break;
            case 1:
                key = CFG.PAD_ML_2.toString();
                break;
            case 2:
                key = CFG.PAD_ML_3.toString();
                break;
            case 3:
                key = CFG.PAD_ML_4.toString();
                break;
            default:
                return;
        }
        // Amounts outside Cup.ML_MIN to Cup.ML_MAX (100 to 1200) are dropped, so this setter never
        // writes 0.
        if (value < Cup.ML_MIN || value > Cup.ML_MAX) return;

        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getCapUnit() {
        return sSp.getInt(CFG.CAP_UNIT.toString(), 0);
    }

    public static void setCapUnit(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.CAP_UNIT.toString(), value);
        editor.apply();
    }

    static boolean isGuideOn() {
        // Defaults to true, so the guide counts as on until setGuideOn(false) has been stored.
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), value);
        editor.apply();
    }

    static int getLastNotifyTime() {
        return sSp.getInt(CFG.LAST_NOTIFY_TIME.toString(), 0);
    }

    static void setLastNotifyTime(int lastNotifyTime) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_NOTIFY_TIME.toString(), lastNotifyTime);
        editor.apply();
    }

    static int getWeeklyReportNotifyDate() {
        return sSp.getInt(CFG.WEEKLY_REPORT_NOTIFY_DATE.toString(), 0);
    }

    static void setWeeklyReportNotifyDate(int weeklyReportNotifyDate) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WEEKLY_REPORT_NOTIFY_DATE.toString(), weeklyReportNotifyDate);
        editor.apply();
    }

    static int getRecomendedDailyGoal(int height, float weight) {
        // The weight is truncated to an int before the addition, and the sum is then scaled by 10:
        // height 160 and weight 62.7 give (160+62)*10 = 2220. The result is not clamped to the
        // goal range, so a value below 1000 or above 9000 would be dropped by setDailyGoal.
        return (height+(int) weight)*10;
    }

}
