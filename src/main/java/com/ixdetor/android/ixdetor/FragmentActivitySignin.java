/*
 * A sign-in screen that offers the device's account names as email suggestions and pre-fills a
 * pending verification email from the app model. It checks that email and password are not empty,
 * then authenticates through HttpController.executeAuthPlatform2. On a verified success it stores
 * the login result, username, password and uid in the default shared preferences and puts UserData
 * into the app model. It then goes through getLocation to showNextScreen, which returns RESULT_OK
 * to a caller that passed "skip", runs the free-plan flow in addPlan5GBFree, or opens the payment
 * chooser. Progress, content and tryAgain views are toggled around each network call, and sp must
 * be set in onActivityCreated before any success callback writes to it.
 */
package com.ixdetor.android.ixdetor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.payments.ActivityChoosePayment;
import com.ixdetor.android.ixdetor.util.net.AbstractController;
import com.ixdetor.android.ixdetor.util.net.HttpController;
import com.ixdetor.android.ixdetor.util.net.HttpListener;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.Users;
import com.ixdetor.android.tardisboxnet.model.BasicData;
import com.ixdetor.android.tardisboxnet.model.UserData;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class FragmentActivitySignin extends Fragment {
	static final String TAG = "FragmentActivitySignin";
	private SharedPreferences sp;
	private State mState = new State();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retaining the instance keeps this fragment, and therefore mState, alive when the host
		// activity is recreated by a configuration change.
		this.setRetainInstance(true);
		return inflater.inflate(R.layout.fragment_activity_signin2, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Runs here because both helpers look views up through getView(), which only returns the
		// layout once onCreateView has finished; populateAutoEditText ignores its argument and
		// uses getView() itself.
		populateAutoEditText(this.getView()); 
		setVerificationEmail();
		
		getView().findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signin(v);			
			}
		});	
		getView().findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register(v);			
			}
		});	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// sp is only assigned here, so the success branch of executeAuth and the background login
		// in addPlan5GBFree both depend on this having run first.
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	

	// EMAIL
	private void populateAutoEditText(View v){
		AutoCompleteTextView emailEditText = (AutoCompleteTextView)getView().findViewById(R.id.email);
		
		// The array is sized to the number of accounts, so counter ends exactly at
		// accounts.length; with no accounts the adapter is empty and the field offers no
		// suggestions.
		Account[] accounts = AccountManager.get(getActivity()).getAccounts();
		String[] possibleEmails = new String[accounts.length];
		
		int counter = 0;
		for (Account account : accounts) {
			possibleEmails[counter++] = account.name;
			L.d(toString(), account.name);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1 ,possibleEmails);
		emailEditText.setAdapter(adapter);
	}     

	/**
	 * Takes a one-shot email from the app model, fills the field and clears the model value to
	 * null so it is only used once; any exception, such as a missing model, is swallowed and
	 * leaves the field as it was.
	 */
	private void setVerificationEmail(){
		try {
			String savedEmail = ((App)getActivity().getApplication()).getModel().getVerificationEmail() ;
			if (!TextUtils.isEmpty(savedEmail) ) {
	            ((EditText)getView().findViewById(R.id.email)).setText(savedEmail);
	            ((App)getActivity().getApplication()).getModel().setVerificationEmail(null);
	            mState.email = savedEmail;
			}
		} catch (Exception e) {  }
	}
	
	/****************ACTIONS*******************/
	public void signin(View target){	
		EditText usernameEditText = (EditText)getView().findViewById(R.id.email);
		EditText passwordEditText = (EditText)getView().findViewById(R.id.password);		
		
		// The checks run in order: an empty email shows its toast and stops before the password is
		// checked, and executeAuth runs only when both fields have text.
		if (TextUtils.isEmpty(usernameEditText.getText())) {
            Toast.makeText(getActivity(), R.string.mandatoryEmail, Toast.LENGTH_LONG).show();
        } else 
        if (TextUtils.isEmpty(passwordEditText.getText())) {
            Toast.makeText(getActivity(), R.string.mandatoryPassword, Toast.LENGTH_LONG).show();
        }else {
        	executeAuth(usernameEditText.getText().toString(), passwordEditText.getText().toString());
        }      
	}

	public void register(View target){
		Intent intent = new Intent(getActivity(), RegisterActivity.class);
		// Hands the current email text to the registration screen under the "email" extra, so the
		// user need not type it again.
		intent.putExtra("email", ((EditText)getView().findViewById(R.id.email)).getText().toString());
		startActivity(intent);
	}												  

	
	private void executeAuth(String optUsername, final String optPassword) {
		// Null arguments become empty strings, so the request and the stored USERNAME and PASSWORD
		// values are never null.
		final String username = (optUsername == null) ? "" : optUsername;
		final String password = (optPassword == null) ? "" : optPassword;
		
		// The form is hidden and the progress view shown before the request starts; each failure
		// path below restores content and hides progress again.
		getView().findViewById(R.id.content).setVisibility(View.GONE);
		getView().findViewById(R.id.tryAgain).setVisibility(View.GONE);
		getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		((TextView)getView().findViewById(R.id.progressText)).setText(R.string.progress_authenticating);
		
		new HttpController().executeAuthPlatform2(username, password, getActivity(), new HttpListener() {			
			public void success(String method, Object result) {
				L.d(toString(), "new HttpController().executeAuthPlatform2("+method+", "+result+")");
				if (result instanceof String) {
					try {
						JSONObject jsondata = new JSONObject((String) result);
						// optBoolean defaults to false, so a missing or non-boolean "success" key
						// takes the failure branch.
						if (jsondata.optBoolean("success", false)) {
							UserData data = new UserData((String)result);
							// An unverified account stores nothing and shows a dialog whose OK
							// button finishes the host activity.
							if (!data.isVerified()) {
								String msg = "You account(email) is not verified. Please check you email. "
										+ "You should already have an email with instructions from us containing the verification link! "
										+ "After verification, you can use your account."
										+ "\n\n"
										+ "Note that if you have not received anything from us, it may be in your spam or junk filelister_folder.\n"
										+ "You can also resend the verification email from our web site http://www.sample-site.example"
										   + "\n\n" +
										   "If you still have any problems, you can contact us on support@sample-site.example";
								showInformation("Email Verification Required", msg );
							} else {
								// The first three writes use apply(), which is asynchronous; the
								// final commit() writes synchronously, and all four go to the same
								// default preferences.
								sp.edit().putString("com.ixdetor.android.tardisboxtb800.LOGINRESULT", (String)result).apply();
								sp.edit().putString("com.ixdetor.android.tardisboxtb800.USERNAME", username).apply();
								sp.edit().putString("com.ixdetor.android.tardisboxtb800.PASSWORD", password).apply();
								sp.edit().putString("com.ixdetor.android.tardisboxtb800.uid", data.getUserUUID()).commit();	
								L.d(toString(), "Auth updateUI uid retreived and stored: "+data.getUserUUID());
								
								((App)getActivity().getApplication()).getModel().setUserData(data); 
								
								getLocation();
							}
						}else{
							L.d("FragmentActivitySignin", "success is not true");
							// optString returns an empty string when there is no "error" key, so
							// the toast then reads "A problem occurred! ()".
							warn(getActivity(), "A problem occurred! (" + jsondata.optString("error") + ")");
							
							getView().findViewById(R.id.progress).setVisibility(View.GONE);
							getView().findViewById(R.id.tryAgain).setVisibility(View.GONE);
							getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
							

						}
					} catch (JSONException je) {
						warn(getActivity(), "A problem occurred! (" + je.getMessage() + ")");
						
						getView().findViewById(R.id.progress).setVisibility(View.GONE);
						getView().findViewById(R.id.tryAgain).setVisibility(View.GONE);
						getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
					}
				}
			}
			
			// GENERAL_FAIL, NOT_A_STRING and UNABLE_TO_CONNECT each show the server's "error" text
			// when rawData parses, otherwise a default message. NO_MAC only logs. Every reason
			// then restores the form.
			public void error(String method, int reason, String rawData) {
				L.d(toString(), "MWCA error("+method+", "+String.valueOf(reason)+")");
				// 1: authentication failed, 2: no mac address, 3: not a string, 4: unable to connect
				if (reason == AbstractController.ERROR_REASON_GENERAL_FAIL) {
					warn(getActivity().getApplicationContext(), getError(rawData) !=  null ? getError(rawData) : getString(R.string.error_authentication));
				}else if (reason == AbstractController.ERROR_REASON_NO_MAC) {					
					L.d(toString(), "Auth onError no mac address");
				}else if (reason == AbstractController.ERROR_REASON_NOT_A_STRING) {
					L.d(toString(), "Auth updateUI not a string");	
					warn(getActivity().getApplicationContext(),  getError(rawData) !=  null ? getError(rawData) : "Not a string");
				} 
				// This is a separate if rather than part of the chain above, but the reasons are
				// distinct constants, so at most one warning shows.
				if (reason == AbstractController.ERROR_REASON_UNABLE_TO_CONNECT) {
					warn(getActivity().getApplicationContext(),  getError(rawData) !=  null ? getError(rawData) : getString(R.string.unable_to_connect));  
				}
				getView().findViewById(R.id.progress).setVisibility(View.GONE);
				getView().findViewById(R.id.tryAgain).setVisibility(View.GONE);
				getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
				
			}
		});
	}
	
	/**
	 * Returns the "error" string from a JSON body, or null when data is null, is not JSON, or
	 * lacks the key, because getString throws and the catch leaves ret null.
	 */
	String getError(String data){
		String ret = null;
		try {
			JSONObject dataJson = new JSONObject(data);
			ret = dataJson.getString("error");
		} catch (Exception e) {		} 
		
		return ret; 
	} 

	private void showInformation(final String title, final String messageText) { 
	    // The dialog is built 500 ms later on a Handler tied to the calling thread's looper, and
	    // getActivity() is read only when the runnable runs.
	    new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {	
	        	
	        	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	    		dialog.setTitle(title);
	    		dialog.setMessage(messageText);
	    		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				getActivity().finish();
	    			}
	    		}); 
	    		dialog.show();
	        }
	    }, 500);
	}
	
	
	/**
	 * State holds per-screen values; in this fragment only setVerificationEmail writes to it, by
	 * setting email.
	 */
	private class State {
		boolean destroyed;
		boolean paused;
		boolean authenticated = false;
		String email;
		String password;
		String repassword;
		boolean locationConsumed;
		
		boolean isUiRegisterButtonPressedOnce = false;
	}
	
	private void warn(final Context ctx, final int id) {
		L.d(toString(), "warn: "+id);
		// A null ctx gives an empty string, which the String overload still toasts through
		// getActivity().
		warn(getActivity(), ctx != null ? ctx.getString(id) : "");  
	}
	
	private void warn(final Context ctx, final String text) {
		L.d(toString(), "warn: "+text);
		// The toast shows only when both ctx and text are non-null, so a detached fragment whose
		// getActivity() returns null shows nothing.
		if (ctx != null && text != null) {			
			Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
		}
	}

	private void addPlan5GBFree() {
		// userUUID is read on the main thread before the task starts; it relies on setUserData
		// having run in executeAuth's success branch.
		final String userUUID = ((App)getActivity().getApplication()).getModel().getUserData().getUserUUID(); 
		
		new AsyncTask<Void, Void, String>(){
			protected void onPreExecute() {
				super.onPreExecute();
				getView().findViewById(R.id.content).setVisibility(View.GONE);
				getView().findViewById(R.id.tryAgain).setVisibility(View.GONE);
				getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			};
			protected String doInBackground(Void... params) {
				String data = null;
				
				try {
					// Registers the payment record first; only when BasicData reports success does
					// it log in again with the stored USERNAME and PASSWORD, so data stays null on
					// any failure or exception.
					String basicDataString = new Users().addPaymentInformation(userUUID, "0", 
					null, "7", "");
					
					BasicData basicData = new BasicData(basicDataString);
					
					if (basicData.isSuccess()) {
						String email = sp.getString("com.ixdetor.android.tardisboxtb800.USERNAME", "");
						String pw = sp.getString("com.ixdetor.android.tardisboxtb800.PASSWORD", "");
						data = new TardisNetworkClient().login(email, pw);
					}
					 
				} catch (Exception e) {
					e.printStackTrace();
				}
				 
				return data;
			}
			
			
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				L.d(TAG, "silentLogin() result: "+result);
				
				// A null or empty result covers both a failed payment call and a failed re-login.
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(getActivity(), "Something is wrong with activating your free account (1)", Toast.LENGTH_LONG).show(); 					
				}else{
					UserData userData = new UserData(result);
					// Only a successful login whose plan is eternal opens ActivityHome and
					// finishes; any other response shows error (2).
					if (userData.isSuccess() && userData.isPlanEternal()) {
						try {
							getActivity().startActivity(new Intent(getActivity(), ActivityHome.class));
							getActivity().finish();
						} catch (NullPointerException e) { 
							e.printStackTrace();
						}
					}else{
						Toast.makeText(getActivity(), "Something is wrong with activating your free account (2)", Toast.LENGTH_LONG).show(); 						
					}
					// getView() can be null after detach; that exception is swallowed so the
					// callback ends quietly.
					try {
						getView().findViewById(R.id.progress).setVisibility(View.GONE);
						getView().findViewById(R.id.tryAgain).setVisibility(View.GONE);
						getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
					} catch (Exception e) {
					} 
				}
				
			};
			
			
		}.execute();
	}

	private void showNextScreen() {
		// A "skip" extra means a caller started this screen for a result, so it returns RESULT_OK
		// and finishes without choosing a plan.
		if (getActivity().getIntent().hasExtra("skip")) {			
			getActivity().setResult(Activity.RESULT_OK, null);
			getActivity().finish();
		}else{
			
			try {
				// isUserGoodToUseTheApp can throw ParseException; that case also opens the payment
				// chooser, with removeTrialPlan set but without the expired-period message.
				boolean goodToUse = ((App)getActivity().getApplication()).getModel().getUserData().isUserGoodToUseTheApp(); 
				if (goodToUse) {
					// free plan transaction 
					addPlan5GBFree();
				}else{
					Intent openChoosePaymantActivity = new Intent(getActivity().getApplicationContext(), ActivityChoosePayment.class);
					openChoosePaymantActivity.putExtra("removeTrialPlan", true);
					openChoosePaymantActivity.putExtra("extraMessage", "Thank you for using our application. Your paid period is over. \n\n");
					startActivity(openChoosePaymantActivity);
					
					getActivity().finish();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Intent openChoosePaymantActivity = new Intent(getActivity().getApplicationContext(), ActivityChoosePayment.class);
				openChoosePaymantActivity.putExtra("removeTrialPlan", true);
				startActivity(openChoosePaymantActivity);
				
				getActivity().finish();
			}
			

		}
	}
	
	private void getLocation() {
		// Only forwards to showNextScreen; executeAuth reaches the next screen through this call.
		showNextScreen();
	}
}
