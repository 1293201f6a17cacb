/*
 * Main water-tracking screen: it shows today's total against a daily goal, four configurable cup
 * pads, the last drink and the next reminder, and draws the progress as a water bar with drifting
 * wave layers. onResume registers a time-broadcast receiver and starts the alarm service, and
 * unless the guide is due it calls update(), which refreshes every view and then sizes and
 * animates the water bar once the data layout has a height. Tapping a pad opens a drink dialog
 * whose confirmation goes through drinkDone, which stores the record and calls update() again.
 * Long-pressing a pad opens a cup setup dialog that saves the pad and schedules a delayed
 * parameter upload. onPause stops both animations and the receiver, and onDestroy stops the alarm
 * service and any pending upload.
 */
package com.pridator.drinkwaterreminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SJobServiceBase;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.android.SService;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class MainActivity extends SActivityBase {
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = false;

    public static int REQUEST_CODE_GUIDE = 20001;

    /**
     * Pad button ids; index i here, index i in TV_PAD_IDS and pad index i in the Configs pad
     * getters all refer to the same pad.
     */
    private static final int[] SIB_PAD_IDS = {
            R.id.sib_main_drink_button1, R.id.sib_main_drink_button2, R.id.sib_main_drink_button3,
            R.id.sib_main_drink_button4,
    };
    private static final int[] TV_PAD_IDS = {
            R.id.tv_main_drink_button1, R.id.tv_main_drink_button2, R.id.tv_main_drink_button3,
            R.id.tv_main_drink_button4
    };

    private DataController mDc;
    private BasicReceiver mBasicReceiver;
    /**
     * Day value from SDateTime.getDepoch(0) taken on resume; the receiver compares fresh values
     * against it to tell a new day from an ordinary minute tick.
     */
    private int mCurDepoch = 0;

    /**
     * Index of the pad whose dialog is open, or -1 when none; the setup dialog's dismiss handler
     * saves only while it is in 0..3.
     */
    private int mCurBtnIndex = -1;

    private SAlarmService mAlarmService;
    private AnimatorSet mWaveAnimatorSet;
    private AnimatorSet mLevelAnimatorSet;
    /**
     * Set when update() had to wait for the data layout to get a height; the layout listener acts
     * only while it is true.
     */
    private boolean mLayoutPending;
    /**
     * Cleared in onPause so that the wave loop's end listener, fired by cancel, does not start a
     * new loop.
     */
    private boolean mWavePlaying;
    /**
     * Fill percentages (0..100) for the level rise: mCurLevel is where the last finished rise
     * ended, and mTopLevel is the target from the latest update.
     */
    private int mCurLevel = 0;
    private int mTopLevel = 0;

    /**
     * Holds the pending parameter upload; it is non-null only between uploadParams() and the run
     * or cancellation of mRunnableUploadParams.
     */
    private Handler mHandler;
    /**
     * Posted 300 ms after each resume that does not go to the guide.
     */
    private Runnable mRunnableStart = new Runnable() {
        @Override
        public void run() {
            MainService.start(MainActivity.this);
        }
    };
    private Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so uploadParams and onDestroy see no pending upload once it has run.
            mHandler = null;
            Params.upload(MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class fields are assigned before super.onCreate, so they already hold these
        // values while the base onCreate runs.
        autoQueryStatInterval = 120;
        adActivityClass = SAdActivity.class;
        isMainActivity = true;
        needNotificationPermission = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SScreen.setStatusBarLightTheme(this, true);

        // initServices creates mAlarmService, which onResume starts, so it has to run here in
        // onCreate.
        initServices();
        mDc = DataController.getInstance(this);
        // Initialised before any listener can reach DataController through update() or drinkDone.
        mDc.init();

        findViewById(R.id.sib_main_stat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) Log.d(TAG, "sib_main_stat clicked");
                Intent intent = new Intent(MainActivity.this, StatActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.sib_main_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) Log.d(TAG, "sib_main_menu clicked");
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.lay_main_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) Log.d(TAG, "lay_main_next clicked");
                Intent intent = new Intent(MainActivity.this, RemindersActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.lay_main_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) Log.d(TAG, "lay_main_prev clicked");
                Intent intent = new Intent(MainActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });

        for (int i = 0; i < SIB_PAD_IDS.length; i++) {
            // padIndex is copied into a final local on each pass, so each listener keeps its own
            // pad index rather than the loop variable.
            final int padIndex = i;
            View btn = findViewById(SIB_PAD_IDS[i]);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(padIndex);
                }
            });

            // Returning true consumes the long press, so the ordinary click listener does not also
            // open the drink dialog.
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openCupSetupDialog(padIndex);
                    return true;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Taken before the receiver is registered, so the first TIME_TICK compares against the day
        // at resume.
        mCurDepoch = SDateTime.getDepoch(0);
        registerBasicReceiver();
        mAlarmService.start();

        super.onResume();
        setupSystemBars(this, R.id.lay_main_status_bar, R.id.lay_main_navigation_bar);

        // While the guide is due, GuideActivity is started for a result, and both the service
        // start and the screen update are skipped for this resume.
        if (Configs.isGuideOn()) {
            GuideActivity.startActivityForResult(this);
            return;
        }

        // A fresh Handler on the main thread; the delay lets the screen come up before
        // MainService.start runs.
        new Handler().postDelayed(mRunnableStart, 300);
        update();
    }

    @Override
    public void onPause() {
        // Must be cleared before the cancel: cancel fires onAnimationEnd, whose call to waveEffect
        // returns early only when this is false.
        mWavePlaying = false;
        if (mWaveAnimatorSet != null) {
            mWaveAnimatorSet.cancel();
            mWaveAnimatorSet = null;
        }
        if (mLevelAnimatorSet != null) {
            mLevelAnimatorSet.removeAllListeners();
            mLevelAnimatorSet.cancel();
            mLevelAnimatorSet = null;
        }
        unregisterBasicReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SNotifySounds.release();

        // The null check inside makes this a no-op when onPause has already unregistered.
        unregisterBasicReceiver();
        mAlarmService.stop();
        mAlarmService = null;
        // A pending upload is dropped rather than run after the activity is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String paramsJson) {
        // A null JSON is logged as "NULL" but is still passed on as null.
        log("onAccParamsUpdated " + (paramsJson == null ? "NULL" : paramsJson));
        Params.accParamsUpdated(this, paramsJson);
    }

    /**
     * Refreshes every part of the screen from DataController and Configs, then hands the fill
     * percentage to updateWaveBg; it is called on resume, after each drink, and on day or clock
     * changes.
     */
    private void update() {
        DataController.updateWidgets(MainActivity.this);

        String unitMl = getString(R.string.unit_ml);
        // The recommended goal is rounded down to a multiple of Configs.GOAL_STEP by integer
        // division and then multiplication, e.g. 2130 with a step of 50 gives 42 and then 2100; it
        // is used only when no daily goal is set (goal <= 0).
        int recomendedWater = Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight());
        recomendedWater = recomendedWater / Configs.GOAL_STEP;
        recomendedWater = recomendedWater * Configs.GOAL_STEP;
        int current = mDc.getTodayTotal();
        int goal = Configs.getDailyGoal();
        if (goal <= 0) {
            goal = recomendedWater;
        }
        // Percentage of the goal reached, capped at 100; e.g. 750 of 2000 gives 37.
        int topLevel = getPercent(current, goal);
        ((TextView) findViewById(R.id.tv_main_current)).setText(current + unitMl);
        ((TextView) findViewById(R.id.tv_main_goal)).setText(getString(R.string.goal) + ": " + goal + unitMl);

        updateNextReminder();

        // The last-drink area is made INVISIBLE rather than GONE when there is no record, so it
        // keeps its space in the layout.
        View prevView = findViewById(R.id.lay_main_prev);
        ReportItem lastReportItem = mDc.getLastReport();
        if (lastReportItem == null) {
            prevView.setVisibility(View.INVISIBLE);
        } else {
            prevView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_main_prev)).setText(lastReportItem.ml + unitMl);
            ((TextView) findViewById(R.id.tv_main_prev_time)).setText(getString(R.string.last_drink) + " " + SDateTime.getClockString(this, lastReportItem.clock));
        }

        updatePads();

        // Before the first layout pass the data area has height 0 and the bar would be sized to 0,
        // so the sizing waits for a layout with a non-zero height.
        View lay = findViewById(R.id.lay_main_data);
        if (lay.getHeight() > 0) {
            mLayoutPending = false;
            updateWaveBg(topLevel);
        } else {
            mLayoutPending = true;
            // Listeners are never removed; once one has applied, mLayoutPending is false and every
            // later layout change is ignored until update() sets it again.
            lay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mLayoutPending) {
                        if (v.getHeight() > 0) {
                            mLayoutPending = false;
                            updateWaveBg(topLevel);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the next reminder's clock text, or hides that area when DataController returns null;
     * ordinary minute ticks call it on its own.
     */
    private void updateNextReminder() {
        View nextView = findViewById(R.id.lay_main_next);
        String nextClock = mDc.getNextReminderClock(this);
        if (nextClock == null) {
            nextView.setVisibility(View.INVISIBLE);
        } else {
            nextView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_main_next)).setText(nextClock);
        }
    }

    private void updatePads() {
        for (int i = 0; i < SIB_PAD_IDS.length; i++) {
            SImageButton btn = findViewById(SIB_PAD_IDS[i]);
            // Cup.getDrawableRes returns 0 when it has no drawable for the stored icon, and such
            // pads show img_cup_more.
            int id = Cup.getDrawableRes(Configs.getPadIcon(i));
            if (id != 0) {
                btn.setImageResource(id);
            } else {
                btn.setImageResource(R.drawable.img_cup_more);
            }
        }
        for (int i = 0; i < TV_PAD_IDS.length; i++) {
            TextView tv = findViewById(TV_PAD_IDS[i]);
            int ml = Configs.getPadMl(i);
            // Pads with 0 or negative ml show an empty label rather than a number.
            String s = "";
            if (ml > 0) s += ml;
            tv.setText(s);
        }
    }

    /**
     * Sizes the water bar to topLevel percent of the data area, e.g. 1200 px at 37 gives 1200 * 37
     * / 100 = 444 px, restarts the wave loop, and animates the rise from mCurLevel.
     */
    private void updateWaveBg(int topLevel) {
        log("updateWaveBg");

        mWavePlaying = true;
        waveEffect();
        int dataHeight = findViewById(R.id.lay_main_data).getHeight();
        int bgHeight = dataHeight * topLevel / 100;
        View waterBar = findViewById(R.id.lay_main_water_bar);
        ViewGroup.LayoutParams params = waterBar.getLayoutParams();
        params.height = bgHeight;
        waterBar.setLayoutParams(params);
        // Stored before levelEffect, which reads mTopLevel for both its skip test and its scale
        // ratio.
        mTopLevel = topLevel;
        levelEffect(bgHeight);
    }

    /**
     * Moves five wave layers across the screen in one 50-second set, and through its end listener
     * starts a new set each time one ends, as long as mWavePlaying stays true.
     */
    private void waveEffect() {
        if (!mWavePlaying) return;

        log("waveEffect");

        if (mWaveAnimatorSet != null) {
            // Without its listener, the cancel does not start a second loop.
            mWaveAnimatorSet.removeAllListeners();
            mWaveAnimatorSet.cancel();
            mWaveAnimatorSet = null;
        }

        View waveA = findViewById(R.id.lay_main_wave_a);
        View waveB = findViewById(R.id.lay_main_wave_b);
        View waveC = findViewById(R.id.lay_main_wave_c);
        View waveD = findViewById(R.id.lay_main_wave_d);
        View waveA0 = findViewById(R.id.lay_main_wave_a0);
        // Each layer moves 4 widths to the right, starting at 0, -1, -2, -3 and -4 widths, so the
        // layers keep the same one-width offsets from each other throughout; with a width of 300,
        // layer B moves from -300 to 900.
        int waveWidth = waveA.getWidth();

        mWaveAnimatorSet = new AnimatorSet();
        Collection<Animator> animators = new ArrayList<>();
        ObjectAnimator oa1 = new ObjectAnimator();
        oa1.setTarget(waveA);
        oa1.setPropertyName("translationX");
        oa1.setFloatValues(0, waveWidth * 4);
        animators.add(oa1);

        ObjectAnimator oa2 = new ObjectAnimator();
        oa2.setTarget(waveB);
        oa2.setPropertyName("translationX");
        oa2.setFloatValues(-waveWidth, waveWidth * 3);
        animators.add(oa2);

        ObjectAnimator oa3 = new ObjectAnimator();
        oa3.setTarget(waveC);
        oa3.setPropertyName("translationX");
        oa3.setFloatValues(-waveWidth * 2, waveWidth * 2);
        animators.add(oa3);

        ObjectAnimator oa4 = new ObjectAnimator();
        oa4.setTarget(waveD);
        oa4.setPropertyName("translationX");
        oa4.setFloatValues(-waveWidth * 3, waveWidth);
        animators.add(oa4);

        ObjectAnimator oa5 = new ObjectAnimator();
        oa5.setTarget(waveA0);
        oa5.setPropertyName("translationX");
        oa5.setFloatValues(-waveWidth * 4, 0);
        animators.add(oa5);

        // The interpolator applies to every child, so all layers speed up and slow down together
        // and keep their spacing.
        mWaveAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mWaveAnimatorSet.setDuration(50000);
        mWaveAnimatorSet.removeAllListeners();
        // On a normal end this clears the field and calls waveEffect again; after onPause the flag
        // makes that call return.
        mWaveAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mWaveAnimatorSet = null;
                waveEffect();
            }
        });
        mWaveAnimatorSet.playTogether(animators);
        mWaveAnimatorSet.start();
    }

    /**
     * Animates the water bar and the wave layers from the fill of the last finished rise up to
     * mTopLevel over one second; waveHeight is the bar's new height in pixels.
     */
    private void levelEffect(int waveHeight) {
        if (mLevelAnimatorSet != null) {
            mLevelAnimatorSet.removeAllListeners();
            mLevelAnimatorSet.cancel();
            mLevelAnimatorSet = null;
        }
        // Nothing animates when the target is 0 or is not above the current level, so a drop in
        // level just shows the bar at its new size.
        if (mTopLevel <= 0 || mCurLevel >= mTopLevel) {
            return;
        }

        View waveA = findViewById(R.id.lay_main_wave_a);
        View waveB = findViewById(R.id.lay_main_wave_b);
        View waveC = findViewById(R.id.lay_main_wave_c);
        View waveD = findViewById(R.id.lay_main_wave_d);
        View waveA0 = findViewById(R.id.lay_main_wave_a0);
        View bar = findViewById(R.id.lay_main_water_bar);

        mLevelAnimatorSet = new AnimatorSet();
        // k is the old level as a fraction of the new one, e.g. mCurLevel 20 and mTopLevel 50 give
        // 0.4, so the bar's scale runs from 0.4 to 1.0.
        float k = mCurLevel;
        k = k / mTopLevel;
        Collection<Animator> animators = new ArrayList<>();
        ObjectAnimator oa0 = new ObjectAnimator();
        // The pivot sits at the bar's bottom edge (its new height), so the scaling grows the bar
        // upward from the bottom.
        bar.setPivotY(waveHeight);
        oa0.setTarget(bar);
        oa0.setPropertyName("ScaleY");
        oa0.setFloatValues(k, 1.0f);
        animators.add(oa0);

        ObjectAnimator oa1 = new ObjectAnimator();
        oa1.setTarget(waveA);
        oa1.setPropertyName("TranslationY");
        // The waves start lowered by the part of the bar not yet shown, e.g. 600 px * (1 - 0.4) =
        // 360 px, and rise to 0 in step with the top of the bar.
        oa1.setFloatValues(waveHeight * (1.0f - k), 0);
        animators.add(oa1);

        ObjectAnimator oa2 = new ObjectAnimator();
        oa2.setTarget(waveB);
        oa2.setPropertyName("TranslationY");
        oa2.setFloatValues(waveHeight * (1.0f - k), 0);
        animators.add(oa2);

        ObjectAnimator oa3 = new ObjectAnimator();
        oa3.setTarget(waveC);
        oa3.setPropertyName("TranslationY");
        oa3.setFloatValues(waveHeight * (1.0f - k), 0);
        animators.add(oa3);

        ObjectAnimator oa4 = new ObjectAnimator();
        oa4.setTarget(waveD);
        oa4.setPropertyName("TranslationY");
        oa4.setFloatValues(waveHeight * (1.0f - k), 0);
        animators.add(oa4);

        ObjectAnimator oa5 = new ObjectAnimator();
        oa5.setTarget(waveA0);
        oa5.setPropertyName("TranslationY");
        oa5.setFloatValues(waveHeight * (1.0f - k), 0);
        animators.add(oa5);

        mLevelAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mLevelAnimatorSet.setDuration(1000);
        mLevelAnimatorSet.removeAllListeners();
        // Removed before each cancel, so an interrupted rise keeps mCurLevel and the next rise
        // starts from there.
        mLevelAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mLevelAnimatorSet = null;
                mCurLevel = mTopLevel;
            }
        });
        mLevelAnimatorSet.playTogether(animators);
        mLevelAnimatorSet.start();
    }

    /**
     * Integer percent capped at 100; a goal of 0 with a non-negative total returns 100 before the
     * division is reached.
     */
    private int getPercent(int current, int goal) {
        if (current >= goal) return 100;
        return current * 100 / goal;
    }

    private void onButtonClick(final int index) {
        if (index < 0 || index >= SIB_PAD_IDS.length) return;
        mCurBtnIndex = index;
        int iconId = Configs.getPadIcon(index);
        // A pad whose stored icon is negative opens the setup dialog instead of the drink dialog.
        if (iconId < 0) {
            openCupSetupDialog(index);
        } else {
            Cup cup = new Cup();
            cup.iconId = iconId;
            cup.ml = Configs.getPadMl(index);
            DrinkDialog.showDialog(this, cup, new DrinkDialog.OnEventListener() {
                @Override
                public int onDrinkDone(Cup cup) {
                    // The returned percentage goes back to the dialog.
                    return drinkDone(cup);
                }

                @Override
                public void onDismiss(int cause, Cup cup) {
                    // The edit button leads to the cup setup dialog
                    if (cause == DrinkDialog.CAUSE_TO_EDIT) {
                        openCupSetupDialog(index);
                    } else {
                        // Any other dismissal clears the open-pad marker; the edit path doesn't
                        // need to, because openCupSetupDialog sets it again.
                        mCurBtnIndex = -1;
                    }
                }
            });
        }
    }

    /**
     * Opens the setup dialog filled with the pad's stored icon and ml; both the long press and the
     * drink dialog's edit button lead here.
     */
    private void openCupSetupDialog(final int index) {
        if (index < 0 || index >= SIB_PAD_IDS.length) return;
        mCurBtnIndex = index;
        Cup cup = new Cup();
        cup.iconId = Configs.getPadIcon(index);
        cup.ml = Configs.getPadMl(index);
        CupSetupDialog.showDialog(MainActivity.this, cup, new CupSetupDialog.OnEventListener() {
            @Override
            public void onDismiss(Cup cup) {
                // Saves only a cup with an icon (iconId >= 0), at the pad index held in
                // mCurBtnIndex rather than the captured index; it then schedules the upload and
                // redraws the pads.
                if (mCurBtnIndex >= 0 && mCurBtnIndex < SIB_PAD_IDS.length && cup.iconId >= 0) {
                    Configs.setPadIcon(mCurBtnIndex, cup.iconId);
                    Configs.setPadMl(mCurBtnIndex, cup.getMl());
                    uploadParams();
                    updatePads();
                }
                // Cleared on every dismissal, whether the cup was saved or not.
                mCurBtnIndex = -1;
            }
        });
    }

    /**
     * Records the drink, refreshes the notification, the widgets and the screen, and returns the
     * new percentage of the goal.
     */
    private int drinkDone(Cup cup) {
        // Same goal rule as update(): the daily goal, or the rounded recommended goal when the
        // daily goal is 0 or less.
        int recomendedWater = Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight());
        recomendedWater = recomendedWater / Configs.GOAL_STEP;
        recomendedWater = recomendedWater * Configs.GOAL_STEP;
        int goal = Configs.getDailyGoal();
        if (goal <= 0) {
            goal = recomendedWater;
        }
        mDc.addRecord(cup.iconId, cup.getMl(), goal);
        mDc.updateServiceNotification(MainActivity.this);
        DataController.updateWidgets(MainActivity.this);
        // Read after addRecord, so the new drink is counted; e.g. a total of 1800 against 2000
        // returns 90, and 2100 returns 100.
        int total = mDc.getTodayTotal();
        update();
        return getPercent(total, goal);
    }

    /**
     * Debounces uploads: each call cancels the pending run and posts a new one 1 s later, so
     * several quick pad edits lead to a single Params.upload.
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
     * Receiver for clock broadcasts and the alarm service's minute tick; each action is first
     * mapped to an event number, and the event is then handled.
     */
    private class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<MainActivity> mHostRef;

        public BasicReceiver(MainActivity activity) {
            mHostRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                final MainActivity activity = mHostRef.get();
                if (DEBUG) Log.d(TAG, "Broadcast " + intent.getAction() + " received");
                int eventId = -1;
                // Unmatched actions leave eventId at -1, which the second switch ignores.
                switch (intent.getAction()) {
                    case Intent.ACTION_TIME_TICK:
                        eventId = 0;
                        break;
                    case Intent.ACTION_TIME_CHANGED:
                        eventId = 1;
                        break;
                    case Intent.ACTION_DATE_CHANGED:
                        eventId = 2;
                        break;
                    case SAlarmService.ACTION_MINUTE_TICK:
                        eventId = 3;
                        break;
                    default:
                        break;
                }
                switch (eventId) {
                    case 0:
                        // A TIME_TICK arrives each minute; when the day value differs from
                        // mCurDepoch the whole screen is refreshed, otherwise only the
                        // next-reminder text.
                        int depoch = SDateTime.getDepoch(0);
                        if (depoch != mCurDepoch) {
                            if (DEBUG) log("Date changed");
                            mCurDepoch = depoch;
                            activity.update();
                        } else {
                            activity.updateNextReminder();
                        }
                        // On every tick a notification check runs and the alarm service is started
                        // again.
                        DataController.checkForNotification(activity);
                        mAlarmService.start();
                        break;
                    case 1:
                    case 2:
                        // Clock and date changes redraw the whole screen without updating
                        // mCurDepoch.
                        activity.update();
                        break;
                    case 3:
                        // The alarm service's own tick runs only the notification check and the
                        // restart.
                        DataController.checkForNotification(activity);
                        mAlarmService.start();
                        break;
                }
            }
        }
    }

    private void registerBasicReceiver() {
        // onPause unregisters and drops the receiver, so each resume registers a new one.
        if (mBasicReceiver == null)
            mBasicReceiver = new BasicReceiver(this);
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is only delivered to receivers registered in code, as this one is.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    private void initServices() {
        if (SBuild.isLollipop()) {
            // On Lollipop and later, a job is scheduled whose start runs the notification check
            // only when MainService, looked up by class name, is not running; a false result from
            // schedule is only logged.
            if (!NotifyJobService.schedule(this, new SJobServiceBase.EventHandler() {
                @Override
                public void onStart(Context context) {
                    if (SService.isRunning(context, "com.pridator.drinkwaterreminder.MainService")) {
                        log("Service com.pridator.drinkwaterreminder.MainService is running.");
                    } else {
                        DataController.checkForNotification(context);
                    }
                }

                @Override
                public void onStop() {
                }
            })) {
                log("系统未能初始化JobScheduler！");
            }
        } else {
            Log.e(TAG, "系统不支持JobScheduler！");
        }

        // Created on every API level; onResume starts it and onDestroy stops it.
        mAlarmService = new SAlarmService(this);
    }

    /**
     * Debug-only logging that stays silent while DEBUG is false.
     */
    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }
}
