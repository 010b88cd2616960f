/*
 * Robolectric tests, run with StubRunner, that drive ActivityContacts, ActivityContactDetails and
 * SearchableActivity1 against CloudServer. Each test creates its own user, stores that user's id
 * under the uid preference key, seeds contacts and groups through the Contacts calls, opens a
 * screen, and polls until its background loads settle. Helpers read the list back as
 * "title|details|button" strings and look up groups and contacts by name in the JSON that Contacts
 * returns, so assertions check both the screen and the stored data.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.galsatia.Contacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import com.ixdetor.android.ixdetor.tests.ExampleActivity;

import stubs.android.DeviceContactsProvider;
import stubs.server.CloudServer;

/** The contacts screens against the server stand-in: list, groups, import, details and search. */
@RunWith(StubRunner.class)
public class ActivityContactsTest {

    /**
     * The user id returned by CloudServer.addUser; every Contacts call and lookup in this class
     * passes it.
     */
    private String user;

    @Before
    public void user() {
        // nanoTime makes each test's login unique, so each test gets its own user even if
        // CloudServer keeps users across tests.
        user = CloudServer.get().addUser("owner" + System.nanoTime() + "@mail.example", "secret");
        // commit is synchronous, so the id is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.ixdetor.android.tardisboxtb800.uid", user).commit();
    }

