/*
 * Shows a beta notice from a bundled HTML asset in a WebView and asks the user to accept it. The
 * agree and disagree buttons are made visible and slid in once the page finishes loading, and the
 * title-bar spinner runs until then. Agreeing stores a boolean in the default shared preferences
 * and moves on to ActivityController, while declining shows a toast and closes.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ActivityBetaWarning extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beta_warning);
		setProgressBarIndeterminateVisibility(true);

		WebView webView = (WebView) this.findViewById(R.id.webview);
		webView.setWebViewClient(new CustomWebViewClient());
		webView.loadUrl("file:///android_asset/a2014_TARDIS_BOX_ANDROID_PUBLIC_BETA.htm");
	}

	public void iAgree(View v)
	{

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the flag is stored before the next activity starts.
		prefs.edit()
				.putBoolean("com.ixdetor.android.tardisboxtb800.AGREED_TO_BETA_WARNINGs", true)
				.commit();

		startActivity(new Intent(this, ActivityController.class));
		// Finishing takes the notice off the back stack.
		finish();
	}

	public void iDontAgree(View v)
	{

		Toast.makeText(this, "To proceed you have to agree on the beta warning. Exiting ...", Toast.LENGTH_LONG).show();
		finish();
	}

	private class CustomWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the link in the same view and returning true keeps navigation inside the
			// WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// This runs after every page load, including followed links, so the buttons replay the
			// slide animation each time.
			setProgressBarIndeterminateVisibility(false);
			ActivityBetaWarning.this.findViewById(R.id.buttons).setVisibility(View.VISIBLE);

			Animation animSideDown = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.slide_down);

			ActivityBetaWarning.this.findViewById(R.id.buttons).startAnimation(animSideDown);


			super.onPageFinished(view, url);
		}
	}


}
