/*
 * Shows a web page on launch with a skip button that becomes usable a few seconds after each page
 * finishes loading and leads to the controller screen. Cookies are accepted, and synced after each
 * load. Links open inside the same WebView. A load error moves straight on to the next screen, and
 * Back asks for confirmation before leaving.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import us.zaped.android.util.log.L;

public class ActivityWebPageSplashAdds extends Activity {

	/**
	 * Delay in milliseconds after a page finishes before skip is enabled; the countdown labels at
	 * 100, 1000 and 2000 ms fill the wait.
	 */
	private static final int SKIP_INTERVAL = 3000;
	private WebView myWebView;
	private Intent nextScreen;
	private String webPage="http://ads.example/mobile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_page_splash_adds);

		this.setProgressBarIndeterminateVisibility(false);

		myWebView = (WebView) findViewById(R.id.webview);		

		nextScreen = new Intent(this, ActivityController.class);

		// CookieSyncManager.getInstance in onPageFinished throws unless createInstance has run, so
		// this must happen first.
		CookieSyncManager.createInstance(myWebView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.acceptCookie();
		cookieManager.setAcceptCookie(true);

		loadUrl();

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.setWebViewClient(new TardisWebViewClient());
		myWebView.setWebChromeClient(new WebChromeClient()
		{

		});
		// The spinner stays on until onPageFinished turns it off.
		this.setProgressBarIndeterminateVisibility(true);
	
	}

	private void loadUrl() {
		myWebView.loadUrl(webPage);
	}


	/**
	 * Also called from onReceivedError with a null view; finish keeps this screen off the back
	 * stack.
	 */
	public void skip(View v) {
		startActivity(nextScreen);
		finish();
	}

	public void tryAgain(View v) {
		loadUrl();
	}


	
	/**
	 * Inside the anonymous listener, super would mean the listener's superclass, so this wrapper
	 * reaches Activity.onBackPressed.
	 */
	private void superOnbackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	public void onBackPressed() {

		// Yes runs the default Back handling, which closes the activity; No just dismisses the
		// dialog.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:

					superOnbackPressed();
					break;

				case DialogInterface.BUTTON_NEGATIVE:

					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?").setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", dialogClickListener).show();


	}

	private class TardisWebViewClient extends WebViewClient {

		/**
		 * Loading the URL here and returning true keeps navigation inside this WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			L.d(ActivityWebPageSplashAdds.this.toString(), "onPageFinished");
			CookieSyncManager.getInstance().sync();
			L.d(ActivityWebPageSplashAdds.this.toString(), "onPageStarted synced");

			setProgressBarIndeterminateVisibility(false);


			findViewById(R.id.errorPage).setVisibility(View.GONE);
			findViewById(R.id.webviewContainer).setVisibility(View.VISIBLE);

			// WebViewClient callbacks run on the main thread, so these Handlers post there. Each
			// finished page, including followed links, schedules a new set: 100 ms shows "(3)",
			// 1000 "(2)", 2000 "(1)", and 3000 enables the plain label.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.skip).setVisibility(View.VISIBLE);	
					((Button)findViewById(R.id.skip)).setEnabled(true);
					((Button)findViewById(R.id.skip)).setText(getString(R.string.lbl_skip));						
				}
			}, SKIP_INTERVAL);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					((Button)findViewById(R.id.skip)).setText(getString(R.string.lbl_skip) + "(3)");						
				}
			}, 100);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					((Button)findViewById(R.id.skip)).setText(getString(R.string.lbl_skip) + "(2)");						
				}
			}, 1000);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					((Button)findViewById(R.id.skip)).setText(getString(R.string.lbl_skip) + "(1)");						
				}
			}, 2000);



			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			L.d(ActivityWebPageSplashAdds.this.toString(), "onReceivedError");

			// The error page is shown, but skip follows at once and opens the next screen.
			findViewById(R.id.errorPage).setVisibility(View.VISIBLE);
			findViewById(R.id.webviewContainer).setVisibility(View.GONE);

			skip(null);

		}
	}
	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
}
