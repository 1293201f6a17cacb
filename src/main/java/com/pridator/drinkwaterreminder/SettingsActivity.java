/*
 * Runs the settings screen: each row opens a picker, another activity or an action, and each
 * picker change is written to Configs at once, after which update() redraws the labels from
 * Configs. Uploads of the stored params through Params.upload are debounced by uploadParams(),
 * which keeps at most one upload pending, one second after the latest change. onResume registers a
 * receiver so that an ACTION_UPDATE_SETTINGS broadcast also redraws the labels. onDestroy
 * unregisters that receiver and cancels pending callbacks. A second handler can fill
 * DataController with generated records, one day per step, behind a waiting window.
 */
package com.pridator.drinkwaterreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.ad.opensdk.SQqSdk;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SWaitingWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SettingsActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SettingsActivity";

    /**
     * Broadcast action that BasicReceiver listens for; sending it while this screen is registered
     * makes it re-read Configs and refresh its labels.
     */
    public static final String ACTION_UPDATE_SETTINGS = "com.pridator.drinkwaterreminder.action.ACTION_UPDATE_SETTINGS";

    private BasicReceiver mBasicReceiver;
    private Handler mHandler;
    /**
     * Upload step posted by uploadParams(); it clears mHandler first, so a non-null mHandler means
     * an upload is still pending.
     */
    private Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.upload(SettingsActivity.this);
        }
    };
    private Handler mAppendHandler;
    private SWaitingWindow mWaitingWindow;
    /**
     * Day counter for the generated test data: it advances from mTestDepochTarget minus 300 up to
     * mTestDepochTarget inclusive, one day per step.
     */
    private int mTestDepoch = 0;
    private int mTestDepochTarget = 0;
    /**
     * Drives the test-data fill one day per 10 ms tick. While the counter has not passed the
     * target, it appends one day and reposts itself, so starting 300 days back gives 301 appended
     * days. After the last day it closes the waiting window and drops the handler.
     */
    private Runnable mAppendRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTestDepoch <= mTestDepochTarget) {
                appendTestData();
                mAppendHandler.postDelayed(mAppendRunnable, 10);
            } else {
                mWaitingWindow.close();
                mAppendHandler = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Login is set up here because onResume and onActivityResult forward their events to
        // SLogin.
        SLogin.init(this, SQqSdk.getInstance(this));

        ViewGroup vg = findViewById(R.id.lay_set_body);
        mWaitingWindow = new SWaitingWindow(vg, 1);

        findViewById(R.id.sib_set_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.lay_set_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.lay_set_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHeightDialog();
            }
        });

        findViewById(R.id.lay_set_weight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeightDialog();
            }
        });

        ((SImageSwitcher) findViewById(R.id.sis_set_notification_window)).setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
            @Override
            public void sideChanged(boolean onSideA) {
                // The inverse of onSideA is stored. This matches update(), which shows side B when
                // the notification window is on and side A when it is off.
                Configs.setNotificationWindowOn(!onSideA);
                // Unlike the picker callbacks, this does not call update(), since the switcher
                // already shows the side the user chose.
                uploadParams();
                // MainService is started only after Configs holds the new flag.
                MainService.start(SettingsActivity.this);
            }
        });

        findViewById(R.id.lay_set_goal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGoalDialog();
            }
        });

        findViewById(R.id.lay_set_reminders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, RemindersActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.lay_set_wake_up_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWakeUpTimeDialog();
            }
        });

        findViewById(R.id.lay_set_sleeping_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSleepingTimeDialog();
            }
        });

        findViewById(R.id.lay_set_tone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openToneDialog();
            }
        });

        findViewById(R.id.lay_set_notify_phrase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNotifyPhrase();
            }
        });

        findViewById(R.id.lay_set_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        findViewById(R.id.lay_set_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                score();
            }
        });

        findViewById(R.id.lay_set_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFaqActivity();
            }
        });

        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfUseActivity();
            }
        });

        findViewById(R.id.lay_set_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    protected void onResume() {
        // The receiver is registered before the base onResume; registerBasicReceiver reuses an
        // existing BasicReceiver instead of creating a new one.
        registerBasicReceiver();
        super.onResume();
        SLogin.onResume(this);
        // update() here also shows values changed elsewhere, such as a notify phrase stored in
        // onActivityResult, which Android delivers before onResume.
        update();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and removing both handler callbacks stops the debounced upload and the
        // test fill from running after the activity is gone; an upload still waiting for its
        // one-second delay is dropped.
        unregisterBasicReceiver();

        if (mAppendHandler != null) {
            mAppendHandler.removeCallbacks(mAppendRunnable);
            mAppendHandler = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        log("requestCode " + requestCode);

        // Login results are handed to SLogin first; when it reports a login, the returned params
        // JSON goes to Params.accParamsUpdated.
        SLogin.onActivityResult(requestCode, resultCode, intent, new SLogin.EventHandler() {
            @Override
            public void onLoggedIn(String paramsJson) {
                Params.accParamsUpdated(SettingsActivity.this, paramsJson);
            }
        });

        // Matches the request code that setNotifyPhrase starts the text input with, and only
        // result code 1 stores the text. The phrase is uploaded at once rather than through the
        // one-second debounce.
        if (requestCode == 10020 && resultCode == 1) {
            Configs.setNotifyPhrase(intent.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT));
            Params.upload(SettingsActivity.this);
        }
    }

    @Override
    protected void onAccParamsUpdated(String accParams) {
        log("onAccParamsUpdated " + (accParams == null ? "NULL" : accParams));
        Params.accParamsUpdated(this, accParams);
    }

    /**
     * Rebuilds each label from Configs; the picker callbacks call it after storing a value so the
     * screen matches the stored settings.
     */
    private void update() {
        int height = Configs.getHeight();
        float weight = Configs.getWeight();
        // Integer division rounds the recommendation down to a multiple of GOAL_STEP, the unit the
        // goal picker works in; with a step of 50, a result of 2130 would become 2100.
        int recomendedDailyGoal = (Configs.getRecomendedDailyGoal(height, weight) / Configs.GOAL_STEP) * Configs.GOAL_STEP;

        ((TextView) findViewById(R.id.tv_set_height)).setText(height + getString(R.string.cm));
        ((TextView) findViewById(R.id.tv_set_weight)).setText((int) weight + getString(R.string.kg));
        TextView tv = findViewById(R.id.tv_set_goal);
        int dailyGoal = Configs.getDailyGoal();
        // A stored goal of zero or less means none was chosen, so the rounded recommendation is
        // shown instead.
        if (dailyGoal <= 0)
            dailyGoal = recomendedDailyGoal;
        tv.setText(dailyGoal + getString(R.string.unit_ml));
        SImageSwitcher sis = findViewById(R.id.sis_set_notification_window);
        // Side B stands for notification window on, the same mapping the switcher listener stores.
        if (Configs.isNotificationWindowOn())
            sis.setToSideB();
        else
            sis.setToSideA();
        tv = findViewById(R.id.tv_set_wake_up_time);
        tv.setText(SDateTime.getClockString(this, Configs.getWakeUpTime()));
        tv = findViewById(R.id.tv_set_sleeping_time);
        tv.setText(SDateTime.getClockString(this, Configs.getSleepingTime()));
        tv = findViewById(R.id.tv_set_tone);
        tv.setText(getString(Configs.getToneName(Configs.getTone())));
        tv = findViewById(R.id.tv_set_notify_phrase);
        String phrase = Configs.getNotifyPhrase();
        // An empty stored phrase falls back to the def_notify_phrase string for display only;
        // Configs keeps the empty value.
        if (phrase.isEmpty())
            phrase = getString(R.string.def_notify_phrase);
        tv.setText(phrase);
        tv = findViewById(R.id.tv_set_version);
        tv.setText(SAppInfo.getVer(this));
    }

    /**
     * Debounces uploads: any pending upload is cancelled and a new one is posted one second later,
     * so several quick changes lead to a single Params.upload after the last one. Each call makes
     * a new Handler on the calling thread's looper.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    /**
     * Height picker from 50 to 220 cm; each change is stored immediately, the upload is debounced,
     * and the labels are redrawn.
     */
    private void openHeightDialog() {
        List<SNumberPickerDlg.Info> infos = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.height);
        info.minValue = 50;
        info.maxValue = 220;
        info.value = Configs.getHeight();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                Configs.setHeight(newValue);
                uploadParams();
                update();
            }

            @Override
            public String getMessage(int value) {
                return null;
            }

            @Override
            public String getDisplayValue(int value) {
                return value + getString(R.string.cm);
            }
        };
        infos.add(info);
        SNumberPickerDlg.showDialog(this, infos);
    }

    /**
     * The weight picker works in whole kilograms: the stored float is truncated for the start
     * value (65.7 becomes 65), and the chosen int is stored back.
     */
    private void openWeightDialog() {
        List<SNumberPickerDlg.Info> infos = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.weight);
        info.minValue = 20;
        info.maxValue = 200;
        info.value = (int) Configs.getWeight();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                Configs.setWeight(newValue);
                uploadParams();
                update();
            }

            @Override
            public String getMessage(int value) {
                return null;
            }

            @Override
            public String getDisplayValue(int value) {
                return value + getString(R.string.kg);
            }
        };
        infos.add(info);
        SNumberPickerDlg.showDialog(this, infos);
    }

    private void openGoalDialog() {
        List<SNumberPickerDlg.Info> infos = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        // Rounded the same way as in update(), so the recommendation lands on an exact picker step
        // and can be marked in getDisplayValue.
        int recomendedDailyGoal = (Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight()) / Configs.GOAL_STEP) * Configs.GOAL_STEP;
        info.title = getString(R.string.daily_goal);
        info.minValue = 20;
        info.maxValue = 180;
        int dailyGoal = Configs.getDailyGoal();
        if (dailyGoal <= 0)
            dailyGoal = recomendedDailyGoal;
        // The picker works in steps of GOAL_STEP, not ml. Values 20 to 180 map to 20 × GOAL_STEP
        // through 180 × GOAL_STEP ml, and the start value is the stored or recommended goal
        // divided by the step.
        info.value = dailyGoal / Configs.GOAL_STEP;
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                // Stored back in ml; the service notification and the widgets, which show the
                // goal, are refreshed right away.
                Configs.setDailyGoal(newValue * Configs.GOAL_STEP);
                uploadParams();
                DataController.getInstance(SettingsActivity.this).updateServiceNotification(SettingsActivity.this);
                DataController.updateWidgets(SettingsActivity.this);
                update();
            }

            @Override
            public String getMessage(int value) {
                return getString(R.string.goal_tip);
            }

            @Override
            public String getDisplayValue(int value) {
                // Appends " *" to the entry equal to the rounded recommendation; for example,
                // entry 42 gets the mark when recomendedDailyGoal / GOAL_STEP is 42.
                int recommendedValue = recomendedDailyGoal / Configs.GOAL_STEP;
                String text = (value * Configs.GOAL_STEP) + getString(R.string.unit_ml);
                if (recommendedValue == value)
                    text += " *";
                return text;
            }
        };
        infos.add(info);
        SNumberPickerDlg.showDialog(this, infos);
    }

    /**
     * Wake-up time is kept as minutes since midnight. A stored 450 opens the picker at 7:30 (450 /
     * 60 = 7, 450 % 60 = 30), and 7:30 is stored back as 7 * 60 + 30 = 450.
     */
    private void openWakeUpTimeDialog() {
        STimePickerDlg.showDialog(this, Configs.getWakeUpTime() / 60, Configs.getWakeUpTime() % 60, new STimePickerDlg.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                Configs.setWakeUpTime(hour * 60 + minute);
                uploadParams();
                update();
            }
        });
    }

    /**
     * Uses the same minutes-since-midnight encoding as the wake-up time; for example, 22:15 is
     * stored as 1335.
     */
    private void openSleepingTimeDialog() {
        STimePickerDlg.showDialog(this, Configs.getSleepingTime() / 60, Configs.getSleepingTime() % 60, new STimePickerDlg.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                Configs.setSleepingTime(hour * 60 + minute);
                uploadParams();
                update();
            }
        });
    }

    /**
     * Picker values are tone indexes from 0 to length - 1 of Configs.getToneIdArray(), shown by
     * their name strings.
     */
    private void openToneDialog() {
        List<SNumberPickerDlg.Info> infos = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_tone);
        info.minValue = 0;
        info.maxValue = Configs.getToneIdArray().length - 1;
        info.value = Configs.getTone();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                Configs.setTone(newValue);
                uploadParams();
                // The sounds are loaded and any playing tone is stopped before the chosen tone
                // plays as a preview, so quick scrolling does not stack previews.
                SNotifySounds.load(SettingsActivity.this, Configs.getToneIdArray());
                SNotifySounds.stop();
                SNotifySounds.play(Configs.getToneId(newValue));
                update();
            }

            @Override
            public String getMessage(int value) {
                return null;
            }

            @Override
            public String getDisplayValue(int value) {
                int strId = Configs.getToneName(value);
                return getString(strId);
            }
        };
        infos.add(info);
        SNumberPickerDlg.showDialog(this, infos);
    }

    /**
     * Opens the text input with request code 10020, which onActivityResult checks before storing
     * the result; the current phrase and the default phrase string are passed along.
     */
    private void setNotifyPhrase() {
        String phrase = Configs.getNotifyPhrase();
        STextInputActivity.startActivityForResult(
                this, 10020,
                getString(R.string.notify_phrase),
                phrase,
                getString(R.string.def_notify_phrase), 100
        );
    }

    private void share() {
        DataController.share(this);
    }

    /**
     * Marks the app as scored right after opening the store page, whether or not the user actually
     * rates it.
     */
    private void score() {
        SNet.visitMarketDetail(this);
        Configs.setAlreadyScored(true);
    }

    /**
     * Chooses the FAQ page by language: zh-cn loads faq_cn.html, zh-tw loads faq_tw.html, and any
     * other language loads faq.html from the app's assets.
     */
    private void openFaqActivity() {
        String lang;
        switch (SAppInfo.getLang()) {
            case "zh-cn":
                lang = "_cn";
                break;

            case "zh-tw":
                lang = "_tw";
                break;

            default:
                lang = "";
                break;
        }

        String url = "file:///android_asset/web/faq" + lang + ".html";
        SBrowserActivity.startActivity(this,
                getString(R.string.slib_faq),
                url,
                "",
                "");
    }

    private void openTermsOfUseActivity() {
        Intent intent = new Intent(this, STermsOfUseActivity.class);
        startActivity(intent);
    }

    /**
     * DEBUG is a compile-time false constant, so nothing is written to the log while it stays
     * false.
     */
    private static void log(String str) {
        if (DEBUG)
            Log.d(TAG, str);
    }

    /**
     * Creates the receiver lazily and filters for ACTION_UPDATE_SETTINGS only.
     */
    private void registerBasicReceiver() {
        if (mBasicReceiver == null)
            mBasicReceiver = new BasicReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_SETTINGS);
        registerReceiver(mBasicReceiver, filter);
    }

    /**
     * The null check makes a repeated call do nothing, and clearing the field lets
     * registerBasicReceiver build a fresh receiver.
     */
    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Holds the activity through a WeakReference so the registered receiver does not by itself
     * keep the activity reachable.
     */
    private class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<SettingsActivity> mHostRef;

        public BasicReceiver(SettingsActivity activity) {
            mHostRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored.
            if (intent == null || intent.getAction() == null)
                return;

            SettingsActivity activity = mHostRef.get();

            if (intent.getAction().equals(ACTION_UPDATE_SETTINGS))
                activity.update();
        }
    }

    /**
     * Prepares the test fill: it clears the records in DataController, opens the waiting window
     * and starts mAppendRunnable. The runnable counts from the SDateTime.getDepoch(0) value minus
     * 300 up to that value.
     */
    private void startTest() {
        int todayDepoch = SDateTime.getDepoch(0);
        mTestDepochTarget = todayDepoch;
        mTestDepoch = todayDepoch - 300;

        mWaitingWindow.open(this, "");
        DataController.getInstance(this).removeAllRecords();
        mAppendHandler = new Handler();
        mAppendHandler.postDelayed(mAppendRunnable, 10);
    }

    /**
     * Adds between zero and nine random records for the day in mTestDepoch, then moves the counter
     * to the next day.
     */
    private void appendTestData() {
        final int[] amounts = {300, 250, 400, 450, 250, 320};

        // Uses the user's goal when one is set, otherwise the rounded recommendation, as update()
        // does.
        int goal = (Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight()) / Configs.GOAL_STEP) * Configs.GOAL_STEP;
        int dailyGoal = Configs.getDailyGoal();
        if (dailyGoal > 0)
            goal = dailyGoal;
        Random rand = new Random();
        DataController dc = DataController.getInstance(this);
        // Records start at 8:00 (3600 * 8 seconds after the day begins). Record i falls in hour 8
        // + i plus up to 2999 random seconds, so i = 2 lands between 10:00 and 10:49:59.
        int startTime = SDateTime.getDayBeginEpoch(mTestDepoch) + 3600 * 8;
        int n = rand.nextInt(10);
        for (int i = 0; i < n; i++) {
            // Each record takes its amount at random from the six values in amounts.
            dc.addRecord(startTime + i * 3600 + rand.nextInt(3000), rand.nextInt(8), amounts[rand.nextInt(amounts.length)], goal);
        }

        mTestDepoch++;
    }
}
