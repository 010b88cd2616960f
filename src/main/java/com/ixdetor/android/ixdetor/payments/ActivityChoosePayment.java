/*
 * Lets the user pick a trial or one of three paid plans and then either turns on the trial or runs
 * a payment. selectPlan records the tapped tile as an index in period. continueB acts on that
 * index: the trial sets a preference and goes home, and the paid plans start ActivityTestPaypal
 * with request code 1. onActivityResult turns the same index into a plan id and a month count,
 * sends them to the server in the background, and then opens the home screen. The field period is
 * the only state, and it must be set by selectPlan before continueB can go on.
 */
package com.ixdetor.android.ixdetor.payments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.ActivityHome;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.tests.ActivityTestPaypal;
import com.ixdetor.android.tardisboxnet.Users;

import java.io.IOException;

import us.zaped.android.util.log.L;

public class ActivityChoosePayment extends AppCompatActivity {
    public static final String EXTRA_MESSAGE = "extraMessage";
    public static final String EXTRA_REMOVE_TRIAL_BUTTON = "removeTrialPlan";
    /**
     * Index of the chosen plan: 0 trial, 1 month, 2 year, 3 lifetime. The sentinel -100 means no
     * tile has been tapped yet, and continueB checks for it.
     */
    int period = -100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // custom message for this screen
        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_MESSAGE))) {
            ((TextView)findViewById(R.id.textView1)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        }

        // The else branch replaces textView1 with the trial text, so any custom EXTRA_MESSAGE set
        // just above is kept only when the trial tile is hidden.
        boolean removeTrial = getIntent().getBooleanExtra(EXTRA_REMOVE_TRIAL_BUTTON, false);
        if (removeTrial) {
            findViewById(R.id.trial).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.textView1)).setText("You can have a 30 days trial, or you can buy one of our plans\n\n" );
        }
    }

    /**
     * Click handler shared by all four plan tiles. It first resets every tile to translucent white
     * so that only one stays highlighted, then highlights the tapped one and stores its index. A
     * view whose id matches no case is left unhighlighted and leaves period unchanged.
     */
    public void selectPlan(View v) {
        findViewById(R.id.trial).setBackgroundColor(Color.parseColor("#66ffffff"));
        findViewById(R.id.month).setBackgroundColor(Color.parseColor("#66ffffff"));
        findViewById(R.id.year).setBackgroundColor(Color.parseColor("#66ffffff"));
        findViewById(R.id.lifetime).setBackgroundColor(Color.parseColor("#66ffffff"));

        switch (v.getId()) {
            case R.id.trial:
                v.setBackgroundColor(Color.parseColor("#77c0fb"));
                period = 0;
                break;
            case R.id.month:
                v.setBackgroundColor(Color.parseColor("#77c0fb"));
                period = 1;
                break;
            case R.id.year:
                v.setBackgroundColor(Color.parseColor("#77c0fb"));
                period = 2;
                break;
            case R.id.lifetime:
                v.setBackgroundColor(Color.parseColor("#77c0fb"));
                period = 3;
                break;
        }
    }

    /**
     * With no plan chosen it only shows a toast. The trial path never goes through payment.
     */
    public void continueB(View v) {
        if (period == -100) {
            Toast.makeText(this, "Please select a plan.", Toast.LENGTH_LONG).show();
        } else {
            if (period == 0) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // commit() writes the trial flag synchronously, so it is stored before the home
                // screen starts and this activity finishes.
                sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.trialActivated", true).commit();

                Intent i = new Intent(this, ActivityHome.class);
                startActivity(i);
                finish();
            } else {
                startPaypal();
            }
        }
    }

    private void startPaypal() {
        Intent i = new Intent(this, ActivityTestPaypal.class);
        // The index 1–3 is passed unchanged as "paymentType", and ActivityTestPaypal uses it to
        // pick the price.
        i.putExtra("paymentType", period);
        startActivityForResult(i, 1);
    }

    /**
     * Handles the payment screen's reply. RESULT_OK carries the transaction id under "id". Result
     * code 1 carries an "error" message, which is shown as a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // means the payment is ok, payment returned the transaction id!
            if (RESULT_OK == resultCode) {
                final String paypalTransactionId = data.getStringExtra("id");
                // send to server the transaction id

                final Users u = new Users();
                final String uuid = ((App) getApplication()).getUserUUID();

                // The local period here hides the field, so the switch reads this.period. For
                // example, the year tile (index 2) gives planId "3" and period "12", and lifetime
                // (index 3) gives "4" and "0".
                String planId = null;
                String period = "-1";
                switch (this.period) {
                    case 0:
                        planId = "1";
                        period = "-1";
                        break;
                    case 1:
                        planId = "2";
                        period = "1";
                        break;
                    case 2:
                        planId = "3";
                        period = "12";
                        break;
                    case 3:
                        planId = "4";
                        period = "0";
                        break;
                }
                final String fPlanId = planId;
                final String fPeriod = period;

                // Index 0, or any index outside 0–3, leaves period at "-1" and goes straight home
                // with no server call.
                if ("-1".equals(period)) { // trial!
                    // we don't have to do anything here...
                    displayHomeScreen();
                } else {

                    // The network call runs off the UI thread. The progress indicator is shown
                    // before it starts and hidden when it ends.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected void onPreExecute() {
                            setSupportProgressBarIndeterminateVisibility(true);
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            String s = null;
                            try {
                                // An IOException leaves s null. onPostExecute still logs and goes
                                // home, so the user moves on whether or not the server recorded
                                // the payment.
                                s = u.addPaymentInformation(uuid, fPeriod, paypalTransactionId, fPlanId, "");
                            } catch (IOException e) {
                                // cannot send to server the payment for other reasons
                            }
                            return s;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            setSupportProgressBarIndeterminateVisibility(false);
                            L.d("T", "add-payment" + s);
                            displayHomeScreen();
                        }
                    }.execute();
                }
            } else if (RESULT_CANCELED + 1 == resultCode) {
                Toast.makeText(this, data.getStringExtra("error"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the home screen and finishes this one, so Back does not return to plan selection.
     */
    private void displayHomeScreen() {
        Intent i = new Intent(this, ActivityHome.class);
        startActivity(i);
        finish();
    }
}
