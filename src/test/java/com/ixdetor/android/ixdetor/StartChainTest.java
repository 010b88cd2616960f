/*
 * Follows the start-up chain from ActivitySplash through ActivityController to the notices,
 * sign-in, home or the update screen. Screens.follow starts each screen that the previous one
 * opened. noticesSeen pre-sets the preferences for the welcome, sounds and sync notices so a test
 * can go straight to routing. Other tests cover back during the update check, a verification link
 * that fills the sign-in email, agreeing to or refusing the beta warning, and the advert page's
 * skip countdown.
 */
package com.ixdetor.android.ixdetor;

import static com.ixdetor.android.ixdetor.Screens.click;
import static com.ixdetor.android.ixdetor.Screens.follow;
import static com.ixdetor.android.ixdetor.Screens.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.CloudServer;

/** The start: the launcher's splash, the update check, the notices, the routing, the beta warning and the advert page. */
@RunWith(StubRunner.class)
public class StartChainTest {
    /**
     * Prefix of the preference keys under which the notices and the beta agreement are stored.
     */
    private static final String PREFIX = "com.ixdetor.android.tardisboxtb800.";
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the splash as the launcher (or a link) does. */
    private void launch(Intent intent) {
        // Only setup() is needed here; the screen the splash opens is read afterwards through
        // Screens.
        Robolectric.buildActivity(ActivitySplash.class, intent).setup();
    }

    private Intent launcher() {
        // The intent the package manager resolves as this app's launch entry.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Marks all three notices as seen; commit writes synchronously, so the splash reads them
     * straight away.
     */
    private void noticesSeen() {
        sp.edit().putBoolean(PREFIX + "promo1", true).putBoolean(PREFIX + "sounds_warning_shown", true)
                .putBoolean(PREFIX + "sync_warning_shown", true).commit();
    }

    @Test
    public void freshInstallShowsTheNoticesInTurnThenSignIn() {
        launch(launcher());
        follow(ActivityController.class);
        click(follow(ActivityPromoWelcome.class), R.string.lbl_ok);
        click(follow(ActivityWarningSounds.class), R.string.lbl_ok);
        follow(ActivityController.class);
        click(follow(ActivityPromoSyncing.class), R.string.lbl_ok);
        follow(ActivityController.class);
        follow(SigninActivity.class);
        assertTrue(app.getModel().isSounds());
    }

    @Test
    public void signedInUserGoesStraightHome() {
        noticesSeen();
        // With a stored uid and no notices pending, the controller must open home.
        sp.edit().putString(App.PREF_UID, "user-1").commit();
        launch(launcher());
        follow(ActivityController.class);
        assertEquals(ActivityHome.class.getName(), opened().getComponent().getClassName());
    }

    @Test
    public void anOutdatedAppIsSentToTheUpdateScreen() {
        // A minimum above the app's version must route the splash to the update screen and set the
        // model's forced update flag.
        CloudServer.get().setMinimumAppVersion("9.0");
        try {
            launch(launcher());
            follow(ActivityUpdateGooglePlay.class);
            assertTrue(app.getModel().isForceUpadate());
        } finally {
            CloudServer.get().setMinimumAppVersion("1.0");
        }
    }

    @Test
    public void backDuringTheUpdateCheckOpensNothing() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launcher()).setup().get();
        // Back is pressed before the check ends. After the background tasks finish and 3000 ms
        // pass on the clock, no screen may have been started.
        splash.onBackPressed();
        Wait.forTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void verificationLinkFillsTheSignInEmail() {
        noticesSeen();
        // A browsable VIEW link must resolve to the splash. Its email query parameter is expected
        // in the sign-in form after the splash and the controller.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloudvault.example/verify?email=linked@mail.example"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ActivitySplash.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        launch(link);
        follow(ActivityController.class);
        SigninActivity signin = follow(SigninActivity.class);
        assertEquals("linked@mail.example", ((EditText) signin.findViewById(R.id.email)).getText().toString());
    }

    /**
     * The asset page is loaded with the buttons hidden. onPageFinished is fired by hand because
     * the shadow WebView loads nothing itself.
     */
    private ActivityBetaWarning betaWarning() {
        ActivityBetaWarning a = Robolectric.buildActivity(ActivityBetaWarning.class).setup().get();
        WebView web = (WebView) a.findViewById(R.id.webview);
        assertEquals("file:///android_asset/a2014_TARDIS_BOX_ANDROID_PUBLIC_BETA.htm", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.buttons).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return a;
    }

    @Test
    public void betaWarningAgreedGoesOn() throws Exception {
        // read() returns -1 on an empty asset, so this fails if the page is empty or starts with a
        // zero byte.
        assertTrue(app.getAssets().open("a2014_TARDIS_BOX_ANDROID_PUBLIC_BETA.htm").read() > 0);
        click(betaWarning(), R.string.lbl_agree);
        // Agreeing stores the flag under the prefixed key, and the controller opens next.
        assertTrue(sp.getBoolean(PREFIX + "AGREED_TO_BETA_WARNINGs", false));
        follow(ActivityController.class);
    }

    @Test
    public void betaWarningRefusedLeaves() {
        ActivityBetaWarning a = betaWarning();
        click(a, R.string.lbl_dont_agree);
        // Refusing shows a toast, finishes the screen, starts nothing and stores no agreement.
        assertEquals("To proceed you have to agree on the beta warning. Exiting ...", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(sp.getBoolean(PREFIX + "AGREED_TO_BETA_WARNINGs", false));
    }

    @Test
    public void advertPageCountsDownThenSkips() {
        Activity a = Robolectric.buildActivity(ActivityWebPageSplashAdds.class).setup().get();
        WebView web = (WebView) a.findViewById(R.id.webview);
        Button skip = (Button) a.findViewById(R.id.skip);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // After 2100 ms the button reads Skip(1) and stays disabled. One more second gives plain
        // Skip, and clicking it opens the controller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Skip(1)", skip.getText().toString());
        assertFalse(skip.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Skip", skip.getText().toString());
        click(a, R.string.lbl_skip);
        follow(ActivityController.class);
    }
}