    /** Ann Lee (Default, Work), Bob (Default) and carol, who has no name. */
    private void threeContacts() throws Exception {
        // The contact list goes as one JSON array string; the third entry has only an email, with
        // no name fields.
        Contacts.createContactList(user, "1", "[{\"email\":\"ann@mail.example\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"},"
                + "{\"email\":\"bob@mail.example\",\"firstName\":\"Bob\",\"lastName\":\"\"},{\"email\":\"carol@mail.example\"}]", "");
        Contacts.addNewContactTypePost(user, "Work", "");
        // The Work group must exist before the link is made, and the link takes the first
        // contact's contactModelId, which is read back through Contacts.
        Contacts.addTypeToContact(groupId("Work"), contact("ann@mail.example").getString("contactModelId"), "");
    }

    private String groupId(String name) throws Exception {
        // Linear search by group name; it returns null when no group matches, which is what
        // createsAGroup polls on.
        JSONArray groups = new JSONObject(Contacts.getUserContactGroups(user, "")).getJSONArray("contactGroups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("contactGroup").equals(name)) return groups.getJSONObject(i).getString("id");
        }
        return null;
    }

    private JSONObject contact(String email) throws Exception {
        // Linear search by contact email; null when none matches, in which case groupsOf would
        // throw a NullPointerException.
        JSONArray contacts = new JSONObject(Contacts.getUserContacts(user, "")).getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getString("contactEmail").equals(email)) return contacts.getJSONObject(i);
        }
        return null;
    }

    private List<String> groupsOf(String email) throws Exception {
        return names(contact(email).getJSONArray("contactGroups"));
    }

    private static List<String> names(JSONArray groups) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < groups.length(); i++) names.add(groups.getJSONObject(i).getString("contactGroup"));
        return names;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s. Each round first runs the main looper's queued tasks,
        // so that finished background work can post its results, and only then tests the
        // condition.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    private static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ActivityContacts loaded(final ActivityContacts screen, final int contacts) throws Exception {
        // A screen counts as loaded only when the list holds exactly the expected count and at
        // least one group button exists, because contacts and groups arrive from separate
        // requests.
        await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == contacts
                && ((LinearLayout) screen.findViewById(R.id.groups)).getChildCount() > 0);
        return screen;
    }

    private static ActivityContacts open(int contacts) throws Exception {
        // setup drives the activity through create, start and resume before the wait begins.
        return loaded(Robolectric.buildActivity(ActivityContacts.class).setup().get(), contacts);
    }

    private static ListView list(ActivityContacts screen) {
        return (ListView) screen.findViewById(R.id.listView1);
    }

    private static View row(ActivityContacts screen, int position) {
        // Builds a fresh row view with no convert view, so it shows the adapter's current data
        // rather than what the list last drew.
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    /** Each row as "title | email | button", the button text only when it is shown. */
    private static List<String> rows(ActivityContacts screen) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
            View v = row(screen, i);
            Button b = (Button) v.findViewById(R.id.more_button);
            // The title is first and last name joined by a space, so an empty last name leaves a
            // space before the bar, and a contact with no name shows its email as the title.
            rows.add(((TextView) v.findViewById(R.id.textTitle)).getText() + "|" + ((TextView) v.findViewById(R.id.textDetails)).getText()
                    + (b.getVisibility() == View.VISIBLE ? "|" + b.getText() : ""));
        }
        return rows;
    }

    private static void clickGroup(ActivityContacts screen, String name) {
        LinearLayout groups = (LinearLayout) screen.findViewById(R.id.groups);
        for (int i = 0; i < groups.getChildCount(); i++) {
            // Clicks every button whose text matches, not just the first.
            if (((Button) groups.getChildAt(i)).getText().toString().equals(name)) groups.getChildAt(i).performClick();
        }
    }

    private static void answer(String text) {
        // Takes the newest dialog, so call this right after the action that opens it; the dialog's
        // view must be an EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Presses the positive button to submit the typed text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsTheContactsAndAGroupButtonFiltersThem() throws Exception {
        threeContacts();
        ActivityContacts screen = open(3);
        // Group buttons come in server order: Default first, then Work.
        assertEquals(Arrays.asList("Default", "Work"), Arrays.asList(
                ((Button) ((LinearLayout) screen.findViewById(R.id.groups)).getChildAt(0)).getText().toString(),
                ((Button) ((LinearLayout) screen.findViewById(R.id.groups)).getChildAt(1)).getText().toString()));
        // The unfiltered list hides the row button, so each string has only title and details.
        assertEquals(Arrays.asList("Ann Lee|ann@mail.example", "Bob |bob@mail.example", "carol@mail.example|carol@mail.example"), rows(screen));

        clickGroup(screen, "Work");
        // Filtering to Work leaves its one member and shows the Remove button on that row.
        assertEquals(Arrays.asList("Ann Lee|ann@mail.example|Remove"), rows(screen));
        clickGroup(screen, "Default");
        // Choosing Default brings back all three rows.
        assertEquals(3, rows(screen).size());

        // The test-search menu item opens ExampleActivity; getNextStartedActivity reads the intent
        // without launching anything.
        shadowOf(screen).clickMenuItem(R.id.action_test_search);
        assertEquals(ExampleActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGroupTappedBeforeTheContactsCameShowsNone() throws Exception {
        threeContacts();
        // A paused executor holds each AsyncTask until runNext, so the test decides which request
        // finishes first.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ActivityContacts screen = Robolectric.buildActivity(ActivityContacts.class).setup().get();
        // the groups come, the contacts not yet
        requests.runNext();
        // Idling the looper delivers that one finished result to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        clickGroup(screen, "Work");
        // With the groups loaded but no contacts yet, tapping a group shows a toast instead of a
        // list.
        assertEquals("no contacts", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createsAGroup() throws Exception {
        ActivityContacts screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.action_contact_add_group);
        // The padded text checks that the name is trimmed before it is sent: groupId looks for
        // exactly "Family".
        answer("  Family ");
        // Group creation runs in the background, so the test polls the stored groups rather than
        // the screen.
        await(() -> groupId("Family") != null);
    }

    @Test
    public void importsTheDeviceContacts() throws Exception {
        // Installs two device contacts; the second has no last name.
        DeviceContactsProvider.install("Dan Brown", "dan@mail.example", "Eve", "eve@mail.example");
        ActivityContacts screen = open(0);
        // With no contacts, the empty-state container shows, holding the import button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyContactsContainer).getVisibility());
        screen.findViewById(R.id.buttonImport).performClick();
        // Confirms the import dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(screen, 2);
        assertEquals(Arrays.asList("Dan Brown|dan@mail.example", "Eve |eve@mail.example"), rows(screen));
        // An imported contact ends up in Default only.
        assertEquals(Arrays.asList("Default"), groupsOf("eve@mail.example"));
    }

    @Test
    public void removesAContactFromTheSelectedGroup() throws Exception {
        threeContacts();
        ActivityContacts screen = open(3);
        clickGroup(screen, "Work");
        // In the Work filter, the first row's button removes that contact from Work.
        row(screen, 0).findViewById(R.id.more_button).performClick();
        awaitToast("Contact removed from group. Refreshing ...");
        // The stored data, not the screen, confirms that Work is gone and Default stays.
        assertEquals(Arrays.asList("Default"), groupsOf("ann@mail.example"));

        // the reloaded list is not filtered again: Bob, not in Work, cannot be removed from it
        await(() -> rows(screen).size() == 3);
        // Position 1 of the reloaded list is the second contact; its button shows, and the request
        // fails with the -2 toast.
        row(screen, 1).findViewById(R.id.more_button).performClick();
        awaitToast("Something went wrong (-2)");
        // The failed removal leaves that contact's groups unchanged.
        assertEquals(Arrays.asList("Default"), groupsOf("bob@mail.example"));
    }

    @Test
    public void theDetailsScreenShowsTheContactAndAddsItToAGroup() throws Exception {
        threeContacts();
        Contacts.addNewContactTypePost(user, "Family", "");
        ActivityContacts screen = open(3);
        // An item click starts the details screen. Its intent is taken and used to build that
        // activity by hand, since Robolectric does not launch it.
        list(screen).performItemClick(row(screen, 0), 0, 0);
        Intent shown = shadowOf(screen).getNextStartedActivity();
        ActivityContactDetails details = Robolectric.buildActivity(ActivityContactDetails.class, shown).setup().get();

        assertEquals("Ann Lee", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("ann@mail.example", ((TextView) details.findViewById(R.id.email)).getText().toString());
        LinearLayout groups = (LinearLayout) details.findViewById(R.id.groups);
        // Two group buttons, Default then Work.
        assertEquals(2, groups.getChildCount());
        assertEquals("Work", ((Button) groups.getChildAt(1)).getText().toString());

        Button invite = (Button) details.findViewById(R.id.buttonInvite);
        assertEquals("Invite", invite.getText().toString());
        invite.performClick();
        assertEquals("Coming Soon!", ShadowToast.getTextOfLatestToast());

        shadowOf(details).clickMenuItem(R.id.action_add_to_group);
        ShadowAlertDialog choose = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The chooser lists every group with a 1-based number, so item index 2 is "3 Family".
        assertEquals(Arrays.asList("1 Default", "2 Work", "3 Family"), Arrays.asList(choose.getItems()).stream().map(Object::toString).toList());
        choose.clickOnItem(2);
        awaitToast("The selected contact added to the group");
        // Family is added after the contact's existing groups.
        assertEquals(Arrays.asList("Default", "Work", "Family"), groupsOf("ann@mail.example"));
    }

    @Test
    public void theSearchScreenListsTheMatchingContactsNotYetInTheGroup() throws Exception {
        threeContacts();
        ActivityContacts contacts = open(3);
        clickGroup(contacts, "Work");
        // the contacts screen hears its search field's query, which the framework sends to the default searchable
        ((SearchView) ((Toolbar) contacts.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("MAIL.example", true);
        // The contacts screen only logs the submitted query, under its own toString as the tag;
        // the test checks for that log line.
        assertTrue(ShadowLog.getLogsForTag(contacts.toString()).stream().anyMatch(log -> log.msg.equals("Query = MAIL.example : submitted")));
        // The search intent carries the same query and the component named by the
        // default_searchable meta-data; Robolectric then builds SearchableActivity1 with that
        // intent.
        String searchable = contacts.getPackageManager().getActivityInfo(contacts.getComponentName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MAIL.example")
                .setComponent(ComponentName.createRelative(contacts, searchable));
        SearchableActivity1 screen = Robolectric.buildActivity(SearchableActivity1.class, search).setup().get();

        // The heading names the group that was selected on the contacts screen.
        assertEquals("Add contact to Work", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
        // The upper-case query still matches every contact, so matching ignores case; the member
        // already in Work is left out, and the other two rows show Remove.
        assertEquals(Arrays.asList("Bob |bob@mail.example|Remove", "carol@mail.example|carol@mail.example|Remove"), rows(screen));
        // the row button does nothing here
        row(screen, 0).findViewById(R.id.more_button).performClick();
        // Sleeps, then idles, to give any background request time to post a toast; none must
        // appear.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The stored data confirms that the tap did not add the contact to Work.
        assertFalse(groupsOf("bob@mail.example").contains("Work"));
    }
}
