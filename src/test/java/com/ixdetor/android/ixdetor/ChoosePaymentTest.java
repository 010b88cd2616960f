/*
 * Checks ActivityChoosePayment's plan flow under Robolectric. Pressing Continue with no plan
 * chosen toasts a prompt. The trial sets a preference flag and starts ActivityHome. A month plan
 * goes through ActivityTestPaypal and PaymentActivity, whose result decides whether a payment is
 * stored on CloudServer and home opens. Robolectric only records the activities a screen starts
 * and never runs them, so pay() builds each one and relays its result back by hand.
 */
package com.ixdetor.android.ixdetor;

import static com.ixdetor.android.ixdetor.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.payments.ActivityChoosePayment;
import com.ixdetor.android.ixdetor.tests.ActivityTestPaypal;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.server.CloudServer;

/** The plan screen: the trial, and the paid plans through the PayPal screen and its billing stand-in. */
@RunWith(StubRunner.class)
public class ChoosePaymentTest {

    private ActivityChoosePayment open() {
        return Robolectric.buildActivity(ActivityChoosePayment.class).setup().get();
    }

    /**
     * Selects the plan's view, then presses the button whose label is lbl_continue.
     */
    private void choose(Activity a, int plan) {
        a.findViewById(plan).performClick();
        click(a, R.string.lbl_continue);
    }

    /** Lets the PayPal screen and the billing stand-in answer, and hands their answer back to the plan screen. */
    private void pay(ActivityChoosePayment plans) {
        // The recorded intent is handed back with the result, so Robolectric can match it to the
        // plan screen's request code.
        ShadowActivity.IntentForResult toPaypal = shadowOf(plans).getNextStartedActivityForResult();
        Activity paypal = Robolectric.buildActivity(ActivityTestPaypal.class, toPaypal.intent).setup().get();
        Intent toBilling = shadowOf(paypal).getNextStartedActivityForResult().intent;
        // Only create() runs, so the result read on the next line is whatever the billing screen
        // set during onCreate.
        Activity billing = Robolectric.buildActivity(PaymentActivity.class, toBilling).create().get();
        // Results travel innermost first, billing to PayPal and then PayPal to the plans. The
        // reverse order would give the plan screen PayPal's result before PayPal had one.
        shadowOf(paypal).receiveResult(toBilling, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        shadowOf(plans).receiveResult(toPaypal.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
    }

    @Test
    public void theTrialOpensHome() {
        ActivityChoosePayment a = open();
        assertTrue(((TextView) a.findViewById(R.id.textView1)).getText().toString().startsWith("You can have a 30 days trial"));
        click(a, R.string.lbl_continue);
        assertEquals("Please select a plan.", ShadowToast.getTextOfLatestToast());

        choose(a, R.id.trial);
        // The trial is read back from this exact default-preferences key; it is false when the key
        // is absent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("com.ixdetor.android.tardisboxtb800.trialActivated", false));
        assertEquals(ActivityHome.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidPlanTheBillingRefusesStaysHere() {
        String uuid = CloudServer.get().addUser("unpaid@mail.example", "secret");
        // commit() writes synchronously, so the UID is already stored when the plan screen is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(App.PREF_UID, uuid).commit();
        ActivityChoosePayment a = open();
        choose(a, R.id.month);
        pay(a);
        assertEquals("Something is wrong with the payment", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A refused payment leaves the user's server record without any payment entry.
        assertTrue(CloudServer.get().payments(uuid).isEmpty());
    }

    @Test
    public void aPaidPlanIsRecordedThenHomeOpens() {
        String uuid = CloudServer.get().addUser("paid@mail.example", "secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(App.PREF_UID, uuid).commit();
        // Sets the billing screen's next answer to a paid one carrying the transaction id checked
        // below.
        PaymentActivity.answerPaidOnce("PAY-MONTH");
        ActivityChoosePayment a = open();
        choose(a, R.id.month);
        pay(a);
        // Polls until the plan screen is finishing, since pay() can return before that state is
        // reached.
        Wait.until(a::isFinishing);
        assertEquals(ActivityHome.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> payment = CloudServer.get().payments(uuid).get(0);
        assertEquals("PAY-MONTH", payment.get("transactionID"));
        // The month plan is stored as product "2" and period "1", and the user's planId becomes
        // "2".
        assertEquals("2", payment.get("productId"));
        assertEquals("1", payment.get("period"));
        assertEquals("2", CloudServer.get().user(uuid).get("planId"));
    }
}
