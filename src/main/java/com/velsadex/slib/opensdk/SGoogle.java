/*
 * Wraps Google Sign-In in a process-wide instance that asks for the user's email. signIn shows a
 * tip view and launches the sign-in screen from the host activity. The host must forward its
 * onActivityResult here. There the result hides the tip, is saved as an SUserAcc of type "gg" and
 * is reported to the registered EventHandler. setEventHandler must be called before the result
 * arrives, or success and failure pass with no callback.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;

public class SGoogle {
    private static final boolean DEBUG = false;
    private static final String TAG = "SGoogle";

    /**
     * Request code that ties the sign-in activity result back to this class; onActivityResult
     * ignores any other code.
     */
    private static final int REQUEST_SIGN_IN = 9997;

    private static SGoogle sGoogle;

    private GoogleSignInClient mGoogleSignInClient;

    private EventHandler mEventHandler;

    private View mTipView;

    public interface EventHandler {
        void onLoggedIn();
        void onError(String reason, String msg);
    }

    /**
     * Built once from the first caller's context; contexts passed in later calls are ignored.
     */
    public static SGoogle getInstance(Context context) {
        if (sGoogle == null) sGoogle = new SGoogle(context);
        return sGoogle;
    }

    private SGoogle(Context context) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
    }

    /**
     * Only logs an account cached from an earlier sign-in; it does not report it to the handler.
     */
    public void onStart(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) log("GoogleSignInAccount " + account);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public void signIn(SActivityBase context) {
        if (context == null) return;
        // The host's layout must contain this view, which stays visible until handleSignInResult
        // hides it.
        mTipView = context.findViewById(R.id.slib_login_tv_gg_info);
        mTipView.setVisibility(View.VISIBLE);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        context.startActivityForResult(signInIntent, REQUEST_SIGN_IN);
    }

    public void logout() {
        mGoogleSignInClient.signOut();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if (mTipView != null) {
            mTipView.setVisibility(View.GONE);
            mTipView = null;
        }
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and its status
            // code becomes the message sent to onError.
            GoogleSignInAccount acc = completedTask.getResult(ApiException.class);
            if (acc != null) {
                String personName = acc.getDisplayName();
                String personGivenName = acc.getGivenName();
                String personFamilyName = acc.getFamilyName();
                String personEmail = acc.getEmail();
                String personId = acc.getId();
                // Stays empty when the account has no photo URL.
                String personPhoto = "";
                if (acc.getPhotoUrl() != null) personPhoto = acc.getPhotoUrl().toString();
                log("handleSignInResult: personName " + personName +
                        " personGivenName " + personGivenName +
                        " personFamilyName " + personFamilyName +
                        " personEmail " + personEmail +
                        " personId " + personId +
                        " personPhoto " + personPhoto);

                SUserAcc userAcc = new SUserAcc();
                userAcc.type = "gg";
                userAcc.siid = personId;
                // No server token is requested, so a fixed placeholder is stored.
                userAcc.sitoken = "unknown";
                userAcc.siname = personName;
                userAcc.email = personEmail;
                userAcc.siavatar = personPhoto;
                userAcc.save();
                if (mEventHandler != null) mEventHandler.onLoggedIn();
            } else {
                if (mEventHandler != null) mEventHandler.onError("error", "no account info");
            }
        } catch (ApiException e) {
            log("signInResult:failed code=" + e.getStatusCode());
            if (mEventHandler != null) mEventHandler.onError("error", e.getStatusCode() + "");
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String str) {
    }
}
