/*
 * Exercises the sign-in routes against CloudServer. Email and password go through SigninActivity,
 * Facebook through LoginUsingActivityActivity with a test session, and retry through
 * LoginControllerActivity. signIn builds the activity, fills the form and clicks the sign-in
 * label; home then waits for the next started screen and returns its class name. The checks cover
 * the toasts and dialogs on refusal, the user uuid App keeps (empty after a failed sign-in), the
 * payment added at first sign-in, the plan screen for an expired plan, and the logged-in
 * preference.
 */
package com.ixdetor.android.ixdetor;

import static com.ixdetor.android.ixdetor.Screens.click;
import static com.ixdetor.android.ixdetor.Screens.follow;
import static com.ixdetor.android.ixdetor.Screens.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.ixdetor.android.ixdetor.payments.ActivityChoosePayment;
import com.ixdetor.android.tardisboxnet.Users;
import com.ixdetor.android.tardisboxnet.model.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.CloudServer;

/** Sign-in with email and password against the server stand-in, Facebook sign-in, and the retry screen. */
@RunWith(StubRunner.class)
public class SigninTest {
    /**
     * The app and its default preferences are read back for the uuid and the logged flag that the
     * flows store.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Takes the intent as a parameter so the retry test can start sign-in with the intent the
     * retry screen built.
     */
    private SigninActivity signIn(Intent intent, String email, String password) {
        SigninActivity a = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        // Clicks by label text through Screens.click, which asserts that exactly one view carries
        // that text.
        click(a, R.string.lbl_sign_in);
        return a;
    }

    /**
     * Waits, advancing the main looper, for the next started activity and returns its class name.
     */
    private String home() {
        return opened().getComponent().getClassName();
    }

