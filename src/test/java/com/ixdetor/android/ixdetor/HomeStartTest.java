/*
 * Robolectric tests of what the home screen does after it opens and of the screens it leads to.
 * Each test builds a fresh HomeSession and opens ActivityHome through it. The test then moves the
 * main looper's clock forward with after, so that timed work such as the silent sign-in and the
 * start-up dialogs gets to run. Results that arrive off the main thread are polled for with
 * Wait.until. Started activities are read back from home's shadow, and each read consumes the
 * intent it returns. Dialog answers go through HomeSession.press and HomeSession.choose, which act
 * on the latest dialog.
 */
package com.ixdetor.android.ixdetor;

import static com.ixdetor.android.ixdetor.HomeSession.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.dropbox.UserActivity;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;
import com.ixdetor.android.ixdetor.model.Model;
import com.ixdetor.android.ixdetor.mp3.ActivityLocalAudioFiles;
import com.ixdetor.android.ixdetor.payments.ActivityChoosePayment;
import com.ixdetor.android.ixdetor.settings.ActivitySettingsViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** What home does by itself after the start, and the ways out of it. */
@RunWith(StubRunner.class)
public class HomeStartTest {

    /**
     * Moves the paused main looper's clock forward by the given seconds and runs the tasks that
     * fall due in that window. The sign-in checks use 5 seconds and the start-up dialog checks use
     * 2.
     */
    private static void after(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The class of the activity home started last. */
    private static String next(ActivityHome home) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the activity
        // started after it. If home started nothing, the call returns null and the chained
        // getComponent throws, which fails the test.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Covers three cold starts. First, with no user in the model, the silent sign-in must restore
     * the session's user, keep home open and store a login result that contains the user. Second,
     * a plan "2" whose end lies in the past must close home and send it to the payment chooser
     * with the trial plan removed. Third, a stored password "old" must close home and send it to
     * sign-in with the wrong-details toast.
     */
    @Test
    public void theSilentSignInKeepsAGoodUserSendsAnExpiredPlanToThePlansAndARefusedOneToSignIn() throws Exception {
        HomeSession s = new HomeSession();
        s.app.getModel().setUserData(null);
        ActivityHome home = s.open();
        after(5);
        // The sign-in finishes on another thread, so advancing the looper is not enough; the test
        // polls until the model holds a user again.
        Wait.until(() -> s.app.getModel().getUserData() != null);
        assertEquals(s.email, s.app.getModel().getUserData().getEmail());
        // The stored login result is read with an empty default, so a missing entry fails the
        // contains check instead of throwing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getString("com.ixdetor.android.tardisboxtb800.LOGINRESULT", "").contains(s.user));
        assertFalse(home.isFinishing());

        HomeSession expired = new HomeSession();
        // 86400000 ms is one day, so this plan's end time lies one day before now.
        server.setPlan(expired.user, "2", System.currentTimeMillis() - 86400000L);
        ActivityHome plans = expired.open();
        after(5);
        Wait.until(plans::isFinishing);
        Intent choose = shadowOf(plans).getNextStartedActivity();
        assertEquals(ActivityChoosePayment.class.getName(), choose.getComponent().getClassName());
        assertTrue(choose.getBooleanExtra("removeTrialPlan", false));
        // The intent home sent is fed to a real ActivityChoosePayment to check the message it
        // shows for an ended plan.
        ActivityChoosePayment payment = Robolectric.buildActivity(ActivityChoosePayment.class, choose).setup().get();
        assertEquals(payment.getString(R.string.inf_plan_period_over), ((TextView) payment.findViewById(R.id.textView1)).getText().toString());

        HomeSession refused = new HomeSession();
        // commit writes synchronously, so the wrong password is stored before the session opens
        // home.
        PreferenceManager.getDefaultSharedPreferences(refused.app).edit().putString("com.ixdetor.android.tardisboxtb800.PASSWORD", "old").commit();
        ActivityHome signIn = refused.open();
        after(5);
        Wait.until(signIn::isFinishing);
        assertEquals(SigninActivity.class.getName(), next(signIn));
        // getTextOfLatestToast reads only the newest toast, so this checks the last thing shown
        // before home finished.
        assertEquals(signIn.getString(R.string.inf_paid_something_wrong_with_user_details), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both start-up flags are removed first. The what's-new note shows and sets its flag when OK
     * is pressed. After that, the like prompt returns on each open until OK is chosen, which opens
     * the page link and sets the second flag. Once both flags are set, an open creates no new
     * dialog.
     */
    @Test
    public void whatsNewShowsOnceThenTheLikeUsPromptUntilAnswered() throws Exception {
        HomeSession s = new HomeSession();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s.app);
        prefs.edit().remove(ActivityHome.KEY_INFO_CHANGES20160510).remove(ActivityHome.KEY_FACEBOOK_LIKE).commit();
        s.open();
        after(2);
        assertEquals(s.app.getString(R.string.inf_message20160510), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        HomeSession.press(s.app.getString(R.string.lbl_ok));
        assertTrue(prefs.getBoolean(ActivityHome.KEY_INFO_CHANGES20160510, false));

        s.open();
        after(2);
        // Not now leaves the like flag unset, so the next open shows the prompt again.
        HomeSession.choose(s.app.getString(R.string.lbl_not_now));
        ActivityHome home = s.open();
        after(2);
        HomeSession.choose(s.app.getString(R.string.lbl_ok));
        assertEquals("https://www.facebook.com/examplepage", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean(ActivityHome.KEY_FACEBOOK_LIKE, false));

        // The latest dialog is kept and compared by identity after another open. This proves no
        // new dialog was created once both flags are set.
        Dialog last = ShadowDialog.getLatestDialog();
        s.open();
        after(2);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * Tell-a-friend wraps an ACTION_SEND, so the send intent is read from the started intent's
     * EXTRA_INTENT. Its text and subject are format strings filled with the app name.
     */
    @Test
    public void tellAFriendAndTheDrawerAndMenuOpenTheirScreens() throws Exception {
        ActivityHome home = new HomeSession().open();
        HomeSession.menu(home, R.id.action_tell_a_friend);
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.txt_tell_a_friend_text, home.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(home.getString(R.string.txt_tell_a_friend_subject, home.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_SUBJECT));

        HomeSession.menu(home, R.id.action_settings);
        assertEquals(ActivitySettingsViewPager.class.getName(), next(home));
        int[] items = {R.id.nav_ixdetor_jukebox, R.id.nav_my_settings, R.id.nav_dropbox, R.id.nav_googledrive};
        // The settings menu item and the four drawer items must each start their own screen; items
        // and screens are paired by index, so they must keep the same length and order.
        Class<?>[] screens = {ActivityLocalAudioFiles.class, ActivitySettingsViewPager.class, UserActivity.class,
                ActivityGoogleDriveRestApiTest2.class};
        // Each click's intent is consumed by next before the following click, so every check sees
        // only the screen that click started.
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), next(home));
        }
    }

    /**
     * At the top folder, back asks before leaving. No keeps home open. Yes finishes it and leaves
     * the application with a new Model whose user-files cache has no "last" entry.
     */
    @Test
    public void backAtTheTopFolderAsksBeforeLeavingTheApp() throws Exception {
        HomeSession s = new HomeSession();
        ActivityHome home = s.open();
        // The model is captured before leaving so that the identity check can show it was
        // replaced, not changed in place.
        Model model = s.app.getModel();
        home.onBackPressed();
        assertEquals(home.getString(R.string.inf_leave_app), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        HomeSession.press(home.getString(R.string.lbl_action_no));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        HomeSession.press(home.getString(R.string.lbl_action_yes));
        assertTrue(home.isFinishing());
        assertNotSame(model, s.app.getModel());
        assertNull(s.app.getModel().getCacheUserFiles().getCache().get("last"));
    }

    /**
     * Checks only that the leave message is phrased as a question, ending in a question mark.
     */
    @Test
    public void theLeaveDialogAsksTheQuestionItsYesAndNoAnswer() throws Exception {
        ActivityHome home = new HomeSession().open();
        home.onBackPressed();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("?"));
    }
}
