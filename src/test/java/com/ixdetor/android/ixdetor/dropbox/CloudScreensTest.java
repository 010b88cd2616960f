package com.ixdetor.android.ixdetor.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;
import com.ixdetor.android.ixdetor.mp3.ActivityLocalAudioFiles;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Google Drive and Dropbox screens start and sign in; their listings belong to the cloud tests. */
@RunWith(RobolectricTestRunner.class)
public class CloudScreensTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final List<String> posted = new ArrayList<>();

    @Subscribe
    public void onMessage(String message) {
        posted.add(message);
    }

    @Test
    public void driveScreenAsksForAnAccountAndKeepsItsToken() {
        // offline, so the listing it would start next stays off the network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<ActivityGoogleDriveRestApiTest2> c = Robolectric.buildActivity(ActivityGoogleDriveRestApiTest2.class).setup();
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(ActivityGoogleDriveRestApiTest2.REQUEST_ACCOUNT_PICKER, picker.requestCode);

        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann@example.com", ActivityGoogleDriveRestApiTest2.getGoogleAccountName(app));
        assertEquals("token-ann@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("gd.token.accountName", null));
        assertTrue(app.getModel().isGoogleDriveConnected());
        c.pause().resume();
        assertEquals("No network connection available.", ((TextView) c.get().findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void dropboxTabConnectsThroughUserActivity() {
        ActivityController<ActivityLocalAudioFiles> musicScreen = Robolectric.buildActivity(ActivityLocalAudioFiles.class).setup();
        ActivityLocalAudioFiles music = musicScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        music.findViewById(R.id.connectButton).performClick();
        Intent open = shadowOf(music).getNextStartedActivity();
        assertEquals("mp3 fragment", open.getStringExtra("referal"));
        // gone before the sign-in, so its Dropbox tab lists nothing from the real Dropbox
        musicScreen.pause().stop().destroy();

        app.getBus().register(this);
        ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class, open).setup();
        assertFalse(FilesActivity.isConnected(app));
        c.get().findViewById(R.id.dropboxConnect).performClick();
        c.pause().resume();
        assertTrue(FilesActivity.isConnected(app));
        assertTrue(app.getModel().isDropBoxConnected());
        assertEquals("[refreshData]", posted.toString());
        assertTrue(c.get().isFinishing());

        UserActivity.clearToken(app);
        assertFalse(FilesActivity.isConnected(app));
        ActivityController<UserActivity> again = Robolectric.buildActivity(UserActivity.class).setup();
        assertEquals(app.getString(R.string.dropbox_not_connected), ((TextView) again.get().findViewById(R.id.dropboxStatus)).getText().toString());
    }
}
