/*
 * Loads the URL passed in EXTRA_URL_TO_OPEN in a JavaScript-enabled WebView and returns the first
 * navigated URL that starts with the EXTRA_REDIRECT prefix. The URL comes back with RESULT_OK
 * under the "data" extra, and the activity finishes. A progress bar and text show while each page
 * loads and are hidden when it finishes.
 */
package com.ixdetor.android.ixdetor.googledrive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdetor.android.ixdetor.R;

import us.zaped.android.util.log.L;

public class ActivityWebViewGD extends AppCompatActivity {

    String TAG = "ActivityWebViewGD";

    public static final String EXTRA_REDIRECT = "extra1";
    public static final String EXTRA_URL_TO_OPEN = "url to open";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_gd);
        String url = getIntent().getStringExtra(EXTRA_URL_TO_OPEN);
        L.d(TAG, "url: " + url);

        WebView webview = (WebView)findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
                findViewById(R.id.text).setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progressBar2).setVisibility(View.GONE);
                findViewById(R.id.text).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.d(TAG, "url: " + url);
                // Return the url once it starts with the expected redirect
                String redirect = getIntent().getStringExtra(EXTRA_REDIRECT);
                if (redirect != null && url.startsWith(redirect)) {
                    Intent i = new Intent();
                    i.putExtra("data", url);
                    setResult(RESULT_OK, i);
                    finish();
                }
                // False lets the WebView load the URL itself, whether or not it matched; a match
                // has already set the result and called finish.
                return false;
            }
        });
    }

}