    @Test
    public void anEmptyEmailIsRefusedAndAWrongPasswordTold() {
        // An empty email is refused with the mandatory email toast, before any account exists on
        // the server.
        signIn(new Intent(), "", "secret");
        assertEquals(app.getString(R.string.mandatoryEmail), ShadowToast.getTextOfLatestToast());

        CloudServer.get().addUser("wrong.password@mail.example", "secret");
        SigninActivity a = signIn(new Intent(), "wrong.password@mail.example", "guess");
        // The refusal only comes after the server reply, so the toast text is polled for.
        Wait.until(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the form content is visible again and the stored uuid stays empty.
        assertTrue(a.findViewById(R.id.content).isShown());
        assertEquals("", app.getUserUUID());
    }

    @Test
    public void anUnverifiedAccountIsTold() throws Exception {
        // Registered through Users without activation, so the account stays unverified.
        new Users().register("unverified@mail.example", "secret", "details", "true", "7");
        SigninActivity a = signIn(new Intent(), "unverified@mail.example", "secret");
        // The dialog is posted after the background request, so the looper is advanced 200 ms per
        // poll until one shows.
        Wait.until(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Email Verification Required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Confirming the verification dialog closes the screen and stores no uuid.
        assertEquals("", app.getUserUUID());
    }

    @Test
    public void signInAddsTheFreePlanAndOpensHome() {
        // A fresh account signs in, and a payment with productId 7 and period 0 is then expected
        // as the first entry on the server.
        String uuid = CloudServer.get().addUser("free.plan@mail.example", "secret");
        signIn(new Intent(), "free.plan@mail.example", "secret");
        assertEquals(ActivityHome.class.getName(), home());
        assertEquals(uuid, app.getUserUUID());
        Map<String, String> payment = CloudServer.get().payments(uuid).get(0);
        assertEquals("7", payment.get("productId"));
        assertEquals("0", payment.get("period"));
    }

    @Test
    public void anExpiredPlanIsSentToThePlanScreen() {
        String uuid = CloudServer.get().addUser("expired@mail.example", "secret");
        // Plan 2 ending 86400000 ms (one day) before now. Sign-in must lead to
        // ActivityChoosePayment with the trial option gone and no payment recorded.
        CloudServer.get().setPlan(uuid, "2", System.currentTimeMillis() - 86400000L);
        signIn(new Intent(), "expired@mail.example", "secret");
        ActivityChoosePayment plans = follow(ActivityChoosePayment.class);
        assertEquals(View.GONE, plans.findViewById(R.id.trial).getVisibility());
        assertTrue(((TextView) plans.findViewById(R.id.textView1)).getText().toString().contains("Your paid period is over."));
        assertTrue(CloudServer.get().payments(uuid).isEmpty());
    }

    @Test
    public void anAccountWithNoPlanGetsTheFreePlanAndOpensHome() throws Exception {
        Users users = new Users();
        // register returns the user data text that UserData parses for the uuid. activate lets
        // this account sign in, unlike the unverified one above, and the first payment is again
        // expected with productId 7.
        String uuid = new UserData(users.register("no.plan@mail.example", "secret", "details", "true")).getUserUUID();
        users.activate(uuid);
        signIn(new Intent(), "no.plan@mail.example", "secret");
        assertEquals(ActivityHome.class.getName(), home());
        assertEquals("7", CloudServer.get().payments(uuid).get(0).get("productId"));
    }

    @Test
    public void facebookSignInRegistersTheAccountAndOpensHome() {
        // Clears any session left from an earlier test before signInAs sets the Facebook user that
        // the auth button receives.
        Session.setActiveSession(null);
        Session.signInAs(new GraphUser("4242", "Ann Lee", "ann.facebook@mail.example"));
        Activity a = Robolectric.buildActivity(LoginUsingActivityActivity.class).setup().get();
        a.findViewById(R.id.authButton).performClick();
        assertEquals(ActivityHome.class.getName(), home());
        // The Facebook email becomes a verified server account, and the logged flag is set in the
        // preferences.
        Map<String, String> user = CloudServer.get().user(app.getUserUUID());
        assertEquals("ann.facebook@mail.example", user.get("email"));
        assertEquals("true", user.get("verified"));
        assertTrue(sp.getBoolean(App.PREF_LOGGED, false));

        // signing in again, as after a sign-out, opens home again
        Session.setActiveSession(null);
        Robolectric.buildActivity(LoginUsingActivityActivity.class).setup().get().findViewById(R.id.authButton).performClick();
        assertEquals(ActivityHome.class.getName(), home());
    }

    @Test
    public void aFacebookAccountWithoutEmailIsNotRegistered() {
        Session.setActiveSession(null);
        // A Facebook user with a null email: the screen must finish without storing a uuid or
        // starting another screen.
        Session.signInAs(new GraphUser("4545", "Cy Lee", null));
        Activity a = Robolectric.buildActivity(LoginUsingActivityActivity.class).setup().get();
        a.findViewById(R.id.authButton).performClick();
        Wait.until(a::isFinishing);
        assertEquals("", app.getUserUUID());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aReturningFacebookAccountOpensHome() {
        // An account already holds this email, so Facebook sign-in is expected to reuse its uuid
        // rather than register a new one.
        String uuid = CloudServer.get().addUser("bo.facebook@mail.example", "bo.facebook@mail.example");
        Session.setActiveSession(null);
        Session.signInAs(new GraphUser("4343", "Bo Lee", "bo.facebook@mail.example"));
        Activity a = Robolectric.buildActivity(LoginUsingActivityActivity.class).setup().get();
        a.findViewById(R.id.authButton).performClick();
        assertEquals(ActivityHome.class.getName(), home());
        assertEquals(uuid, app.getUserUUID());
    }

    @Test
    public void retryScreenSendsToSignInAndThenHome() {
        CloudServer.get().addUser("retry@mail.example", "secret");
        Activity retry = Robolectric.buildActivity(LoginControllerActivity.class).setup().get();
        click(retry, R.string.lbl_try_again);
        // The retry click starts sign-in for a result; the test polls until that request is
        // recorded on the shadow.
        Wait.until(() -> shadowOf(retry).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toSignin = shadowOf(retry).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), toSignin.intent.getComponent().getClassName());

        SigninActivity signin = signIn(toSignin.intent, "retry@mail.example", "secret");
        Wait.until(signin::isFinishing);
        // Robolectric does not carry results between activities, so sign-in's result code and
        // intent are passed to the retry screen by hand. The retry screen then opens home and sets
        // the logged flag.
        shadowOf(retry).receiveResult(toSignin.intent, shadowOf(signin).getResultCode(), shadowOf(signin).getResultIntent());
        assertEquals(ActivityHome.class.getName(), home());
        assertTrue(sp.getBoolean(App.PREF_LOGGED, false));
    }

    @Test
    public void retryScreenTellsOfTheProblem() {
        Activity retry = Robolectric.buildActivity(LoginControllerActivity.class).setup().get();
        click(retry, R.string.lbl_try_again);
        Wait.until(() -> shadowOf(retry).peekNextStartedActivityForResult() != null);
        // A cancelled result with no data must leave the retry screen showing the authentication
        // problem text.
        shadowOf(retry).receiveResult(shadowOf(retry).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TextView text = retry.findViewById(R.id.progressText);
        assertTrue(text.isShown());
        assertEquals(app.getString(R.string.status_authentication_problem), text.getText().toString());
    }
}
