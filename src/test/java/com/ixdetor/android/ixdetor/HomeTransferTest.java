/*
 * Robolectric tests of moving files between the device and the account through the home screen. An
 * upload passes from home's upload dialog to a system picker or the FileChooser, then to
 * ActivityVideoChooser, then to VideoUploadServiceTardisCloud, and ends when home lists the new
 * names. The helpers uploadButton, choose and upload each drive one leg and hand the next screen's
 * intent on. Downloads start from tapping a row or from a row's menu. They are checked by the
 * ACTION_VIEW intent home starts and the bytes written to disk, or, for folders, by notification
 * 7001 from DownloadFilesTardisCloud. The shared server from HomeSession seeds folders and files
 * and reports what arrived.
 */
package com.ixdetor.android.ixdetor;

import static com.ixdetor.android.ixdetor.HomeSession.enter;
import static com.ixdetor.android.ixdetor.HomeSession.menu;
import static com.ixdetor.android.ixdetor.HomeSession.names;
import static com.ixdetor.android.ixdetor.HomeSession.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.CheckBox;

import com.ixdetor.android.ixdetor.components.services.DownloadFilesTardisCloud;
import com.ixdetor.android.ixdetor.components.services.VideoUploadServiceTardisCloud;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.util.StorageInfo;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import filechooser.FileChooser;
import filechooser.Option;

/** Uploads from the home screen's upload dialog, and downloads of files and folders. */
@RunWith(StubRunner.class)
public class HomeTransferTest {

