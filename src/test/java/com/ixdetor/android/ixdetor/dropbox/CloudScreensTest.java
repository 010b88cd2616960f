/*
 * Checks the Dropbox sign-in screen under Robolectric. The test registers itself on the app's Otto
 * bus so that every String posted lands in a list, opens UserActivity with the referal extra, taps
 * connect and runs a pause and resume. It then checks the connection flags, the single refreshData
 * message and that the screen finishes. Clearing the token afterwards brings back the
 * not-connected status.
 */
package com.ixdetor.android.ixdetor.dropbox;

import android.content.Intent;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Dropbox sign-in screen; the Drive and Dropbox listings belong to mp3.CloudMusicTest. */
@RunWith(RobolectricTestRunner.class)
public class CloudScreensTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Filled by onMessage in delivery order and compared through its toString, so "[refreshData]"
     * means exactly one message was posted.
     */
    private final List<String> posted = new ArrayList<>();

    @Subscribe
    public void onMessage(String message) {
        posted.add(message);
    }

    @Test
    public void userActivityConnectsTellsTheAppAndReturns() {
        // as the jukebox's Dropbox tab opens it (CloudMusicTest goes on from there)
        Intent open = new Intent(app, UserActivity.class).putExtra("referal", "mp3 fragment");
        // Registered before the click so that the message the sign-in posts is caught.
        app.getBus().register(this);
        ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class, open).setup();
        assertFalse(FilesActivity.isConnected(app));
        c.get().findViewById(R.id.dropboxConnect).performClick();
        // The connection checks below are made only after this pause and resume.
        c.pause().resume();
        assertTrue(FilesActivity.isConnected(app));
        assertTrue(app.getModel().isDropBoxConnected());
        assertEquals("[refreshData]", posted.toString());
        assertTrue(c.get().isFinishing());

        UserActivity.clearToken(app);
        assertFalse(FilesActivity.isConnected(app));
        // Opened without extras this time.
        ActivityController<UserActivity> again = Robolectric.buildActivity(UserActivity.class).setup();
        assertEquals(app.getString(R.string.dropbox_not_connected), ((TextView) again.get().findViewById(R.id.dropboxStatus)).getText().toString());
    }
}
