/*
 * Drives the home activity under Robolectric against the server returned by CloudServer.get().
 * Each test seeds folders and files for a fresh user, then checks the rows the list shows, the
 * toasts, and the names the server holds after each user action. Each test starts through open,
 * which stores the user id and two notice flags before building the activity, so home starts
 * signed in on the root listing. The helpers read rows back through their title views, open a
 * row's "more" dialog and click its items by position, and pick toolbar items by their titles.
 * Listings and replies arrive later, so expectRows and expectToast poll through Wait.until, while
 * post changes the server directly without going through the app.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.CloudServer;

/** The home screen's file jobs against the server stand-in: browsing, sorting, folders, delete, move/copy, share. */
@RunWith(StubRunner.class)
public class HomeFilesTest {

    /**
     * Obtained from CloudServer.get() rather than built per test, so server-wide state such as the
     * down flag carries from one test into the next unless a test resets it.
     */
    private final CloudServer server = CloudServer.get();
    /**
     * JUnit makes a new instance for each test method, and the nanoTime-based address gives each
     * of them its own user.
     */
    private final String user = server.addUser("home" + System.nanoTime() + "@mail.example", "secret");
    /**
     * Set only by open, so every helper that reads home needs open to have run first.
     */
    private ActivityHome home;

    /** Signed in with the notices already seen, home opens on the root listing. */
    private void open(String... rows) {
        // the click sounds the app plays are known to the media player shadow
        for (int sound : new int[]{R.raw.folder_click, R.raw.exit_land_low}) {
            // Registers a MediaInfo for each sound's android.resource URI, so the media player
            // shadow has an entry for the clips the app plays.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // commit writes synchronously, so the user id and both flags are already stored when setup
        // runs the activity's lifecycle.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(App.PREF_UID, user).putBoolean(ActivityHome.KEY_INFO_CHANGES20160510, true)
                .putBoolean(ActivityHome.KEY_FACEBOOK_LIKE, true).commit();
        // setup takes the activity through create, start, resume and visible in one call.
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Called with no names, this waits for an empty list.
        expectRows(rows);
    }

    private ListView list() {
        return (ListView) home.findViewById(R.id.listView2);
    }

    /**
     * Builds each row fresh through getView with no view to reuse, matches the title text, and
     * returns the first match. The failure message lists the names currently shown.
     */
    private View row(String name) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            if (name.contentEquals(((TextView) row.findViewById(R.id.textTitle)).getText())) return row;
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    /**
     * Returns an empty list while the list view or its adapter is still null, so polling in
     * expectRows does not throw before the first listing arrives.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list() == null ? null : list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list()).findViewById(R.id.textTitle)).getText().toString());
        }
        return names;
    }

    /** Waits for the listing the server call brings, then checks it. */
    private void expectRows(String... names) {
        // If the wait gives up with an AssertionError, the assertEquals below fails again with the
        // expected rows next to the actual ones, which makes the message readable.
        try {
            Wait.until(() -> rows().equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), rows());
        }
    }

    private void tap(String name) {
        list().performItemClick(row(name), 0, 0);
    }

    private void idle() {
        // Runs only the tasks already queued on the main looper, such as posted UI updates. It
        // does not wait for background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu a row's "more" button shows, as its action names. */
    private List<String> actions(String name) {
        // The click opens an AlertDialog, and its list adapter yields the action names as strings
        // in the order shown.
        row(name).findViewById(R.id.more_button).performClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) actions.add((String) items.getItem(i));
        return actions;
    }

