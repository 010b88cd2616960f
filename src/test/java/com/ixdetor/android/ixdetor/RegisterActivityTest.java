/*
 * Drives RegisterActivity through Robolectric and checks the result on CloudServer. open starts
 * the screen with an email extra, and fill types both passwords, sets the terms checkbox and
 * clicks register. verificationDialog waits for the plain dialog that follows a successful
 * registration. The tests check the toasts for a missing agreement and for mismatched passwords,
 * the unverified user record on the server, the refusal of a known email, and the payment stored
 * after a PayPal result.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.server.CloudServer;

/** Registration through the form against the server stand-in. */
@RunWith(StubRunner.class)
public class RegisterActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so the email extra is already in
     * the form when this returns.
     */
    private RegisterActivity open(String email) {
        return Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra(RegisterActivity.EXTRA_EMAIL, email)).setup().get();
    }

    private void fill(Activity a, String password, String repeat, boolean agreed) {
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.re_password)).setText(repeat);
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(agreed);
        // Every call clicks register, so a test can refill the form and retry on the same
        // activity.
        a.findViewById(R.id.buttonRegister).performClick();
    }

    /**
     * Advances the main looper 600 ms per poll so that posted work and timers run, until the
     * latest dialog is a plain AlertDialog. ProgressDialog is an AlertDialog subclass, so the
     * progress shown during the request is skipped rather than taken for the result.
     */
    private AlertDialog verificationDialog() {
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void registersAfterTheTermsAndMatchingPasswords() {
        RegisterActivity a = open("new.user@mail.example");
        assertEquals("new.user@mail.example", ((EditText) a.findViewById(R.id.email)).getText().toString());

        fill(a, "secret", "secret", false);
        // With the terms unchecked the form is refused by a toast before the password check runs.
        assertEquals("Please agree on the Terms and Conditions and the Private policy!", ShadowToast.getTextOfLatestToast());
        fill(a, "secret", "other", true);
        assertEquals(a.getString(R.string.passwordsDoNotMatch), ShadowToast.getTextOfLatestToast());

        fill(a, "secret", "secret", true);
        AlertDialog dialog = verificationDialog();
        assertEquals("Email Verification Required", shadowOf(dialog).getTitle().toString());
        // The uuid comes from the app model that registration fills. It is used to look up the
        // server record, which must hold the email and be unverified.
        String uuid = ((App) a.getApplication()).getModel().getUserData().getUserUUID();
        assertEquals("new.user@mail.example", CloudServer.get().user(uuid).get("email"));
        assertEquals("false", CloudServer.get().user(uuid).get("verified"));

        // Clicking confirm and idling the looper lets the click handler run; the activity is then
        // expected to be finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesAKnownEmail() {
        CloudServer.get().addUser("known@mail.example", "pw");
        RegisterActivity a = open("known@mail.example");
        fill(a, "secret", "secret", true);
        Wait.until(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        // A refused registration leaves the model with no user data at all.
        assertEquals(null, ((App) a.getApplication()).getModel().getUserData());
    }

    @Test
    public void recordsThePayPalPaymentForTheNewUser() {
        RegisterActivity a = open("payer@mail.example");
        fill(a, "secret", "secret", true);
        verificationDialog();
        // The year option is clicked before the result arrives; the stored payment is then
        // expected with period 12 and productId 3.
        a.findViewById(R.id.year).performClick();

        // Delivers the activity result directly, with request code 1, RESULT_OK and the
        // transaction id under the id extra.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("id", "PAY-42"));
        String uuid = ((App) a.getApplication()).getModel().getUserData().getUserUUID();
        // The payment is saved off the main thread, so the test polls until the server lists one
        // for this user.
        Wait.until(() -> !CloudServer.get().payments(uuid).isEmpty());
        List<Map<String, String>> payments = CloudServer.get().payments(uuid);
        assertEquals("PAY-42", payments.get(0).get("transactionID"));
        assertEquals("12", payments.get(0).get("period"));
        assertEquals("3", payments.get(0).get("productId"));
    }
}
