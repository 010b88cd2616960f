/*
 * Entry activity that works out where the user goes after launch. It marks the state authenticated
 * when App already has a user UUID, and tryAgain either re-runs executeAuth with remembered
 * credentials or moves straight on. On success executeAuth stores the login result and uid in the
 * default preferences, sets UserData in the model and goes to showNextScreen. On a general failure
 * it starts SigninActivity for a result, and onActivityResult then either authenticates with the
 * returned credentials or treats the user as signed in. State survives configuration changes
 * through onRetainNonConfigurationInstance and restoreState.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.util.net.AbstractController;
import com.ixdetor.android.ixdetor.util.net.HttpController;
import com.ixdetor.android.ixdetor.util.net.HttpListener;
import com.ixdetor.android.tardisboxnet.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class LoginControllerActivity extends Activity {
	
	/**
	 * These request codes tell the two sub-activity results apart in onActivityResult.
	 */
	public static final int REQUEST_CODE_REGISTER_ACTIVITY = 1000;
	public static final int REQUEST_CODE_SIGNIN_ACTIVITY = 1001;
	
	private State mState;
	
	SharedPreferences sp;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_logincontroller_main);
		
		// Must run before anything reads mState; after a configuration change it reuses the
		// retained State instead of starting empty.
		restoreState();
		 
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		// A stored UUID marks the user as authenticated, so tryAgain skips the network call and
		// goes to the next screen.
		if (!TextUtils.isEmpty(((App)getApplication()).getUserUUID())) {
            mState.authenticated = true;
        }
	}
	
	private void getLocation() {
		showNextScreen();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public void tryAgain(View target) {
		if (!mState.authenticated) {
			// mState.email and password are only set in onActivityResult, so before a sign-in
			// result they are null and executeAuth sends empty strings.
			executeAuth(mState.email, mState.password);
		} else {
			showNextScreen();
		}
	}
	
	public void callHelpCenter(View target) {
	}
	
	@Override
	protected void onResume() {
		log("onResume");
	    super.onResume();
	    mState.paused = false;
	    mState.destroyed = false;
	}
	
	@Override
	protected void onPause() {
		log("onPause");
	    mState.paused = true;
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		log("onDestroy");
	    mState.destroyed = true;
	    super.onDestroy();
	}
	
	private void executeAuth(String optUsername, String optPassword) {
		final String username = (optUsername == null) ? "" : optUsername;
		final String password = (optPassword == null) ? "" : optPassword;		
		findViewById(R.id.tryAgain).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.progressText)).setText(R.string.progress_authenticating);
		
		final Activity activity = this;
		new HttpController().executeAuthPlatform2(username, password, LoginControllerActivity.this, new HttpListener() {
			public void success(String method, Object result) {
				L.d(toString(), "new "+ "MysosHttpController"+"().executeAuthPlatform2("+method+", "+result+")");
				if (result instanceof String) {
					try { 
						JSONObject jsondata = new JSONObject((String) result);		
						
						// optBoolean without a default returns false when the key is missing,
						// which takes the failure branch and shows tryAgain.
						if (jsondata.optBoolean("success")) { 
							sp.edit().putString( "com.ixdetor.android.tardisboxtb800.LOGINRESULT", (String)result).commit();
							
							String uuid = jsondata.optJSONObject("user_data").optString("userUUID");
							// This local sp shadows the field but reads the same default
							// preferences, so both writes land in one file.
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
							sp.edit().putString("com.ixdetor.android.tardisboxtb800.uid", uuid).commit();
							
							

							L.d(toString(), "Auth updateUI uid retreived and stored: "+uuid);
							
							findViewById(R.id.progress).setVisibility(View.GONE);
							findViewById(R.id.tryAgain).setVisibility(View.GONE);
							mState.authenticated = true;
							
							((App)getApplication()).getModel().setUserData(new UserData(jsondata)); 
							
							getLocation(); 
						}else{
							L.d(LoginControllerActivity.this.toString(), "success is not true");
							findViewById(R.id.progress).setVisibility(View.GONE);
							findViewById(R.id.tryAgain).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.progressText)).setText(R.string.status_authentication_problem);
						}
					} 
					catch (JSONException je) {
						// A JSON parse failure only shows the exception message; the progress view
						// is left as it was.
						Toast.makeText(LoginControllerActivity.this, je.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
			
			public void error(String method, int reason, String rawData) {
				L.d(toString(), "MWCA error("+method+", "+String.valueOf(reason)+")");
				// 1: authentication failed, 2: no mac address, 3: not a string, 4: unable to connect
				if (reason == AbstractController.ERROR_REASON_GENERAL_FAIL) {
					// The error toast appears only when credentials were already remembered from
					// an earlier sign-in result; a first launch goes quietly to SigninActivity.
					if (!TextUtils.isEmpty(mState.email) && !TextUtils.isEmpty(mState.password)) {
						Toast.makeText(getApplicationContext(), R.string.error_authentication,  Toast.LENGTH_LONG).show();
					}
					// The "skip" extra makes SigninActivity return a result rather than move on by
					// itself, and onActivityResult handles that result under
					// REQUEST_CODE_SIGNIN_ACTIVITY.
					startActivityForResult(new Intent(activity, SigninActivity.class).putExtra("skip", ""), REQUEST_CODE_SIGNIN_ACTIVITY);
				}else if (reason == AbstractController.ERROR_REASON_NO_MAC) {					
					L.d(toString(), "Auth onError no mac address");
				}else if (reason == AbstractController.ERROR_REASON_NOT_A_STRING) {
					L.d(toString(), "Auth updateUI not a string");	
				} 
				// NO_MAC, NOT_A_STRING and UNABLE_TO_CONNECT all end with the same
				// unable-to-connect toast and a visible tryAgain button.
				if (reason == AbstractController.ERROR_REASON_NO_MAC || reason == AbstractController.ERROR_REASON_NOT_A_STRING || reason == AbstractController.ERROR_REASON_UNABLE_TO_CONNECT) {
					Toast.makeText(activity, activity.getString(R.string.unable_to_connect), Toast.LENGTH_LONG).show();
					findViewById(R.id.progress).setVisibility(View.GONE);
					findViewById(R.id.tryAgain).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.progressText)).setText(R.string.status_authentication_problem);
				}
			}
		});
	}
	
	private void showNextScreen() { 
		// With "skip", the result goes back to whichever activity started this one; otherwise
		// ActivityHome opens. Either way this activity finishes.
		if (getIntent().hasExtra("skip")) {			
			setResult(RESULT_OK, null);
			finish();
		}else{
			startActivity(new Intent(getApplicationContext(), ActivityHome.class));
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(toString(), String.format("requestCode: %d, resultCode: %d", requestCode, resultCode));

		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_SIGNIN_ACTIVITY) {
			// Three outcomes: a "signin" flag means authenticate here with the returned
			// credentials; RESULT_OK without it means sign-in already happened; anything else
			// shows tryAgain.
			if (data != null && data.getBooleanExtra("signin", false)) {
				String email = data.getStringExtra("email");
				String password = data.getStringExtra("password");
				mState.email = email;
				mState.password = password;
				((App)getApplication()).storeUserData(email, "", "");				 
				executeAuth(email, password);
			} else if (RESULT_OK == resultCode) {
				// data may be null even with RESULT_OK, so the email stored then is null.
				String email = data != null ? data.getStringExtra("email") : null;
				String password = data != null ? data.getStringExtra("password") : null;
				((App)getApplication()).storeUserData(email, "", "");
				mState.authenticated = true;
				((App)getApplication()).setLogged(this);
				showNextScreen();
			} else {
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.tryAgain).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.progressText)).setText(R.string.status_authentication_problem);
			}
        } else if (requestCode == REQUEST_CODE_REGISTER_ACTIVITY) {
			if (RESULT_OK == resultCode) {
				// Email, name and phone are stored only when the result carries data; the user is
				// marked logged in either way.
				if (data != null) {
					((App)getApplication()).storeUserData(data.getStringExtra("email"), data.getStringExtra("name"), data.getStringExtra("phone"));
				}
				mState.authenticated = true;
				((App)getApplication()).setLogged(this);
				getLocation();
			} else {
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.tryAgain).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.progressText)).setText(R.string.status_authentication_problem);
			}
		}
	}
	
	private void restoreState() {
		// Returns the object that the previous instance gave from
		// onRetainNonConfigurationInstance, or null on a fresh start, in which case a new State is
		// made.
		mState = (State)getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
	    return mState;
	}
	
	/**
	 * Per-activity values kept across recreation: lifecycle flags, the authenticated flag and the
	 * last credentials returned by the sign-in screen.
	 */
	private class State {
		boolean destroyed;
		boolean paused;
		boolean authenticated = false;
		String email;
		String password;
		boolean locationConsumed;
	}
	
	private void log(String line) {
		L.d(toString(), line);
	}
}
