// Stand-in for Google Sign-In: the sign-in screen is a stand-in that cancels at once.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(mContext, SignInCancelledActivity.class);
    }

    // Nobody is signed in, so there is nothing to sign out.
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
