/*
 * Holds the signed-in account and copies it to and from one private preferences file. init must
 * run before load or save, since both do nothing while the preferences are unset. Several screens
 * share this state by each loading their own instance, changing fields, and saving, so the last
 * save wins. clear followed by save logs the account out.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.opensdk.SQqSdkBase;

/**
 * The signed-in account, kept in its own preferences file. The instance fields are named after
 * the server's JSON keys, since Gson fills them from a reply's body; id 0 means logged out.
 * Strings are never null: "" when unset, also after save() of a reply that held nulls.
 */
public class SUserAcc {
    private static final String PREFS_NAME = "user_acc";

    /**
     * Stays null until init runs, and both load and save check for that.
     */
    private static SharedPreferences sSp;
    private static int sDefAvatar = 0;

    // The QQ sign-in the login screens use; set by the host before they start.
    public static SQqSdkBase qq;

    public long id = 0;
    public String token = "";
    // Sign-in type: "" for email, "wx", "qq" or "gg".
    public String type = "";
    public String uname = "";
    public String email = "";
    public String phone = "";
    public String avatar = "";
    public int gender = 0;
    public String birthday = "";
    public String signature = "";
    // The account's settings JSON.
    public String params = "";
    // The third-party sign-in's id, token, name, gender and avatar URL.
    public String siid = "";
    public String sitoken = "";
    public String siname = "";
    public int sigender = 0;
    public String siavatar = "";

    /**
     * Uses the application context, so the preferences object stays valid after the calling screen
     * goes away.
     */
    static void init(Context context) {
        sSp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setDefAvatar(int drawableRes) {
        sDefAvatar = drawableRes;
    }

    /**
     * Reads the stored account; leaves the defaults when nothing is stored.
     */
    public void load() {
        // Without init the fields keep their defaults, so id stays 0 and the account reads as
        // logged out.
        if (sSp == null) return;
        id = sSp.getLong("id", 0);
        token = sSp.getString("token", "");
        type = sSp.getString("type", "");
        uname = sSp.getString("uname", "");
        email = sSp.getString("email", "");
        phone = sSp.getString("phone", "");
        avatar = sSp.getString("avatar", "");
        gender = sSp.getInt("gender", 0);
        birthday = sSp.getString("birthday", "");
        signature = sSp.getString("signature", "");
        params = sSp.getString("params", "");
        siid = sSp.getString("siid", "");
        sitoken = sSp.getString("sitoken", "");
        siname = sSp.getString("siname", "");
        sigender = sSp.getInt("sigender", 0);
        siavatar = sSp.getString("siavatar", "");
    }

    /**
     * Stores this account in place of the stored one; a new SUserAcc saved wipes it.
     */
    public void save() {
        if (sSp == null) return;
        // Fields filled from a reply can hold null. They are normalised before writing, so the
        // object itself and any later load never see null strings.
        token = nonNull(token);
        type = nonNull(type);
        uname = nonNull(uname);
        email = nonNull(email);
        phone = nonNull(phone);
        avatar = nonNull(avatar);
        birthday = nonNull(birthday);
        signature = nonNull(signature);
        params = nonNull(params);
        siid = nonNull(siid);
        sitoken = nonNull(sitoken);
        siname = nonNull(siname);
        siavatar = nonNull(siavatar);
        // All keys are written in one edit, so a stored account is always replaced whole. apply
        // updates the in-memory preferences at once and writes to disk in the background.
        sSp.edit()
                .putLong("id", id)
                .putString("token", token)
                .putString("type", type)
                .putString("uname", uname)
                .putString("email", email)
                .putString("phone", phone)
                .putString("avatar", avatar)
                .putInt("gender", gender)
                .putString("birthday", birthday)
                .putString("signature", signature)
                .putString("params", params)
                .putString("siid", siid)
                .putString("sitoken", sitoken)
                .putString("siname", siname)
                .putInt("sigender", sigender)
                .putString("siavatar", siavatar)
                .apply();
    }

    /**
     * Resets this object to a logged-out account; save() stores that.
     */
    public void clear() {
        id = 0;
        // This resets every string field, so a cleared object that is then saved overwrites every
        // stored key.
        token = type = uname = email = phone = avatar = birthday = signature = params = "";
        siid = sitoken = siname = siavatar = "";
        gender = sigender = 0;
    }

    public String getUname() {
        return uname;
    }

    /**
     * Shows the avatar in iv: the default avatar when there is none, else the image at its URL
     * (a relative URL is taken from the group's server).
     */
    public void showAvatarImage(Activity host, ImageView iv) {
        if (host == null || iv == null) return;
        if (avatar == null || avatar.isEmpty()) {
            iv.setImageResource(sDefAvatar);
            return;
        }
        // The address is the prefix that getResUrl returns for this avatar with the avatar string
        // appended. Glide shows the default image while loading and if the load fails.
        String url = SAppInfo.getResUrl(host, avatar) + avatar;
        Glide.with(host).load(url)
                .apply(new RequestOptions().placeholder(sDefAvatar).error(sDefAvatar))
                .into(iv);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