    /** The upload dialog's button, with or without the encrypt box; returns what it starts. */
    private static ShadowActivity.IntentForResult uploadButton(ActivityHome home, int button, boolean encrypt) {
        // The assertion requires menu to report the upload item as handled, so a screen without
        // that item fails here rather than on a missing dialog.
        assertTrue(menu(home, R.id.action_upload));
        // The dialog is taken as the latest one, so nothing may open another dialog between the
        // menu tap and this lookup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.encrypt)).setChecked(encrypt);
        // The encrypt box is set before the button is clicked, so it is already in the wanted
        // state when the button acts.
        dialog.findViewById(button).performClick();
        // The button starts an activity for a result. The returned IntentForResult keeps the
        // request so the answer can later be delivered back to home with receiveResult.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** The chooser's Upload button, then the upload service, until home lists the file. */
    private static void upload(ActivityVideoChooser chooser, ActivityHome home, String... arriving) {
        // The Upload button is found by its label. After the click the chooser must be finishing,
        // having handed its work to the upload service.
        HomeSession.find(chooser.getWindow().getDecorView(), chooser.getString(R.string.lbl_upload)).performClick();
        assertTrue(chooser.isFinishing());
        // Robolectric does not run started services by itself, so the service the chooser started
        // is run through HomeSession.run.
        HomeSession.run(VideoUploadServiceTardisCloud.class, shadowOf(chooser).getNextStartedService());
        // Polls until home's listing contains every arriving name; other names may be present as
        // well.
        Wait.until(() -> names(home).containsAll(Arrays.asList(arriving)));
    }

    /** The dialog's file, files or folder button: taps in the file chooser, its choice back to home; returns the upload screen. */
    private static ActivityVideoChooser choose(ActivityHome home, int button, boolean encrypt, String... taps) {
        // The FileChooser is built from the very intent home started, so its result answers home's
        // pending request.
        ShadowActivity.IntentForResult started = uploadButton(home, button, encrypt);
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, started.intent).setup().get();
        // In the dialog the FileChooser opens, this picks the entry labelled with the StorageInfo
        // text for the external storage root, so the taps below start from that root.
        HomeSession.choose(new StorageInfo(Environment.getExternalStorageDirectory().getPath(), false, false, -1).toString());
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        for (String name : taps) {
            // Each tap finds its row by a linear scan of the adapter. A name that is not listed
            // makes the scan run past the end and throw.
            int i = 0;
            while (!name.equals(((Option) list.getAdapter().getItem(i)).getName())) i++;
            // Clicking a row opens a folder or picks a file, so the taps go in order from the
            // storage root down, as "Docs" and then a file name.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // Picking one file finishes the chooser by itself. With several files or a folder the
        // chooser is still open, and the select menu item ends it with the choice.
        if (!chooser.isFinishing()) shadowOf(chooser).clickMenuItem(R.id.action_select_dir);
        // Home receives the chooser's result code and data as the answer to its request, and in
        // response it starts ActivityVideoChooser, whose intent is built on the next line.
        shadowOf(home).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return Robolectric.buildActivity(ActivityVideoChooser.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Repeats for each media button inside Inbox. The intent must carry the Inbox id as
     * parentDirectory. The upload screen asks the picker for the matching MIME type. The picked
     * local file is returned to it, and the bytes on the server must equal the local ones. Inbox
     * then holds the three names in upload order.
     */
    @Test
    public void pictureVideoAndAudioArePickedAndUploadedIntoTheFolderShown() throws Exception {
        HomeSession s = new HomeSession();
        String inbox = server.addFolder(s.user, "0", "Inbox");
        ActivityHome home = s.open();
        enter(home, "Inbox");
        int[] buttons = {R.id.picture, R.id.video, R.id.audio};
        String[] types = {"image/*", "video/*", "audio/*"};
        String[] names = {"beach.png", "clip.mp4", "tune.mp3"};
        for (int i = 0; i < 3; i++) {
            java.io.File local = HomeSession.local("DCIM/" + names[i], ("bytes of " + names[i]).getBytes());
            Intent intent = uploadButton(home, buttons[i], false).intent;
            assertEquals(inbox, intent.getStringExtra("parentDirectory"));
            ActivityController<ActivityVideoChooser> chooser = Robolectric.buildActivity(ActivityVideoChooser.class, intent).setup();
            // The picker request is read right after window focus is given; the test relies on
            // gaining focus to be what starts the picker.
            chooser.windowFocusChanged(true);
            ShadowActivity.IntentForResult picker = shadowOf(chooser.get()).getNextStartedActivityForResult();
            assertEquals(types[i], picker.intent.getType());
            // The picker's answer carries a file URI of the local copy as its data.
            shadowOf(chooser.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
            upload(chooser.get(), home, names[i]);
            assertArrayEquals(("bytes of " + names[i]).getBytes(), server.bytes(server.id(s.user, inbox, names[i])));
        }
        // This is a list comparison, so the server must report the names in the order they were
        // uploaded.
        assertEquals(Arrays.asList(names), server.names(s.user, inbox));
    }

    /**
     * A bare upload screen, started with no extras, must still show its preview view.
     */
    @Test
    public void theUploadScreenShowsThePreview() {
        assertTrue(Robolectric.setupActivity(ActivityVideoChooser.class).findViewById(R.id.preview).isShown());
    }

    /**
     * First checks where upload is refused. Then it uploads one plain file, two encrypted files
     * and a folder's contents into Inbox, and checks the names, the encryption type and the bytes.
     */
    @Test
    public void aFileFilesAndAFolderAreChosenAndUploadedTheEncryptedOnesWithThePassphrase() throws Exception {
        HomeSession s = new HomeSession();
        String inbox = server.addFolder(s.user, "0", "Inbox");
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "album/x.jpg", "album/y.jpg"}) {
            HomeSession.local("Docs/" + name, name.getBytes());
        }
        ActivityHome home = s.open();
        // nowhere to upload: no upload at the top, and none in a category
        assertNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_upload));
        // The top level has no upload item in the toolbar, so the images category is opened next
        // to try upload there.
        home.findViewById(R.id.nav_my_images).performClick();
        // Waits until the images category is in the model and its list is empty, so that upload is
        // tried on a loaded category.
        Wait.until(() -> s.app.getModel().getKeys().contains("IMAGES") && HomeSession.list(home).getAdapter().isEmpty());
        menu(home, R.id.action_upload);
        // In a category the item exists but is refused with the missing-folder toast.
        assertEquals(home.getString(R.string.err_missing_dir_id), ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.nav_my_file_manager).performClick();
        Wait.until(() -> names(home).contains("Inbox"));
        enter(home, "Inbox");

        // A single file: the chooser finishes on the tap, and a.txt is uploaded without
        // encryption.
        upload(choose(home, R.id.anyFile, false, "Docs", "a.txt"), home, "a.txt");
        ActivityVideoChooser chooser = choose(home, R.id.multipleFiles, true, "Docs", "b.txt", "c.txt");
        // With the encrypt box ticked, the upload screen asks for a passphrase, which is typed and
        // confirmed before Upload is pressed.
        HomeSession.type("open sesame");
        HomeSession.press(chooser.getString(R.string.lbl_action_ok));
        upload(chooser, home, "b.txt", "c.txt");
        // A folder uploads its files, not itself, so x.jpg and y.jpg land directly in Inbox with
        // no album folder.
        upload(choose(home, R.id.directory, false, "Docs", "album"), home, "x.jpg", "y.jpg");

        // The TreeSet sorts the names and drops duplicates, so this compares the set of names, not
        // their order or counts.
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt", "x.jpg", "y.jpg"), new ArrayList<>(new TreeSet<>(server.names(s.user, inbox))));
        File b = HomeSession.row(home, "b.txt");
        assertEquals("DEFAULT", b.getEncType());
        // b.txt is fetched back with its passphrase and must decrypt to its original content,
        // which is its own name.
        HttpEntity bytes = new TardisNetworkClient().getEnryptedFile("open sesame", s.user, b.getFileUUID(), b.getFileId());
        assertEquals("b.txt", EntityUtils.toString(bytes));
        // without the box ticked nothing is encrypted
        assertEquals("NONE", HomeSession.row(home, "x.jpg").getEncType());
        // x.jpg reports NONE because the box was unticked; y.jpg's bytes on the server must equal
        // its local content.
        assertArrayEquals("album/y.jpg".getBytes(), server.bytes(server.id(s.user, inbox, "y.jpg")));
    }

