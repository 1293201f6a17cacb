/*
 * Starts MainService in onStart and then closes itself straight after the first onResume, so it
 * shows its layout only briefly. The finish is posted through a Handler rather than called
 * directly, so it runs after onResume has returned.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class ServiceActivity extends AppCompatActivity {
    private static final boolean DEBUG = false;
    private static final String TAG = "ServiceActivity";

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("Try start MainService.");
        MainService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler = new Handler();
        // Posting delays finish until the current lifecycle callback has completed.
        mHandler.post(mRunnableFinish);
    }

    private Runnable mRunnableFinish = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private static void log(String s) {
    }
}
