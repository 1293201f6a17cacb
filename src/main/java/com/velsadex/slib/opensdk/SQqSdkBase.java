/*
 * Defines the QQ sign-in contract the login screens call through SUserAcc.qq: set a handler, start
 * signIn, forward activity results so the flow can finish, and call logout to sign out.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;

import com.velsadex.slib.activity.SActivityBase;

/**
 * QQ sign-in, as the login screens use it. The library's QQ SDK wrapper implements it.
 */
public abstract class SQqSdkBase {

    public interface EventHandler {
        void onLoggedIn();

        /**
         * The failure reason and message are passed through as strings from the implementation.
         */
        void onError(String reason, String msg);
    }

    /**
     * Passes on the results of the QQ login screens.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void signIn(SActivityBase host);

    public abstract void logout(Context context);

    public abstract void setEventHandler(EventHandler eventHandler);
}