    /** The app's screen that the next started intent asks to show this file, with its bytes. */
    private static Intent viewed(ActivityHome home, String type, String content) throws Exception {
        // The download ends off the main thread, so the test polls with peek, which leaves the
        // intent in place for getNextStartedActivity to take.
        Wait.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        // Reads the file at the intent's path, so the download must already be on disk when the
        // view intent is sent.
        assertEquals(content, new String(Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath())));
        return view;
    }

    /**
     * Cold start with only the stored login. Tapping a plain file downloads it and opens it. The
     * song is downloaded through the row menu and opened the same way.
     */
    @Test
    public void aTappedFileIsDownloadedAndOpenedAndASongByTheRowMenu() throws Exception {
        HomeSession s = new HomeSession();
        String docs = server.addFolder(s.user, "0", "Docs");
        server.addFile(s.user, docs, "notes.txt", "text/plain", "hello".getBytes(), null);
        server.addFile(s.user, docs, "song.mp3", "audio/mpeg", "la la".getBytes(), null);
        // a cold start: only the stored sign-in knows the user until the silent sign-in
        PreferenceManager.getDefaultSharedPreferences(s.app).edit().putString("com.ixdetor.android.tardisboxtb800.LOGINRESULT",
                s.app.getModel().getUserData().getRowData()).commit();
        // The model's user is cleared after its row data is stored, so the preference is the only
        // source of the user when home opens.
        s.app.getModel().setUserData(null);
        ActivityHome home = s.open();
        enter(home, "Docs");

        HomeSession.tap(home, "notes.txt");
        Intent view = viewed(home, "text/plain", "hello");
        // Plain downloads are kept per user and folder path under tardis-box. For folder Docs the
        // path is the storage root, then tardis-box, then the session email, then Docs/notes.txt.
        String local = Environment.getExternalStorageDirectory() + "/tardis-box/" + s.email + "/Docs/notes.txt";
        assertEquals(local, view.getData().getPath());
        HomeSession.more(home, "song.mp3", ActivityHome.ACTION_DOWNLOAD);
        viewed(home, "audio/mpeg", "la la");
    }

    /**
     * An encrypted file asks for a passphrase when tapped. A wrong passphrase ends with a toast
     * that starts with the not-downloaded text and mentions the wrong passphrase. The right one
     * leads to a dialog with Open, which opens the decrypted text.
     */
    @Test
    public void anEncryptedFileIsDownloadedWithItsPassphraseAndAWrongOneRefused() throws Exception {
        HomeSession s = new HomeSession();
        String vault = server.addFolder(s.user, "0", "Vault");
        server.addFile(s.user, vault, "secret.txt", "text/plain", "the plans".getBytes(), "pw1");
        ActivityHome home = s.open();
        enter(home, "Vault");

        HomeSession.tap(home, "secret.txt");
        HomeSession.type("wrong");
        HomeSession.press("OK");
        // The toast is wrapped in String.valueOf because it may still be null while the download
        // runs.
        Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Wrong passphrase"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your file was not downloaded!"));

        HomeSession.tap(home, "secret.txt");
        HomeSession.type("pw1");
        HomeSession.press("OK");
        Wait.until(() -> HomeSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Open") != null);
        HomeSession.press("Open");
        Intent view = viewed(home, "text/plain", "the plans");
        // Unlike plain downloads, the decrypted file lands directly in tardis-box, with no user or
        // folder path.
        assertEquals(Environment.getExternalStorageDirectory() + "/tardis-box/secret.txt", view.getData().getPath());
    }

    /**
     * Folder download from a row menu. It is not offered for a top-level folder. For a subfolder,
     * DownloadFilesTardisCloud fetches the whole tree, nested folders included, and notification
     * 7001 reports success. With external storage unmounted, the same tree goes under the app's
     * files directory.
     */
    @Test
    public void aFolderIsDownloadedInTheBackgroundWithItsNotification() throws Exception {
        HomeSession s = new HomeSession();
        String trip = server.addFolder(s.user, "0", "Trip");
        String day = server.addFolder(s.user, trip, "Day1");
        server.addFile(s.user, day, "a.jpg", "image/jpeg", "aaa".getBytes(), null);
        server.addFile(s.user, server.addFolder(s.user, day, "Night"), "c.jpg", "image/jpeg", "ccc".getBytes(), null);
        ActivityHome home = s.open();
        // a top-level folder is not downloaded whole
        HomeSession.view(home, "Trip").findViewById(R.id.more_button).performClick();
        // find returns null when no view has that label, so this proves the menu lacks the folder
        // download action.
        assertNull(HomeSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ActivityHome.ACTION_DOWNLOAD_FOLDER));
        // The menu dialog is dismissed so later latest-dialog lookups do not find it.
        ShadowDialog.getLatestDialog().dismiss();
        enter(home, "Trip");

        HomeSession.more(home, "Day1", ActivityHome.ACTION_DOWNLOAD_FOLDER);
        HomeSession.run(DownloadFilesTardisCloud.class, shadowOf(home).getNextStartedService());
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service works in the background, so the test polls until notification 7001 appears.
        Wait.until(() -> shadowOf(notifications).getNotification(7001) != null);
        assertEquals("Download Day1 succeeded!",
                shadowOf(notifications).getNotification(7001).extras.getString(Notification.EXTRA_TEXT));
        String local = Environment.getExternalStorageDirectory() + "/tardis-box/Trip/Day1/";
        assertEquals("aaa", new String(Files.readAllBytes(Paths.get(local + "a.jpg"))));
        // Subfolders keep their place: Day1/Night/c.jpg comes down as Night/c.jpg under the local
        // Day1.
        assertEquals("ccc", new String(Files.readAllBytes(Paths.get(local + "Night/c.jpg"))));

        // without a card, into the app's own files
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Cancelling clears the first run's notification, so the poll below passes only once the
        // second run posts its own.
        notifications.cancelAll();
        HomeSession.more(home, "Day1", ActivityHome.ACTION_DOWNLOAD_FOLDER);
        HomeSession.run(DownloadFilesTardisCloud.class, shadowOf(home).getNextStartedService());
        Wait.until(() -> shadowOf(notifications).getNotification(7001) != null);
        assertEquals("Download Day1 succeeded!", shadowOf(notifications).getNotification(7001).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ccc", new String(Files.readAllBytes(Paths.get(home.getFilesDir() + "/tardis-box/Trip/Day1/Night/c.jpg"))));
    }

    /**
     * Cancelling the progress dialog of a plain download, and then of an encrypted one, must
     * release the wake lock each time.
     */
    @Test
    public void aDownloadCancelledInItsDialogLetsTheDeviceSleep() throws Exception {
        HomeSession s = new HomeSession();
        String docs = server.addFolder(s.user, "0", "Docs");
        server.addFile(s.user, docs, "notes.txt", "text/plain", "hello".getBytes(), null);
        server.addFile(s.user, docs, "secret.txt", "text/plain", "the plans".getBytes(), "pw1");
        ActivityHome home = s.open();
        enter(home, "Docs");
        // the downloads wait until the dialog is cancelled
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());

        // The override above queues AsyncTasks without running them, so the download never
        // advances and only the dialog's cancel can release the wake lock.
        HomeSession.tap(home, "notes.txt");
        home.getProgressDialog().cancel();
        // idle runs the main-thread work queued by the cancel before the wake lock is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        HomeSession.tap(home, "secret.txt");
        HomeSession.type("pw1");
        HomeSession.press("OK");
        home.getProgressDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Runs the folder download to its end: out of the foreground, the device free to sleep. */
    private static void downloadToTheEnd(Intent intent) {
        // The service must both leave the foreground and release its wake lock when it stops,
        // whatever ended it.
        DownloadFilesTardisCloud service = HomeSession.run(DownloadFilesTardisCloud.class, intent);
        Wait.until(() -> shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * A folder download must end cleanly in three cases: an entry with an empty directoryName, the
     * server down, and the folder deleted after the listing. The last two must post a failed
     * notification.
     */
    @Test
    public void aFolderDownloadThatCannotGoAheadEndsAndSaysWhy() throws Exception {
        HomeSession s = new HomeSession();
        String day = server.addFolder(s.user, server.addFolder(s.user, "0", "Trip"), "Day1");
        ActivityHome home = s.open();
        enter(home, "Trip");
        HomeSession.more(home, "Day1", ActivityHome.ACTION_DOWNLOAD_FOLDER);
        Intent download = shadowOf(home).getNextStartedService();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        // an entry without a name
        String entry = new JSONObject(download.getStringExtra(DownloadFilesTardisCloud.EXTRA_USER_FILE_AS_STRING)).put("directoryName", "").toString();
        // The entry is the started intent's own extra, parsed as JSON with only directoryName
        // emptied, so the rest of the request stays valid.
        downloadToTheEnd(new Intent(download).putExtra(DownloadFilesTardisCloud.EXTRA_USER_FILE_AS_STRING, entry));
        // the server down
        server.down = true;
        // finally puts the shared server back up even if the wait fails, so later tests do not
        // find it down.
        try {
            downloadToTheEnd(download);
        } finally {
            server.down = false;
        }
        String failed = "Download Day1 failed!";
        // Only the start of the text is checked, so any detail after "failed!" is allowed.
        assertTrue(shadowOf(notifications).getNotification(7001).extras.getString(Notification.EXTRA_TEXT).startsWith(failed));
        // the folder removed since the listing
        notifications.cancelAll();
        // The earlier notification is cancelled first, so the check below sees this run's.
        // Deleting Day1 leaves the unchanged download intent naming a folder that is gone.
        new TardisNetworkClient().deleteFolder(s.user, day, "");
        downloadToTheEnd(download);
        assertTrue(shadowOf(notifications).getNotification(7001).extras.getString(Notification.EXTRA_TEXT).startsWith(failed));
    }
}
