/*
 * Shows links to the user terms and the privacy policy, opens each in the in-app browser, and
 * returns result 2 when the user leaves by the back button.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

public class STermsOfUseActivity extends SActivityBase {
    private static final String TAG = "STermsOfUseActivity";
    static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it already holds while the base class's onCreate runs.
        passwordProtectLayResId = R.id.slib_tua_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_terms_of_use);

        findViewById(R.id.slib_tua_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(2);
                finish();
            }
        });

        findViewById(R.id.slib_tua_lay_user_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.slib_user_terms);
                // The query names the page and adds the app's group id, its package name and the
                // language, and SHttpApi.url processes the whole string before use; the browser
                // gets the same URL twice.
                String url = SHttpApi.url("http://www.lib-vendor.example/api/groups/web?page=user_terms" +
                        "&gid=" + SAppInfo.getGroupId(STermsOfUseActivity.this) +
                        "&pkg=" + STermsOfUseActivity.this.getApplicationInfo().packageName +
                        "&lang=" + SAppInfo.getLang());
                SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", url);
            }
        });

        findViewById(R.id.slib_tua_lay_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.slib_privacy_policy);
                // Same request as the user terms link, except that it names the privacy page.
                String url = SHttpApi.url("http://www.lib-vendor.example/api/groups/web?page=privacy" +
                        "&gid=" + SAppInfo.getGroupId(STermsOfUseActivity.this) +
                        "&pkg=" + STermsOfUseActivity.this.getApplicationInfo().packageName +
                        "&lang=" + SAppInfo.getLang());
                SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", url);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static void log(String s) {
    }
}
