/*
 * Holds a snapshot of the user's settings that is exchanged as JSON with the signed-in account on
 * a server. load() fills the fields from Configs, and upload() stamps the snapshot with the
 * current epoch time, records that as the last sync timestamp and posts the Gson JSON with the
 * account id and token. save() writes a received snapshot back to Configs only when its timestamp
 * is newer than the last sync. accParamsUpdated decides between these: when no usable remote
 * snapshot exists, local settings are uploaded; otherwise they are replaced. Gson maps fields by
 * name, so the field names are the JSON keys.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

class Params {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    /**
     * Set from SDateTime.getEpochTime on upload; a value of zero or less marks the snapshot as
     * empty, and save compares it against the last sync timestamp.
     */
    int timestamp;
    /**
     * load() does not fill this, so uploads leave it null; save() stores a received value as the
     * last sync version.
     */
    String version;
    int dailyGoal;
    int height;
    float weight;

    int wakeUpTime;
    int sleepingTime;
    String notifyPhrase;

    int padIcon1;
    int padIcon2;
    int padIcon3;
    int padIcon4;

    int padMl1;
    int padMl2;
    int padMl3;
    int padMl4;

    boolean isGuideOn;
    int lastNotifyTime;
    int weeklyReportNotifyDate;
    boolean isNotificationOn;
    boolean isNotificationWindowOn;
    int notifyWays;
    int tone;

    Params() {
    }

    /**
     * If the JSON is malformed or parses to null, the exception is caught and every field keeps
     * its default, so timestamp is 0 and isEmpty() returns true.
     */
    Params(String json) {
        try {
            Gson gson = new Gson();
            Params p = gson.fromJson(json, Params.class);
            copy(p);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Copies field by field; p must not be null.
     */
    void copy(Params p) {
        timestamp = p.timestamp;
        version = p.version;
        dailyGoal = p.dailyGoal;
        height = p.height;
        weight = p.weight;
        wakeUpTime = p.wakeUpTime;
        sleepingTime = p.sleepingTime;
        notifyPhrase = p.notifyPhrase;
        padIcon1 = p.padIcon1;
        padIcon2 = p.padIcon2;
        padIcon3 = p.padIcon3;
        padIcon4 = p.padIcon4;
        padMl1 = p.padMl1;
        padMl2 = p.padMl2;
        padMl3 = p.padMl3;
        padMl4 = p.padMl4;
        isGuideOn = p.isGuideOn;
        lastNotifyTime = p.lastNotifyTime;
        weeklyReportNotifyDate = p.weeklyReportNotifyDate;
        isNotificationOn = p.isNotificationOn;
        isNotificationWindowOn = p.isNotificationWindowOn;
        notifyWays = p.notifyWays;
        tone = p.tone;
    }

    boolean isEmpty() {
        return timestamp <= 0;
    }

    static void setVersion(SActivityBase activity) {
        // Records the running app version as the last synced version before local settings are
        // pushed.
        Configs.setParamsLastSyncVersion(SAppInfo.getVer(activity));
    }

    static void upload(Context context) {
        if (context == null)
            return;

        SUserAcc acc = new SUserAcc();
        acc.load();
        // With no signed-in account (id of zero or less, or an empty token), nothing is sent and
        // the last sync timestamp is left unchanged.
        if (acc.id <= 0 || acc.token == null || acc.token.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        Map<String, String> pairs = new HashMap<>();
        pairs.put("id", acc.id + "");
        pairs.put("token", acc.token);
        pairs.put("gid", "1");

        ApplicationInfo appInfo = context.getApplicationInfo();
        pairs.put("pkg", appInfo.packageName);

        Params params = new Params();
        params.load();
        // The timestamp is stored locally before the request is made, even if the request later
        // fails. A server snapshot that echoes this upload, with an equal timestamp, is then
        // skipped by save because it is not strictly newer.
        params.timestamp = SDateTime.getEpochTime();
        Configs.setParamsLastSyncTimestamp(params.timestamp);
        pairs.put("params", gson.toJson(params));

        SHttpApi api;
        api = new SHttpApi("https://api.waterapp.example/api/");
        // The post is asynchronous; the response is not parsed (getParseClass returns null), and
        // success is only logged.
        api.post("groups/setparams", pairs, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                // Invalid token: clear the stored account
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    new SUserAcc().save();
                }
            }
        });
    }

    void load() {
        dailyGoal = Configs.getDailyGoal();
        height = Configs.getHeight();
        weight = Configs.getWeight();
        wakeUpTime = Configs.getWakeUpTime();
        sleepingTime = Configs.getSleepingTime();
        notifyPhrase = Configs.getNotifyPhrase();
        // Configs indices 0 to 3 map to fields 1 to 4.
        padIcon1 = Configs.getPadIcon(0);
        padIcon2 = Configs.getPadIcon(1);
        padIcon3 = Configs.getPadIcon(2);
        padIcon4 = Configs.getPadIcon(3);
        padMl1 = Configs.getPadMl(0);
        padMl2 = Configs.getPadMl(1);
        padMl3 = Configs.getPadMl(2);
        padMl4 = Configs.getPadMl(3);
        isGuideOn = Configs.isGuideOn();
        lastNotifyTime = Configs.getLastNotifyTime();
        weeklyReportNotifyDate = Configs.getWeeklyReportNotifyDate();
        isNotificationOn = Configs.isNotificationOn();
        isNotificationWindowOn = Configs.isNotificationWindowOn();
        notifyWays = Configs.getNotifyWays();
        tone = Configs.getTone();
    }

    void save() {
        int lastTimestamp = Configs.getParamsLastSyncTimestamp();
        // Example: with a last sync of 1000, an incoming 1000 is ignored, while 1001 writes every
        // field and moves the last sync to 1001.
        if (timestamp <= lastTimestamp)
            return;

        Configs.setDailyGoal(dailyGoal);
        Configs.setHeight(height);
        Configs.setWeight(weight);
        Configs.setWakeUpTime(wakeUpTime);
        Configs.setSleepingTime(sleepingTime);
        Configs.setNotifyPhrase(notifyPhrase);
        Configs.setPadIcon(0, padIcon1);
        Configs.setPadIcon(1, padIcon2);
        Configs.setPadIcon(2, padIcon3);
        Configs.setPadIcon(3, padIcon4);
        Configs.setPadMl(0, padMl1);
        Configs.setPadMl(1, padMl2);
        Configs.setPadMl(2, padMl3);
        Configs.setPadMl(3, padMl4);
        Configs.setGuideOn(isGuideOn);
        Configs.setLastNotifyTime(lastNotifyTime);
        Configs.setWeeklyReportNotifyDate(weeklyReportNotifyDate);
        Configs.setNotificationOn(isNotificationOn);
        Configs.setNotificationWindowOn(isNotificationWindowOn);
        Configs.setNotifyWays(notifyWays);
        Configs.setTone(tone);

        // Version and timestamp are written last, after all settings have been stored.
        Configs.setParamsLastSyncVersion(version);
        Configs.setParamsLastSyncTimestamp(timestamp);
    }

    static void accParamsUpdated(SActivityBase activity, String json) {
        // A null or empty JSON string, or one that parses to an empty snapshot, means there is
        // nothing remote, so local settings are versioned and pushed; anything else is applied
        // locally through save's timestamp check.
        if (json == null || json.isEmpty()) {
            setVersion(activity);
            upload(activity);
        } else {
            Params params = new Params(json);
            if (params.isEmpty()) {
                setVersion(activity);
                upload(activity);
            } else {
                params.save();
            }
        }
    }

    private static void log (String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
