package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the PayPal SDK's PaymentActivity: it answers at once and takes no money. The
 * answer is "not paid" (RESULT_CANCELED) unless a test's own call to answerPaidOnce made the next
 * payment approved; without a payment it answers RESULT_EXTRAS_INVALID.
 */
public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static String paidTransactionId;

    /** For tests only: the next payment is approved with this transaction id. */
    public static void answerPaidOnce(String transactionId) {
        paidTransactionId = transactionId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = paidTransactionId;
        paidTransactionId = null;
        if (getIntent().getSerializableExtra(EXTRA_PAYMENT) == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else if (id == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation("approved", id)));
        }
        finish();
    }
}
