/*
 * Registration screen: it checks the form, sends the email, password and device id to the server,
 * and handles the JSON reply. Field values and the chosen plan live in a State object that
 * restoreState takes from the previous instance when one was retained. register validates the
 * input and calls executeRegister, whose DataLoader parses the reply in updateUI and sends every
 * failure through onError to a toast. A reply with success set stores a UserData in the App model.
 * onActivityResult, for request code 1, reads that stored user's UUID and sends the payment
 * details on a background thread.
 */
package com.ixdetor.android.ixdetor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.tests.ActivityTestPaypal;
import com.ixdetor.android.ixdetor.util.Util;
import com.ixdetor.android.ixdetor.util.net.DataLoader;
import com.ixdetor.android.ixdetor.util.net.SimpleAsyncTask;
import com.ixdetor.android.tardisboxnet.RegistrationException;
import com.ixdetor.android.tardisboxnet.Users;
import com.ixdetor.android.tardisboxnet.model.UserData;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class RegisterActivity extends AppCompatActivity
{
	public static final String EXTRA_EMAIL = "email";

	/**
	 * Plan codes kept in State.period; the default -100 matches no case in onActivityResult, so
	 * the period sent there stays null.
	 */
	public static final int period_notselected = -100;
	public static final int period_trial = 0;
	public static final int period_month = 1;
	public static final int period_year = 2;
	public static final int period_lifetime = 3;

	private static final String KEY_INFO_VERIFICATION = "verification info";

	private State mState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registerb);

		// Must run before the email check below, which reads mState.email.
		restoreState();
		populateAutoEditText();

		// Copy registered email to the register mail.
		if(!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_EMAIL)) && TextUtils.isEmpty(mState.email))
		{
			EditText email = (EditText) findViewById(R.id.email);
			email.setText(getIntent().getStringExtra(EXTRA_EMAIL));
		}
	}

	// Restores the state of the object from the last State possible (ex: rotation of screen).
	private void restoreState()
	{
		// Null on a first launch, so a fresh State with the plan unselected is used.
		this.mState = (State) getLastNonConfigurationInstance();

		if(mState == null)
		{
			this.mState = new State();
		}
	}

	// Populate auto complete text with device accounts.
	private void populateAutoEditText()
	{
		AutoCompleteTextView emailText = (AutoCompleteTextView) findViewById(R.id.email);
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccounts();
		// Sized to the account count, so each account name fills one slot in order, and no
		// accounts gives an empty suggestion list.
		String[] emailsArray = new String[accounts.length];
		int i = 0;
		for(Account account : accounts)
		{
			emailsArray[i++] = account.name;

			L.d(toString(), account.name);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, emailsArray);
		emailText.setAdapter(adapter);
	}

	protected void warn(Context ctx, int msgResId)
	{
		L.d(toString(), "warn: " + msgResId);

		// The string is resolved through ctx, but the toast is shown through this activity; a null
		// ctx turns into an empty message.
		warn(this, ctx != null ? ctx.getString(msgResId) : "");
	}

	// Show a quick message to the user with text.
	protected void warn(Context ctx, String message)
	{
		L.d(toString(), "warn: " + message);

		// Null context or null text shows nothing; the call is only logged.
		if(ctx != null && message != null)
		{
			Toast t = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
			t.show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		EditText email = (EditText) findViewById(R.id.email);
		EditText pass = (EditText) findViewById(R.id.password);
		if(mState != null)
		{
			// Only non-empty saved values overwrite what is in the fields.
			if(!TextUtils.isEmpty(mState.email))
			{
				email.setText(mState.email);
			}

			if(!TextUtils.isEmpty(mState.password))
			{
				pass.setText(mState.password);
			}
		}
	}

	// Selects the user plan.
	public void selectPlan(View v)
	{
		// Resets all four plan views to the unselected colour first, so only the clicked one ends
		// up highlighted.
		findViewById(R.id.trial).setBackgroundColor(Color.parseColor("#66ffffff"));
		findViewById(R.id.month).setBackgroundColor(Color.parseColor("#66ffffff"));
		findViewById(R.id.year).setBackgroundColor(Color.parseColor("#66ffffff"));
		findViewById(R.id.lifetime).setBackgroundColor(Color.parseColor("#66ffffff"));
		// A view id other than the four plans leaves everything reset and mState.period unchanged.
		switch(v.getId())
		{
			case R.id.trial:
				v.setBackgroundColor(Color.parseColor("#77c0fb"));
				mState.period = period_trial;
				break;
			case R.id.month:
				v.setBackgroundColor(Color.parseColor("#77c0fb"));
				mState.period = period_month;
				break;
			case R.id.year:
				v.setBackgroundColor(Color.parseColor("#77c0fb"));
				mState.period = period_year;
				break;
			case R.id.lifetime:
				v.setBackgroundColor(Color.parseColor("#77c0fb"));
				mState.period = period_lifetime;
				break;
		}
	}

	// Show terms and conditions.
	public void termsAndConditions(View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/public/files/Terms-of-Use-Company.pdf"));
		startActivity(browserIntent);
	}

	// Show private policy.
	public void privacyPolicy(View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/public/files/Privacy-Policy-Company.pdf"));
		startActivity(browserIntent);
	}

	public void seeMore(View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://features.company.example/"));
		startActivity(browserIntent);
	}

	// Register job.
	public void register(View v)
	{
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
		// Checks run in order (agreement, email, password, repeat, match) and stop at the first
		// failure with one toast, so executeRegister only runs when all pass; no plan selection is
		// needed.
		if(!checkBox.isChecked()) // just check the term&conditions validation
		{
			Toast.makeText(this, "Please agree on the Terms and Conditions and the Private policy!", Toast.LENGTH_LONG).show();
		}
		else
		{
			// Do register now
			final EditText email = (EditText) findViewById(R.id.email);
			final EditText password = (EditText) findViewById(R.id.password);
			final EditText repassword = (EditText) findViewById(R.id.re_password);

			if(TextUtils.isEmpty(email.getText()))
			{
				Toast.makeText(this, R.string.mandatoryEmail, Toast.LENGTH_LONG).show();
			}
			else if(TextUtils.isEmpty(password.getText()))
			{
				Toast.makeText(this, R.string.mandatoryPassword, Toast.LENGTH_LONG).show();
			}
			else if(TextUtils.isEmpty(repassword.getText()))
			{
				Toast.makeText(this, R.string.mandatoryRePassword, Toast.LENGTH_LONG).show();
			}
			else if(!password.getText().toString().equals(repassword.getText().toString()))
			{
				Toast.makeText(this, R.string.passwordsDoNotMatch, Toast.LENGTH_LONG).show();
			}
			else
			{
				executeRegister();
			}
		}
	}

	// Starts PayPal Activity.
	private void startPaypal()
	{
		Intent intent = new Intent(this, ActivityTestPaypal.class);
		intent.putExtra("paymentType", mState.period);
		startActivityForResult(intent, 1);
	}

	// Executes register operation.
	public void executeRegister()
	{
		final EditText email = (EditText) findViewById(R.id.email);
		final EditText password = (EditText) findViewById(R.id.password);

		SimpleAsyncTask registerTask = new SimpleAsyncTask(this, new DataLoader()
		{
			@Override
			public void onError(Exception ex)
			{
				L.d(toString(), "onError");

				// Only a RegistrationException shows its own message; network, security, I/O and
				// any other failures all show the same unable_to_connect text.
				if(ex instanceof UnknownHostException)
				{
					warn(getApplicationContext(), getString(R.string.unable_to_connect));
				}
				else if(ex instanceof SecurityException)
				{
					warn(getApplicationContext(), getString(R.string.unable_to_connect));
				}
				else if(ex instanceof IOException)
				{
					warn(getApplicationContext(), getString(R.string.unable_to_connect));
				}
				else if(ex instanceof RegistrationException)
				{
					warn(getApplicationContext(), ex.getMessage());
				}
				else
				{
					warn(getApplicationContext(), getString(R.string.unable_to_connect));
				}
			}

			@Override
			public void updateUI(Object obj)
			{
				L.d(toString(), "updateUi: " + obj);

				// A null or non-String reply counts as a registration problem, while an empty
				// string does nothing at all.
				if(obj != null && obj instanceof String)
				{
					if(!TextUtils.isEmpty((String) obj))
					{
						try
						{
							JSONObject joRegister = new JSONObject((String) obj);
							// Check success field
							if(!joRegister.optBoolean("success", false))
							{
								String errorMessage = getError((String) obj);
								if(errorMessage == null)
								{
									errorMessage = "An error occurred. That email is already registered!";
								}

								onError(new RegistrationException(errorMessage));
							}
							else
							{
								// Store the registered user data
								UserData userData = new UserData(joRegister);
								// The user data goes into the App model before the existingUser
								// check, so it stays stored even when that check reports an error.
								App application = (App) getApplication();
								application.getModel().setUserData(userData);
								if(joRegister.optBoolean("existingUser", false))
								{
									onError(new RegistrationException("An error occurred. " +
											"That email is already registered!"));
								}
								else if(userData != null)
								{
									// A verified new user gets no message here; only an unverified
									// one sees the dialog, which closes the screen.
									if(!userData.isVerified())
									{
										showInformation("Email Verification Required", "Thank you for your " +
												"registration. Now you have to verify your email address. " +
												"You have to receive an email with instructions from us containing " +
												"the verification link! After verification, you can use your " +
												"account.\n\nNote that if you have not received anything from " +
												"us, it may be in your spam or junk folder.");
									}
								}
							}
						}
						catch(JSONException e)
						{
							e.printStackTrace();

							onError(new RegistrationException(getString(R.string.registrationProblem)));
						}
					}
				}
				else
				{
					onError(new RegistrationException(getString(R.string.registrationProblem)));
				}
			}

			@Override
			public String loadData() throws UnknownHostException, SecurityException, IOException
			{
				// Reads the fields when loadData is called, not when the task is built.
				return new Users().register(email.getText().toString(),
						password.getText().toString(), Util.getId(getApplicationContext()), "true", "7");
			}
		});

		registerTask.execute();
	}

	// Parses the registration response to obtain the error message.
	String getError(String strJson)
	{
		// Stays null when the text is not valid JSON or has no "error" key, since getString throws
		// and the exception is ignored.
		String result = null;
		try
		{
			JSONObject jo = new JSONObject(strJson);
			result = jo.getString("error");
		}
		catch(Exception e)
		{
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the code startPaypal uses.
		if(requestCode == 1)
		{ //MAKE PAYPAL user
			if(RESULT_OK == resultCode)
			{
				// On success ActivityTestPaypal hands back the transaction id as "id".
				final String payment = data.getStringExtra("id");
				final Users u = new Users();
				final String subUUid = ((App) getApplication()).getModel().getUserData().getUserUUID();
				int validity = -1;
				String days = null;
				// Maps the plan to the period string sent to the server: trial "-1", month "1",
				// year "12", lifetime "0"; an unselected plan leaves it null.
				switch(mState.period)
				{
					case period_trial:
						days = "-1";
						break;
					case period_month:
						days = "1";
						break;
					case period_year:
						days = "12";
						break;
					case period_lifetime:
						days = "0";
						break;
					default:
						break;
				}
				// Copied into a final local so the anonymous Runnable can read it.
				final String period = days;
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
				try
				{
					// The plan ids are ActivityChoosePayment's: trial "1", month "2", year "3",
					// lifetime "4". An IOException is only printed and the user is not told.
					u.addPaymentInformation(subUUid, period, payment, String.valueOf(mState.period + 1), "");
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
					}
				}).start();
			} else
			if(RESULT_FIRST_USER == resultCode)
			{
				// The payment screen reports a failure with RESULT_FIRST_USER and an "error"
				// extra, shown as a toast.
				String message = data.getStringExtra("error");
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void showInformation(final String title, final String message)
	{
		// The dialog is posted 500 ms later on the calling thread's Handler instead of being shown
		// at once.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Pressing OK closes the registration screen.
						RegisterActivity.this.finish();
					}
				});

				builder.show();
			}
		}, 500L);
	}

	/**
	 * Per-screen values; email and password are read in onResume and onCreate, and period is set
	 * by selectPlan.
	 */
	private class State
	{
		String email;
		String password;
		int period = period_notselected;
	}
}
