/*
 * Opens a titled WebView screen from the extras set by startActivity. The title goes into the bar,
 * the back button finishes, and the page URL is loaded into the WebView. The open button is wired
 * only when an external URL came in; otherwise it is hidden.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SNet;

/**
 * In-app web page under a title bar: file:///android_asset pages and http(s) pages. Links stay in
 * the page's own view. A non-empty external URL shows a button that opens it in the system browser.
 */
public class SBrowserActivity extends SActivityBase {
    /**
     * Extra keys shared by startActivity and onCreate, so the two must use the same names.
     */
    private static final String EXTRA_TITLE = "EXTRA_BROWSER_TITLE";
    private static final String EXTRA_URL = "EXTRA_BROWSER_URL";
    private static final String EXTRA_EXTERNAL_URL = "EXTRA_BROWSER_EXTERNAL_URL";

    /**
     * @param text        unused: every caller passes ""
     * @param externalUrl opened in the system browser from the title bar; "" hides that button
     */
    public static void startActivity(SActivityBase from, String title, String url, String text, String externalUrl) {
        Intent intent = new Intent(from, SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_EXTERNAL_URL, externalUrl);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_bra_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_browser);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.slib_bra_tv_title)).setText(intent.getStringExtra(EXTRA_TITLE));

        findViewById(R.id.slib_bra_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final String externalUrl = intent.getStringExtra(EXTRA_EXTERNAL_URL);
        View vOpen = findViewById(R.id.slib_bra_sib_open);
        // A missing extra gives null and an empty one gives ""; both hide the button.
        if (externalUrl == null || externalUrl.isEmpty()) {
            vOpen.setVisibility(View.GONE);
        } else {
            vOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SNet.openBrowser(SBrowserActivity.this, externalUrl);
                }
            });
        }

        WebView wv = findViewById(R.id.slib_bra_wv_page);
        // A plain WebViewClient makes the WebView load followed links itself; with no client set,
        // they are handed to another app.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(intent.getStringExtra(EXTRA_URL));
    }
}
