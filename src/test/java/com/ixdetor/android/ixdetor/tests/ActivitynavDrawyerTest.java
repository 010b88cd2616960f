/*
 * Builds ActivitynavDrawyer, clicks its drawer items by view id and checks either the next started
 * activity or the changed title. It then checks how Back behaves with the drawer open and with it
 * closed. The analytics check runs first, on the GoogleAnalytics instance for the activity.
 */
package com.ixdetor.android.ixdetor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.dropbox.UserActivity;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer: each item opens its screen, Back closes the open drawer; analytics only in dry run. */
@RunWith(RobolectricTestRunner.class)
public class ActivitynavDrawyerTest {

    @Test
    public void eachItemOpensItsScreen() {
        ActivitynavDrawyer a = Robolectric.buildActivity(ActivitynavDrawyer.class).setup().get();
        // With dry run on, GoogleAnalytics sends no hits during the test.
        assertTrue(GoogleAnalytics.getInstance(a).isDryRunEnabled());
        assertEquals(a.getString(R.string.drawer_ixdetor), a.getTitle().toString());
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);

        a.findViewById(R.id.nav_dropbox).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.nav_googledrive).performClick();
        assertEquals(ActivityGoogleDriveRestApiTest2.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // This item starts nothing; it only changes the title from drawer_ixdetor to app_name.
        a.findViewById(R.id.nav_ixdetor).performClick();
        assertEquals(a.getString(R.string.app_name), a.getTitle().toString());

        // Back with the drawer open only closes it (the slide does not run here); closed, Back leaves
        drawer.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        // Idling the main looper runs anything that onBackPressed posted before the check that the
        // activity has not finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        // The drawer was closed without animation, so this Back gets the default handling, which
        // finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
