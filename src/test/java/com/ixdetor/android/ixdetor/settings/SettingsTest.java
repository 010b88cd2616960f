/*
 * Drives the settings screens through Robolectric and checks both the widgets and the state they
 * change: the App model's sound and cloud flags, the sync controller, shared preferences, and the
 * user record held by CloudServer. Each test seeds preferences or CloudServer before building the
 * activity, because the screens read that state as they start. The profile tests first register a
 * user on CloudServer, add personal data through Users and store the returned uuid under
 * App.PREF_UID. They then wait for the loaded first name before they edit anything.
 */
package com.ixdetor.android.ixdetor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.ActivitySettingsGeneral;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.StubRunner;
import com.ixdetor.android.ixdetor.Wait;
import com.ixdetor.android.ixdetor.dropbox.FilesActivity;
import com.ixdetor.android.ixdetor.dropbox.UserActivity;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;
import com.ixdetor.android.tardisboxnet.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.CloudServer;

/** The settings pages: sounds, clouds, sync, and the profile against the server stand-in. */
@RunWith(StubRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application cast to App; the tests read its model and its sync controller to
     * see what each tap changed.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void soundsAndSyncPagesSwitchOnAndOff() {
        // setup() takes the activity through create, start and resume, so the pager and its pages
        // exist before the view lookups below.
        Activity a = Robolectric.buildActivity(ActivitySettingsViewPager.class).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.settingsPager);
        // Reading the title at PROFILE_INDEX ties that index to the profile page.
        assertEquals("Profile", pager.getAdapter().getPageTitle(ActivitySettingsViewPager.PROFILE_INDEX));
        // nobody is signed in: the profile page says it found nothing
        Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Problem in retrieving data."));

        CheckBox sounds = (CheckBox) a.findViewById(R.id.checkBoxActivate);
        // Sounds start checked, so the first click turns them off and the second restores them,
        // with one toast for each state.
        assertTrue(sounds.isChecked());
        sounds.performClick();
        assertFalse(app.getModel().isSounds());
        assertEquals("Sounds are OFF", ShadowToast.getTextOfLatestToast());
        sounds.performClick();
        assertTrue(app.getModel().isSounds());
        assertEquals("Sounds are ON", ShadowToast.getTextOfLatestToast());

        CheckBox sync = (CheckBox) a.findViewById(R.id.checkBoxActivateSyncing);
        // Syncing starts unchecked, the reverse of sounds; each click flips the controller's
        // isEnable, so two clicks end back at off.
        assertFalse(sync.isChecked());
        sync.performClick();
        assertTrue(app.getControllerSyncwithCloud().isEnable());
        sync.performClick();
        assertFalse(app.getControllerSyncwithCloud().isEnable());
    }

    @Test
    public void cloudsPageDisconnectsAndConnectsDriveAndDropbox() {
        // Both clouds are marked connected and their tokens are stored before the activity is
        // built, so both checkboxes start checked and the disconnect has something to clear.
        app.getModel().setGoogleDriveConnected(true);
        app.getModel().setDropBoxConnected(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountName", "ada@mail.example")
                .putString("gd.token.accountName", "token").commit();
        app.getSharedPreferences("dropbox", 0).edit().putString("access-token", "dropbox-token").commit();
        Activity a = Robolectric.buildActivity(ActivitySettingsViewPager.class).setup().get();

        CheckBox drive = (CheckBox) a.findViewById(R.id.googleDriveActivate);
        assertTrue(drive.isChecked());
        drive.performClick();
        assertFalse(app.getModel().isGoogleDriveConnected());
        // Unchecking Drive must clear the model flag and both preference keys, the account name
        // and its token.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("accountName"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("gd.token.accountName"));
        // Rechecking does not reconnect by itself; it starts the Drive sign-in activity, found by
        // class name on the next started intent.
        drive.performClick();
        assertEquals(ActivityGoogleDriveRestApiTest2.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        CheckBox dropbox = (CheckBox) a.findViewById(R.id.dropBoxActivate);
        assertTrue(dropbox.isChecked());
        dropbox.performClick();
        assertFalse(app.getModel().isDropBoxConnected());
        // The Dropbox token lives in its own "dropbox" preferences file, and getAccessToken gives
        // null once the disconnect has removed it.
        assertNull(FilesActivity.getAccessToken(app));
        dropbox.performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Unlike the Drive case, rechecking Dropbox also finishes the settings screen after
        // starting UserActivity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void profileIsReadEditedAndSaved() throws Exception {
        // addUser returns the new user's uuid, which keys the personal data, the stored
        // App.PREF_UID and the later lookup with user(uuid).
        String uuid = CloudServer.get().addUser("ada@mail.example", "pw");
        new Users().addPersonalData(uuid, "ada", "Ada", "Lovelace", "Countess", "Numbers", "GB", "United Kingdom",
                "London", "", "St James's Square", "", "SW1Y", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(App.PREF_UID, uuid).commit();

        Activity a = Robolectric.buildActivity(ActivitySettingsGeneral.class).setup().get();
        TextView firstName = (TextView) a.findViewById(R.id.firstName);
        Wait.until(() -> "Ada".equals(firstName.getText().toString()));
        assertEquals("United Kingdom", ((TextView) a.findViewById(R.id.country)).getText().toString());
        // A freshly added user shows 0 MB used.
        assertEquals("0 MB", ((TextView) a.findViewById(R.id.totalSpaceUsed)).getText().toString());

        // The fab toggles between view and edit: the first click opens the edit fields filled from
        // the loaded profile, and the second click saves.
        a.findViewById(R.id.fab).performClick();
        EditText editFirstName = (EditText) a.findViewById(R.id.e_firstname);
        Spinner country = (Spinner) a.findViewById(R.id.e_country);
        assertEquals("Ada", editFirstName.getText().toString());
        assertEquals("United Kingdom", country.getSelectedItem());

        editFirstName.setText("Grace");
        // The index of France is looked up in the countries_array resource rather than hard-coded,
        // so a change to the array's order does not break the test.
        country.setSelection(Arrays.asList(a.getResources().getStringArray(R.array.countries_array)).indexOf("France"));
        a.findViewById(R.id.fab).performClick();
        Wait.until(() -> "Grace".equals(firstName.getText().toString()));
        // CloudServer's stored record shows what was saved: the new first name and country, the
        // code FR that goes with France, and lastname and username kept unchanged.
        Map<String, String> saved = CloudServer.get().user(uuid);
        assertEquals("Grace", saved.get("firstname"));
        assertEquals("Lovelace", saved.get("lastname"));
        assertEquals("France", saved.get("country"));
        assertEquals("FR", saved.get("countryCode"));
        assertEquals("ada", saved.get("username"));
    }

    @Test
    public void profileTakesAnEarlyTapARotationAndLeavingWhileSaving() throws Exception {
        String uuid = CloudServer.get().addUser("grace@mail.example", "pw");
        new Users().addPersonalData(uuid, "grace", "Grace", "Hopper", "", "", "US", "United States", "", "", "", "", "", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(App.PREF_UID, uuid).commit();
        // the edit button before the data has come: the stand-in answers no one while it is held
        synchronized (CloudServer.get()) {
            Robolectric.buildActivity(ActivitySettingsGeneral.class).setup().get().findViewById(R.id.fab).performClick();
            // This toast text ends with a space, while the first test matches only its prefix.
            assertEquals("Problem in retrieving data. ", ShadowToast.getTextOfLatestToast());
        }

        // The controller is kept so the same screen can be recreated and later taken through
        // pause, stop and destroy.
        ActivityController<ActivitySettingsGeneral> screen = Robolectric.buildActivity(ActivitySettingsGeneral.class).setup();
        // The supplier calls screen.get() each time, so after recreate() it reads the new activity
        // instance, not the old one.
        BooleanSupplier shown = () -> "Grace".equals(((TextView) screen.get().findViewById(R.id.firstName)).getText().toString());
        Wait.until(shown);
        // The new instance must show the first name again after the recreate.
        screen.recreate();
        Wait.until(shown);

        screen.get().findViewById(R.id.fab).performClick();
        ((EditText) screen.get().findViewById(R.id.e_firstname)).setText("Amazing Grace");
        screen.get().findViewById(R.id.fab).performClick();
        // The screen is torn down right after the save tap; after Wait.forTasks the save must
        // still have reached CloudServer, and the unedited last name must be kept.
        screen.pause().stop().destroy();
        Wait.forTasks();
        assertEquals("Amazing Grace", CloudServer.get().user(uuid).get("firstname"));
        assertEquals("Hopper", CloudServer.get().user(uuid).get("lastname"));
    }
}
