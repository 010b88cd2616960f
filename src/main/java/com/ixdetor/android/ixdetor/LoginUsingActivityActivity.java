/*
 * Signs a user in through a Facebook session, registers that user with the app's own backend, and
 * then moves on to the home screen. Session changes arrive through statusCallback, which is
 * attached only between onStart and onStop and reruns updateView. When the session is open,
 * updateView fetches the Graph user and passes a derived name and email to
 * createUserInOurDatabase. That method registers on a background thread, stores the results in
 * default shared preferences, and then calls showNextScreen, or ends the screen with
 * RESULT_CANCELED on failure. A separate sign-in path starts SigninActivity for a result and opens
 * ActivityHome when it returns RESULT_OK.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.ixdetor.android.ixdetor.util.Util;
import com.ixdetor.android.tardisboxnet.TardisDataParser;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.Users;
import com.ixdetor.android.tardisboxnet.model.UserData;

import java.util.Arrays;

import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class LoginUsingActivityActivity extends Activity {
	/**
	 * Request code used by userLogin; onActivityResult handles only this code itself and hands any
	 * other result to the Facebook session.
	 */
	public static final int REQUEST_CODE_USER_LOGIN = 12335;
	
	private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";

	/**
	 * One callback instance is shared by the session restore, both open requests and the
	 * onStart/onStop registration, so removeCallback in onStop detaches the same object that was
	 * added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private Button buttonLoginLogout;
	private TextView textInstructionsOrLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which would otherwise throw; it
		// enables the title-bar spinner that createUserInOurDatabase turns on.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);
		
		setProgressBarIndeterminateVisibility(false);
		// showNextScreen's "next" flag counts for this screen only.
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("next").commit();
		

		buttonLoginLogout = (Button) findViewById(R.id.buttonLoginLogout);
		textInstructionsOrLink = (TextView) findViewById(R.id.instructionsOrLink);

		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
		// Requests the email permission alongside likes and status; updateView later reads the
		// email entry from the fetched user.
		authButton.setReadPermissions(Arrays.asList("user_likes", "user_status", "email"));
		authButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

			@Override
			public void onUserInfoFetched(GraphUser user) {
				if (user == null) {
					L.d(LoginUsingActivityActivity.this.toString(), "user == null");

				} else {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginUsingActivityActivity.this);
					// Marks the device as logged in as soon as user info arrives, then refreshes
					// the button and text for the open session.
					sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.LOGGED", true).commit();
					
					updateView();
				}
			}
		});

		// Reuses an active session if there is one; otherwise restores one from the saved bundle
		// or creates a new one. It then makes that session active so getActiveSession is non-null
		// in onStart, onStop and updateView.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a cached token was found, so the session is opened right
			// away from it.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}

		updateView();
	}

	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled sign-in leaves this screen showing; only RESULT_OK moves on to ActivityHome.
		if (requestCode == REQUEST_CODE_USER_LOGIN) {
			if (resultCode == RESULT_OK) {
				Intent i = new Intent(LoginUsingActivityActivity.this, ActivityHome.class);
				startActivity(i);
				finish();
			}
		} else {
			// The session needs this result to complete a login that was started by openForRead or
			// openActiveSession.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Session session = Session.getActiveSession();
		// Stores the session in the bundle so that onCreate's restoreSession can rebuild it after
		// recreation.
		Session.saveSession(session, outState);
	}

	private void updateView() {
		final Session session = Session.getActiveSession();
		if (session.isOpened()) {
			// set url friends
			textInstructionsOrLink.setText(URL_PREFIX_FRIENDS + session.getAccessToken());

			buttonLoginLogout.setText(R.string.logout);
			buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickLogout();
				}
			});

			// Runs on every updateView call while the session is open, including each status
			// callback, so registration can start more than once; the "next" flag in
			// showNextScreen limits navigation to the first success.
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user == null) {
						return;
					}

					final String s = user.getId() + " " + user.getName() + " email: " + user.asMap().get("email");
					// For example, id 42 and name Ann give "facebook_id:42_username:Ann".
					final String name = "facebook_id:" + user.getId() + "_username:" + user.getName();
					// When the user has no "email" entry, the map returns null and this becomes
					// "", not the four-letter string "null".
					final String email = user.asMap().get("email") != null ? String.valueOf( user.asMap().get("email")) : "";

					createUserInOurDatabase(name, email);

				}
			});

		} else {
			textInstructionsOrLink.setText(R.string.instructions);

			buttonLoginLogout.setText(R.string.login);
			buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickLogin();
				}
			});
		}
	}

	private void createUserInOurDatabase(final String name, final String email) {
		L.d(LoginUsingActivityActivity.this.toString(), "createUserInOurDatabase() " + name + " " + email);
		setProgressBarIndeterminateVisibility(true);
		// Registration does network work off the main thread, which is why showNextScreen posts
		// its toast through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				L.d(LoginUsingActivityActivity.class.getName(), "register user: " + name + " " + email);

				try {
					PreferenceManager.getDefaultSharedPreferences(LoginUsingActivityActivity.this).edit().putString("com.ixdetor.android.tardisboxtb800.EMAIL", email).commit();
					PreferenceManager.getDefaultSharedPreferences(LoginUsingActivityActivity.this).edit().putBoolean("com.ixdetor.android.tardisboxtb800.FACEBOOK_ACCOUNT", true).commit();
					Users u = new Users();
					// The backend id is the name with Util.getId's value appended.
					String id = name
							+ Util.getId(LoginUsingActivityActivity.this);
					// If register throws, or its result is not JSON when UserData is built on the
					// next line, control reaches the outer catch. By then only EMAIL and
					// FACEBOOK_ACCOUNT have been saved.
					String result = u.register(email, email, id, "true");

					((App) getApplication()).getModel().setUserData(new UserData(new JSONObject(result)));

					// An activation failure is only logged, and login still goes on to the
					// preference writes below.
					try {
						JSONObject o = new JSONObject(result);
						String uuid = o.getJSONObject("user_data").getString("userUUID");

						TardisNetworkClient tardisNetworkClient = new TardisNetworkClient();

						tardisNetworkClient.activate(uuid);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Saves the raw result, the parsed uuid and the name, then moves on. Any
					// failure in these steps cancels the screen instead.
					try {
						PreferenceManager.getDefaultSharedPreferences(LoginUsingActivityActivity.this).edit().putString("com.ixdetor.android.tardisboxtb800.LOGINRESULT", result).commit();
						String uuid = new TardisDataParser().parseUuid(result);
						PreferenceManager.getDefaultSharedPreferences(LoginUsingActivityActivity.this).edit().putString("com.ixdetor.android.tardisboxtb800.uid", uuid).commit();
						PreferenceManager.getDefaultSharedPreferences(LoginUsingActivityActivity.this).edit().putString("com.ixdetor.android.tardisboxtb800.NAME", name).commit();
						proceed();
					} catch (Exception e) {
						e.printStackTrace();
						proceedWithProblem();
					}

					L.d(LoginUsingActivityActivity.class.getName(), "register user result: " + result);
				} catch (Exception e) {
					L.d(LoginUsingActivityActivity.class.getName(), "register user Exception: " + e.getMessage());
					proceedWithProblem();
				}
			}
		}).start();

	}

	private void proceed() {
		{
			showNextScreen();

		}
	}
	
	private void proceedWithProblem() {
		// RESULT_CANCELED tells a caller that started this screen for a result that registration
		// did not complete.
		setResult(RESULT_CANCELED);
		finish();

	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The state and exception are ignored; the view is rebuilt from the active session
			// alone.
			updateView();
		}
	}

	private void onClickLogin() {
		Session session = Session.getActiveSession();
		// A session that is neither open nor closed can be opened directly. A closed one cannot be
		// reopened, so openActiveSession makes a new active session and shows the login UI.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	private void onClickLogout() {
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			// Clearing the token as well means the next onCreate finds no cached token to open
			// from.
			session.closeAndClearTokenInformation();
		}
	}

	public void userLogin(View view) {
		Intent i = new Intent(LoginUsingActivityActivity.this, SigninActivity.class);
		// showNextScreen reads the presence of "skip" as the signal to return a result instead of
		// opening ActivityHome.
		i.putExtra("skip", "");
		startActivityForResult(i, REQUEST_CODE_USER_LOGIN);

	}
	
	private void showNextScreen() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginUsingActivityActivity.this);
		// The "next" flag is cleared in onCreate and set here once. After that, later successful
		// registrations of this screen navigate nowhere.
		if (!sp.getBoolean("next", false)) {
			sp.edit().putBoolean("next", true).commit();
			// When started with "skip", the screen returns RESULT_OK to its caller rather than
			// opening the home screen.
			if (getIntent().hasExtra("skip")) {
				setResult(RESULT_OK, null);
				finish();
			} else {		
				LoginUsingActivityActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(LoginUsingActivityActivity.this, "If you account is not verified, you will receive a verification email!", Toast.LENGTH_LONG).show();
						
					}
				});
				
				
				// finish removes this screen from the back stack, so going back from ActivityHome
				// does not return here.
				Intent i = new Intent(LoginUsingActivityActivity.this, ActivityHome.class);
				startActivity(i);
				finish();
			}
		}

	}
	
}
