// Stand-in for the Google Sign-In screen: it finishes at once, cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

public class SignInCancelledActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
