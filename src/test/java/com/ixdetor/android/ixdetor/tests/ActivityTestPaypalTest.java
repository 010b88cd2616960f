/*
 * Runs ActivityTestPaypal for a payment type and checks the result it hands back to its caller.
 * The pay helper starts the screen and checks that it started PayPalService and a PaymentActivity
 * for result. It then builds that PaymentActivity from the same intent and feeds its result code
 * and intent back, after which the screen must finish.
 */
package com.ixdetor.android.ixdetor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The PayPal screen against the billing stand-in: unpaid unless the test itself approves a payment. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTestPaypalTest {

    /** Opens the screen for a plan, lets the stand-in answer, and returns the screen's own result. */
    private ShadowActivity pay(int paymentType) {
        ActivityTestPaypal screen = Robolectric.buildActivity(ActivityTestPaypal.class,
                new Intent().putExtra("paymentType", paymentType)).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(PayPalService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        Intent payment = shadow.getNextStartedActivityForResult().intent;
        Activity paypal = Robolectric.buildActivity(PaymentActivity.class, payment).create().get();
        // Robolectric does not run an activity that was started for result, so the
        // PaymentActivity's result is delivered by hand with receiveResult.
        shadow.receiveResult(payment, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        assertTrue(screen.isFinishing());
        return shadow;
    }

    @Test
    public void answersUnpaidUnlessTheTestApprovesThePayment() {
        ShadowActivity unpaid = pay(1);
        // Code 1 is the unpaid answer; it carries an error text instead of a payment id.
        assertEquals(1, unpaid.getResultCode());
        assertEquals("Something is wrong with the payment", unpaid.getResultIntent().getStringExtra("error"));

        // answerPaidOnce makes only the next payment succeed, which pay(3) below confirms by
        // getting code 1 again.
        PaymentActivity.answerPaidOnce("PAY-7");
        ShadowActivity paid = pay(2);
        assertEquals(Activity.RESULT_OK, paid.getResultCode());
        assertEquals("PAY-7", paid.getResultIntent().getStringExtra("id"));

        assertEquals(1, pay(3).getResultCode());
    }
}