    private void more(String name, String action) {
        // indexOf gives -1 for an action the menu lacks, and the assertion then reports the action
        // and the row.
        int i = actions(name).indexOf(action);
        assertTrue(action + " for " + name, i >= 0);
        // Clicks by position in the same dialog that actions just opened, since it is still the
        // latest one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    /** The toolbar's menu item, as the user would pick it. */
    private void menu(String title) {
        // Idles first, so menu changes queued on the looper are applied before the items are
        // searched.
        idle();
        android.view.Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Calls the activity's handler directly instead of clicking a view, so only
                // onOptionsItemSelected runs.
                home.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private void expectToast(String text) {
        // Compares the exact text of the latest toast and polls, because the toast follows the
        // server's reply.
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String text(int id) {
        return home.getString(id);
    }

    /** A call another device makes on the server. */
    private JSONObject post(String path, String form) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST to the server's base address plus
        // the path.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        c.setDoOutput(true);
        // Prefixes userUUID, so every call acts for this test's user. The form is sent as given,
        // without URL encoding.
        c.getOutputStream().write(("userUUID=" + user + "&" + form).getBytes(StandardCharsets.UTF_8));
        // Reading the input stream completes the request. The reply body is parsed as one JSON
        // object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void browsing() throws Exception {
        // addFolder returns the new folder's id, and "0" is used as the parent id of the root.
        String docs = server.addFolder(user, "0", "Docs");
        server.addFolder(user, docs, "Deep");
        server.addFile(user, docs, "inner.txt", "text/plain", "in".getBytes(), null);
        server.addFile(user, "0", "notes.txt", "text/plain", "hello".getBytes(), null);
        open("Docs", "notes.txt");

        tap("Docs");
        expectRows("Deep", "inner.txt");
        tap("Deep");
        expectRows();
        // the toolbar arrow goes up one level, Back another
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The navigation button is found among the toolbar's children, as the ImageButton whose
        // drawable is the navigation icon.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton && ((ImageButton) v).getDrawable() == toolbar.getNavigationIcon()) v.performClick();
        }
        // The arrow leads from Deep back to the Docs listing.
        expectRows("Deep", "inner.txt");
        // Back then leads from Docs to the root.
        home.onBackPressed();
        expectRows("Docs", "notes.txt");

        // an upload elsewhere announces its folder: only the folder shown is fetched again
        server.addFile(user, "0", "later.txt", "text/plain", "x".getBytes(), null);
        // later.txt was added to the root, but the broadcast names Docs while the root is shown.
        home.sendBroadcast(new Intent("tardis-box.refresh").putExtra("parentDirectory", docs));
        idle();
        // This is checked at once after idling, not polled, because the listing must stay the same
        // with no later.txt.
        assertEquals(Arrays.asList("Docs", "notes.txt"), rows());
        // Naming the shown folder ("0") brings the refetch, and later.txt appears last.
        home.sendBroadcast(new Intent("tardis-box.refresh").putExtra("parentDirectory", "0"));
        expectRows("Docs", "notes.txt", "later.txt");

        // a folder deleted on another device meanwhile: the server's refusal is shown
        post("/files/deleteFolder", "folderId=" + docs);
        tap("Docs");
        // Tapping the stale row shows the server's error text as a toast.
        expectToast("No such folder");
        home.onBackPressed();
        // After Back, the refetched root no longer lists Docs.
        expectRows("notes.txt", "later.txt");
    }

    @Test
    public void categoriesFromTheDrawer() {
        String media = server.addFolder(user, "0", "Media");
        server.addFile(user, media, "photo.png", "image/png", new byte[]{1}, null);
        server.addFile(user, media, "clip.mp4", "video/mp4", new byte[]{2}, null);
        server.addFile(user, "0", "song.mp3", "audio/mpeg", new byte[]{3}, null);
        server.addFile(user, media, "paper.pdf", "application/pdf", new byte[]{4}, null);
        open("Media", "song.mp3");
        View fab = home.findViewById(R.id.fab);

        // Each drawer category lists matching files from every folder, so photo.png is found
        // inside Media.
        home.findViewById(R.id.nav_my_images).performClick();
        expectRows("photo.png");
        // As asserted here, the fab is visible for images and audio and gone for videos and the
        // file manager. Documents is not checked.
        assertEquals(View.VISIBLE, fab.getVisibility());
        home.findViewById(R.id.nav_my_videos).performClick();
        expectRows("clip.mp4");
        assertEquals(View.GONE, fab.getVisibility());
        home.findViewById(R.id.nav_my_audios).performClick();
        expectRows("song.mp3");
        assertEquals(View.VISIBLE, fab.getVisibility());
        home.findViewById(R.id.nav_my_documents).performClick();
        expectRows("paper.pdf");
        home.findViewById(R.id.nav_my_file_manager).performClick();
        expectRows("Media", "song.mp3");
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void sortingInEachOrder() throws Exception {
        // added in this order, a few milliseconds apart; sizes 3, 1, 2 bytes
        server.addFile(user, "0", "b.txt", "text/plain", new byte[3], null);
        // The pauses give the three files distinct times, oldest b, then c, then a. The sizes are
        // b 3, c 1 and a 2 bytes.
        Thread.sleep(5);
        server.addFile(user, "0", "c.txt", "text/plain", new byte[1], null);
        Thread.sleep(5);
        server.addFile(user, "0", "a.txt", "text/plain", new byte[2], null);
        open("b.txt", "c.txt", "a.txt");
        // Each entry is the expected order for dialog item i. Item 1 is names A–Z and item 2 names
        // Z–A. Item 3 is size ascending (c 1, a 2, b 3) and item 4 size descending. Item 5 is
        // oldest first and item 6 newest first. Items 0 and 5 give the same order, b, c, a, with
        // this data.
        String[][] orders = {{"b.txt", "c.txt", "a.txt"}, {"a.txt", "b.txt", "c.txt"}, {"c.txt", "b.txt", "a.txt"},
                {"c.txt", "a.txt", "b.txt"}, {"b.txt", "a.txt", "c.txt"}, {"b.txt", "c.txt", "a.txt"}, {"a.txt", "c.txt", "b.txt"}};
        // Item 0 comes last. Picked first, it would match the initial listing and show nothing.
        for (int which : new int[]{1, 2, 3, 4, 5, 6, 0}) {
            menu(text(R.string.action_sort));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            // Asserted at once with no wait, so the reorder must happen while the dialog click is
            // handled.
            assertEquals("order " + which, Arrays.asList(orders[which]), rows());
        }
    }

    @Test
    public void newFolderAndRename() {
        String work = server.addFolder(user, "0", "Work");
        server.addFolder(user, work, "Old");
        open("Work");
        tap("Work");
        expectRows("Old");

        menu(text(R.string.action_new_folder));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the name still empty, the click only shows the prompt toast and the dialog stays
        // open.
        dialog.findViewById(R.id.createFolder).performClick();
        assertEquals(text(R.string.inf_enter_folder_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.folderName)).setText("Plans");
        dialog.findViewById(R.id.createFolder).performClick();
        expectToast(text(R.string.inf_directory_created));
        expectRows("Old", "Plans");
        // The server holds the new folder next to Old, so creating a folder is more than a change
        // to the list.
        assertEquals(Arrays.asList("Old", "Plans"), server.names(user, work));

        more("Old", ActivityHome.ACTION_RENAME);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's title is the question string formatted with the row's current name.
        assertEquals(home.getString(R.string.inf_rename_question, "Old"), shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Archive");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast(text(R.string.inf_renamed));
        expectRows("Archive", "Plans");
        assertEquals(Arrays.asList("Archive", "Plans"), server.names(user, work));

        // a name already taken in the folder: the server refuses, nothing changes
        more("Archive", ActivityHome.ACTION_RENAME);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Plans");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Plans already exists in Work, so the server refuses and home shows the generic failure
        // toast.
        expectToast(text(R.string.inf_problem_in_operation));
        assertEquals(Arrays.asList("Archive", "Plans"), server.names(user, work));

        // the server down: no new folder, and home says so
        menu(text(R.string.action_new_folder));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.folderName)).setText("Later");
        // While down is true the server fails the request. The finally block clears the flag,
        // since the server object carries into later tests.
        server.down = true;
        try {
            dialog.findViewById(R.id.createFolder).performClick();
            expectToast(text(R.string.inf_directory_not_created));
        } finally {
            server.down = false;
        }
    }

    @Test
    public void deleteAfterConfirmation() {
        String keep = server.addFolder(user, "0", "Keep");
        server.addFolder(user, keep, "Trash");
        server.addFile(user, keep, "old.txt", "text/plain", "x".getBytes(), null);
        open("Keep");
        // a top-level folder cannot be deleted, renamed or downloaded
        assertEquals(Arrays.asList(ActivityHome.ACTION_OPEN, ActivityHome.ACTION_SHARE), actions("Keep"));
        // Dismissed so the open action menu does not linger before the tap into Keep.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap("Keep");
        expectRows("Trash", "old.txt");
        // A folder one level down offers rename, delete and download. A file offers copy and move
        // instead.
        assertEquals(Arrays.asList("Open", "Rename", "Delete", "Download Folder", "Share"), actions("Trash"));
        assertEquals(Arrays.asList("Open", "Download", "Copy", "Move", "Share", "Delete"), actions("old.txt"));

        more("old.txt", ActivityHome.ACTION_DELETE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.inf_are_you_sure_remove_object), shadowOf(confirm).getMessage().toString());
        // Cancel deletes nothing. After idling, the server is checked directly and still has both
        // entries.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Trash", "old.txt"), server.names(user, keep));
        more("old.txt", ActivityHome.ACTION_DELETE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast(text(R.string.inf_deleted));
        expectRows("Trash");

        // A folder goes the same way after confirmation, and both the list and the server end
        // empty.
        more("Trash", ActivityHome.ACTION_DELETE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectRows();
        assertEquals(Arrays.asList(), server.names(user, keep));
    }

    @Test
    public void copyAndMoveByPaste() {
        String from = server.addFolder(user, "0", "From");
        String to = server.addFolder(user, "0", "To");
        server.addFile(user, from, "a.txt", "text/plain", "a".getBytes(), null);
        server.addFile(user, from, "b.txt", "text/plain", "b".getBytes(), null);
        open("From", "To");

        tap("From");
        expectRows("a.txt", "b.txt");
        // Copy only marks a.txt. Nothing happens on the server until Paste is chosen inside a
        // folder.
        more("a.txt", ActivityHome.ACTION_COPY);
        home.onBackPressed();
        expectRows("From", "To");
        // nothing is pasted at the top
        menu("Paste");
        // At the root the paste is refused with this toast straight away, so there is no wait.
        assertEquals("You can paste on internal folders!", ShadowToast.getTextOfLatestToast());
        tap("To");
        expectRows();
        menu("Paste");
        expectToast("Operation done!");
        expectRows("a.txt");
        // After the copy, the source still holds both files.
        assertEquals(Arrays.asList("a.txt", "b.txt"), server.names(user, from));

        home.onBackPressed();
        expectRows("From", "To");
        tap("From");
        expectRows("a.txt", "b.txt");
        // Move marks b.txt the same way, and the paste in To then takes it out of From.
        more("b.txt", ActivityHome.ACTION_MOVE);
        home.onBackPressed();
        expectRows("From", "To");
        tap("To");
        expectRows("a.txt");
        menu("Paste");
        // After the paste, To lists b.txt before a.txt.
        expectRows("b.txt", "a.txt");
        assertEquals(Arrays.asList("a.txt"), server.names(user, from));
        assertEquals(Arrays.asList("b.txt", "a.txt"), server.names(user, to));
    }

    /** The link the share intent carries, and the names the server shares under it. */
    private List<String> sharedLink() throws Exception {
        Intent send = null;
        // Polls for up to 10 seconds, idling the main looper every 20 ms, because the share intent
        // is started only after the server replies.
        for (long end = System.currentTimeMillis() + 10000; send == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            send = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must start with this fixed sentence and link. The rest of the text is
        // the share id.
        String prefix = "Please find my shared resource https://cloudfiles.example/shared-folder/";
        assertTrue(text, text.startsWith(prefix));
        // Asks the server, as this user, which objects that share id covers.
        JSONArray files = post("/files/get-shared-objects", "sharedUUID=" + text.substring(prefix.length())).getJSONArray("files");
        List<String> names = new ArrayList<>();
        // An entry is named by fileName when it has one, otherwise by directoryName, so folder and
        // file entries read alike.
        for (int i = 0; i < files.length(); i++) names.add(files.getJSONObject(i).optString(files.getJSONObject(i).has("fileName") ? "fileName" : "directoryName"));
        return names;
    }

    @Test
    public void shareAFileAndChosenFilesOfAFolder() throws Exception {
        String pics = server.addFolder(user, "0", "Pics");
        server.addFile(user, pics, "p1.jpg", "image/jpeg", new byte[]{1}, null);
        server.addFile(user, pics, "p2.jpg", "image/jpeg", new byte[]{2}, null);
        server.addFile(user, "0", "doc.txt", "text/plain", "d".getBytes(), null);
        open("Pics", "doc.txt");

        more("doc.txt", ActivityHome.ACTION_SHARE);
        // A single file is shared on its own.
        assertEquals(Arrays.asList("doc.txt"), sharedLink());

        // nothing chosen: nothing is shared
        more("Pics", ActivityHome.ACTION_SHARE);
        // The chooser dialog gets its selectAll view only once the folder's files are shown, so
        // the test waits for it.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectAll) != null);
        // Confirming with nothing ticked shares nothing and shows a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text(R.string.inf_share_nothing_selected), ShadowToast.getTextOfLatestToast());

        more("Pics", ActivityHome.ACTION_SHARE);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectAll) != null);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 ticks p2.jpg. The share then lists the folder's name followed by the one
        // chosen file.
        shadowOf(choose).clickOnItem(1);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Pics", "p2.jpg"), sharedLink());
    }
}
