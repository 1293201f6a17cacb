// Stand-in for Google Sign-In: nobody is ever signed in; every sign-in is cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    // The SDK's status code for a sign-in the user cancelled.
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Task.forException(new ApiException(SIGN_IN_CANCELLED));
    }
}
