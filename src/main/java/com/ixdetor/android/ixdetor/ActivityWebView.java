/*
 * Shows a web page in a WebView and turns a download the page starts into a saved file handed back
 * to the caller. onCreate hooks a download listener before loading the page. Each download runs on
 * an AsyncTask that copies the file into the app's files directory in the background, then sets
 * the result and closes the screen on the UI thread.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

import us.zaped.android.util.log.L;

/**
 * Opens the page at the "url" extra. The first file the page downloads is saved in the app's
 * files and its path handed back as the "filepath" extra.
 */
public class ActivityWebView extends Activity {
    private static final String TAG = "ActivityWebView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = (WebView) findViewById(R.id.webview);
        // With a plain WebViewClient set, links the page follows load inside this WebView instead
        // of being handed to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, final String contentDisposition,
                                        final String mimetype, long contentLength) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // The name comes from URLUtil.guessFileName, so a later download with the
                        // same name overwrites the earlier file.
                        File file = new File(getFilesDir(), URLUtil.guessFileName(url, contentDisposition, mimetype));
                        try {
                            FileUtils.copyURLToFile(new URL(url), file);
                            return file.getAbsolutePath();
                        } catch (Exception e) {
                            L.e(TAG, "download " + url, e);
                            // Null tells onPostExecute that the copy failed.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String path) {
                        // Without setResult the caller gets RESULT_CANCELED and no "filepath"; the
                        // screen finishes either way.
                        if (path != null) {
                            setResult(RESULT_OK, new Intent().putExtra("filepath", path));
                        }
                        finish();
                    }
                }.execute();
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
