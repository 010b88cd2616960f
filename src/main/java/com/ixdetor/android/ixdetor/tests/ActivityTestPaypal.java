/*
 * Runs a PayPal SDK payment in the sandbox environment and returns the outcome to its caller.
 * onCreate starts PayPalService, reads the plan index from the "paymentType" extra and launches
 * PaymentActivity at once. The floating button can launch it again. onActivityResult returns the
 * transaction id with RESULT_OK when PayPal reports the payment as "approved". Every other outcome
 * returns result code 1 with an "error" message, and the activity finishes in both cases.
 */
package com.ixdetor.android.ixdetor.tests;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.ixdetor.android.ixdetor.R;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTestPaypal extends AppCompatActivity {
    /**
     * Static field, so it is shared by all instances. It is overwritten in each onCreate before
     * onBuyPressed reads it.
     */
    private static int  paymentType = 0;
    /**
     * Passed both to PayPalService and to each PaymentActivity launch.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
            .clientId("YOUR_PAYPAL_CLIENT_ID");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_paypal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                onBuyPressed(view);
            }
        });

        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(intent);

        // A missing extra defaults to 0, which selects the zero-amount trial payment.
        paymentType = getIntent().getIntExtra("paymentType", 0);

        // Starts checkout immediately, so the user never has to press the button.
        onBuyPressed(null);
    }

    @Override
    public void onDestroy() {
        // Stops the service that onCreate started, so it does not outlive this screen.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    /**
     * Maps the plan index to an amount in USD: 1 → 4.95, 2 → 27, 3 → 127, and 0 → 0.0. Any other
     * index leaves payment null.
     */
    public void onBuyPressed(View pressed) {
        PayPalPayment payment = null;
        switch (paymentType) {
            case 0:
                payment = new PayPalPayment(new BigDecimal("0.0"), "USD", "One Month Trial", PayPalPayment.PAYMENT_INTENT_SALE);
                break;
            case 1:
                payment = new PayPalPayment(new BigDecimal("4.95"), "USD", "TardisQuantum Month", PayPalPayment.PAYMENT_INTENT_SALE);
                break;
            case 2:
                payment = new PayPalPayment(new BigDecimal("27"), "USD", "TardisQuantum 12 Month", PayPalPayment.PAYMENT_INTENT_SALE);
                break;
            case 3:
                payment = new PayPalPayment(new BigDecimal("127"), "USD", "TardisQuantum Lifetime", PayPalPayment.PAYMENT_INTENT_SALE);
                break;
        }
        Intent intent = new Intent(ActivityTestPaypal.this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        if (resultCode == RESULT_OK) {
            PaymentConfirmation confirm =
                    data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                try {
                    Log.i("paymentExample", confirm.toJSONObject().toString(4));

                    JSONObject j = confirm.toJSONObject();
                    // Reads response.state from the confirmation JSON. Only "approved" (compared
                    // without regard to case) returns early with response.id.
                    if ("approved".equalsIgnoreCase(j.getJSONObject("response").getString("state"))) {
                        Intent resultData = new Intent();
                        resultData.putExtra("id", j.getJSONObject("response").getString("id"));
                        setResult(RESULT_OK, resultData);
                        finish();
                        // Without this return, control would fall through and overwrite the
                        // success result with the error result.
                        return;
                    }

                } catch (JSONException e) {
                    Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                }
            }
        }
        else if (resultCode == RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled payment.");
        }
        else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
        }
        // Reached on cancel, on invalid extras, on a missing confirmation, on a state other than
        // "approved" and on a JSONException. All of them report result code 1 with the same
        // message.
        Intent resultData = new Intent();
        resultData.putExtra("error", "Something is wrong with the payment");
        setResult(1, resultData);
        finish();
    }

}
