/*
 * First-run setup screen for height, weight, daily water goal, wake-up time and sleeping time.
 * Each row opens a picker whose listener writes the value into Configs, schedules a delayed
 * parameter upload, and refreshes the shown values through update. Uploads are debounced: each
 * change replaces the pending Handler post, so only the last change within one second runs
 * Params.upload. The start button clears the guide flag and finishes the activity, and
 * disableBackKey is set before super.onCreate.
 */
package com.pridator.drinkwaterreminder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.utils.SDateTime;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends SActivityBase {
	private static final String TAG = "GuideActivity";
	private static final boolean DEBUG = false;

    private Handler mHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	adActivityClass = SAdActivity.class;
    	disableBackKey = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.lay_guide_height).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openHeightDialog();
			}
		});
        findViewById(R.id.lay_guide_weight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openWeightDialog();
			}
		});
        findViewById(R.id.lay_guide_goal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openGoalDialog();
			}
		});
        findViewById(R.id.lay_guide_wake_up_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openWakeUpTimeDialog();
			}
		});
        findViewById(R.id.lay_guide_sleeping_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSleepingTimeDialog();
			}
		});
        findViewById(R.id.stb_guide_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning the guide flag off and finishing is the exit path wired on this screen.
				Configs.setGuideOn(false);
				GuideActivity.this.finish();
			}
		});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Refreshes on every resume, so values changed in Configs while the activity was paused
    	// are shown.
    	setupSystemBars(this, R.id.lay_guide_status_bar, R.id.lay_guide_navigation_bar);
    	update();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending upload, so a change made within the last second before destruction is
        // not uploaded by this screen.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log("requestCode " + requestCode);
		// Only this request and result code pair stores the returned text as the notify phrase. It
		// uploads at once, bypassing the debounce.
		if (requestCode == 10020 && resultCode == 1) {
            Configs.setNotifyPhrase(data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT));
            Params.upload(this);
		}
	}

    @Override
	protected void onAccParamsUpdated(String paramsJson) {
		log("onAccParamsUpdated " + (paramsJson == null ? "NULL" : paramsJson));
		Params.accParamsUpdated(this, paramsJson);
	}

    private static void log(String message) {
	}

	/**
	 * Fills every row from Configs. The recommended goal is rounded down to a multiple of
	 * GOAL_STEP by integer division; with a step of 100, 2130 becomes 2100. A stored goal of 0 or
	 * less counts as unset and shows that recommendation. Weight is shown truncated to whole
	 * kilograms.
	 */
	private void update() {
    	int height = Configs.getHeight();
    	float weight = Configs.getWeight();
    	int recommendedGoal = Configs.getRecomendedDailyGoal(height, weight) / Configs.GOAL_STEP * Configs.GOAL_STEP;
        ((TextView)findViewById(R.id.tv_guide_height)).setText(height + getString(R.string.cm));
        ((TextView)findViewById(R.id.tv_guide_weight)).setText(((int)weight) + getString(R.string.kg));
        TextView tv = findViewById(R.id.tv_guide_goal);
        int goal = Configs.getDailyGoal();
        if (goal <= 0) goal = recommendedGoal;
        tv.setText(goal + getString(R.string.unit_ml));
        tv = findViewById(R.id.tv_guide_wake_up_time);
        int minutes = Configs.getWakeUpTime();
        tv.setText(SDateTime.getClockString(this, minutes));
        tv = findViewById(R.id.tv_guide_sleeping_time);
        minutes = Configs.getSleepingTime();
        tv.setText(SDateTime.getClockString(this, minutes));
    }

	/**
	 * Height picker from 50 to 220 cm. Each change is saved immediately, then the upload is
	 * scheduled and the screen refreshed.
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
			public void onValueChanged(SNumberPickerDlg dialog, int oldValue, int newValue) {
				Configs.setHeight(newValue);
				uploadParams();
				update();
			}

			@Override
			public String getDisplayValue(int value) {
        		return value + getString(R.string.cm);
			}

			@Override
			public String getMessage(int value) {
				return null;
			}
		};
		infos.add(info);
		SNumberPickerDlg.showDialog(this, infos);
	}
	
	private void openWeightDialog() {
		List<SNumberPickerDlg.Info> infos = new ArrayList<>();
		SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
    	info.title = getString(R.string.weight);
    	info.minValue = 20;
    	info.maxValue = 200;
    	// The weight is truncated to whole kilograms for the picker, so saving any value stores a
    	// whole number.
    	info.value = (int)Configs.getWeight();
    	info.listener = new SNumberPickerDlg.OnEventListener() {			
			@Override
			public void onValueChanged(SNumberPickerDlg dialog, int oldValue, int newValue) {
				Configs.setWeight(newValue);
				uploadParams();
				update();
			}

			@Override
			public String getDisplayValue(int value) {
        		return value + getString(R.string.kg);
			}
			
			@Override
			public String getMessage(int value) {
				return null;
			}
		};
		infos.add(info);
		SNumberPickerDlg.showDialog(this, infos);
	}
	
	/**
	 * The goal picker works in GOAL_STEP units from 20 to 180. The shown goal is divided by the
	 * step, and a chosen value is multiplied back; with a step of 50, picking 40 stores 2000 ml.
	 */
	private void openGoalDialog() {
		List<SNumberPickerDlg.Info> infos = new ArrayList<>();
		SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
		int height = Configs.getHeight();
		float weight = Configs.getWeight();
		final int recommendedGoal = Configs.getRecomendedDailyGoal(height, weight) / Configs.GOAL_STEP * Configs.GOAL_STEP;
    	info.title = getString(R.string.daily_goal);
    	info.minValue = 20;
    	info.maxValue = 180;
    	int goal = Configs.getDailyGoal();
    	if (goal <= 0) goal = recommendedGoal;
    	info.value = goal / Configs.GOAL_STEP;
    	info.listener = new SNumberPickerDlg.OnEventListener() {			
			@Override
			public void onValueChanged(SNumberPickerDlg dialog, int oldValue, int newValue) {
				Configs.setDailyGoal(newValue * Configs.GOAL_STEP);
				uploadParams();
				// Only the goal change also refreshes the service notification and the widgets.
				DataController.getInstance(GuideActivity.this).updateServiceNotification(GuideActivity.this);
		        DataController.updateWidgets(GuideActivity.this);
				update();
			}

			@Override
			public String getDisplayValue(int value) {
				// Marks the option equal to the rounded recommendation with " *".
				int recommendedValue = recommendedGoal / Configs.GOAL_STEP;
				String text = (value * Configs.GOAL_STEP) + getString(R.string.unit_ml);
				return recommendedValue == value ? text + " *" : text;
			}
			
			@Override
			public String getMessage(int value) {
				return getString(R.string.goal_tip);
			}
		};
		infos.add(info);
		SNumberPickerDlg.showDialog(this, infos);
	}
	
    /**
     * Times are stored as minutes since midnight. For example, 450 splits into hour 7 and minute
     * 30, and 7 * 60 + 30 rebuilds 450.
     */
    private void openWakeUpTimeDialog() {
    	STimePickerDlg.showDialog(this, 
    		Configs.getWakeUpTime() / 60, 
    		Configs.getWakeUpTime() % 60, 
    		new STimePickerDlg.OnTimeSetListener() {
				@Override
				public void onTimeSet(int hour, int minute) {
					Configs.setWakeUpTime(hour * 60 + minute);
					uploadParams();
					update();
				}
			}
    	);
    }
    
    private void openSleepingTimeDialog() {
    	STimePickerDlg.showDialog(this, 
    		Configs.getSleepingTime() / 60, 
    		Configs.getSleepingTime() % 60, 
        	new STimePickerDlg.OnTimeSetListener() {
				@Override
				public void onTimeSet(int hour, int minute) {
					Configs.setSleepingTime(hour * 60 + minute);
					uploadParams();
					update();
				}
			}
	   	);
    }

	/**
	 * Clears mHandler before uploading, so the next uploadParams call sees no pending post.
	 */
	private Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.upload(GuideActivity.this);
        }
    };

	/**
	 * Restarts the one-second delay on every change by removing any pending post and posting again
	 * on a new Handler.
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
	 * A null activity is ignored. The result comes back under MainActivity.REQUEST_CODE_GUIDE.
	 */
	public static void startActivityForResult(SActivityBase activity) {
		if (activity != null) {
			Intent intent = new Intent(activity, GuideActivity.class);
			activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_GUIDE);
		}
	}
}
