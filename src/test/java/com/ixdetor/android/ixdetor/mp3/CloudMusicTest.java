/*
 * Exercises the jukebox's three cloud tabs, the standalone Drive browser and the player's
 * playlists against the shared CloudServer and its Drive and Dropbox parts. Each test seeds the
 * server for a fresh user or account, builds the screens with Robolectric, and uses await to poll
 * the main looper while background loads finish, reading row names out of RecyclerViews and
 * tapping rows by name. Playback is checked by taking the intent a screen starts, building the
 * player from it through play, then fetching the song url with the matching auth header.
 * MusicFixture holds the shared player state and is torn down after each test.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.StubRunner;
import com.ixdetor.android.ixdetor.dropbox.FilesActivity;
import com.ixdetor.android.ixdetor.dropbox.UserActivity;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;
import com.ixdetor.android.ixdetor.googledrive.FragmentGoogleDriveLister;
import com.ixdetor.android.tardisboxnet.Playlists;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.PlaylistData;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.CloudServer;
import stubs.server.DriveServer;

import static com.ixdetor.android.ixdetor.mp3.ActivityLocalAudioFiles.SectionsPagerAdapter.DROPBOX_INDEX;
import static com.ixdetor.android.ixdetor.mp3.ActivityLocalAudioFiles.SectionsPagerAdapter.GOOGLE_DRIVE_INDEX;
import static com.ixdetor.android.ixdetor.mp3.ActivityLocalAudioFiles.SectionsPagerAdapter.TARDIS_INDEX;
import static com.ixdetor.android.ixdetor.mp3.MusicFixture.idle;
import static com.ixdetor.android.ixdetor.mp3.MusicFixture.playing;
import static com.ixdetor.android.ixdetor.mp3.MusicFixture.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jukebox's cloud tabs (the app's cloud, Dropbox, Google Drive), the Drive browser and the
 * player's server playlists, against the server stand-ins.
 */
@RunWith(StubRunner.class)
public class CloudMusicTest {
    /**
     * Song content; the tests compare what the server streams back with these bytes.
     */
    private static final byte[] MP3 = "ID3 song".getBytes(StandardCharsets.UTF_8);
    /**
     * Expected root listing. Entries are added in this same order by seedDrive.
     */
    private static final List<String> DRIVE_ROOT = Arrays.asList("Empty", "Music", "a.mp3", "notes.txt");
    /**
     * Expected order for Music, where live was added between b.mp3 and c.mp3 yet is listed first,
     * so the screens list folders before files.
     */
    private static final List<String> DRIVE_MUSIC = Arrays.asList("live", "b.mp3", "c.mp3");
    private final MusicFixture f = new MusicFixture();
    private final App app = (App) f.app;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final CloudServer server = CloudServer.get();
    /**
     * A random account per test keeps the Drive files of one test out of another's listing on the
     * shared server.
     */
    private final String account = UUID.randomUUID() + "@gmail.example";

    @After
    public void tearDown() {
        f.tearDown();
    }

    /** Waits for the background work, running what it hands the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the main looper each round so posted results
        // run. The final assertTrue evaluates the condition again, so a timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Returns an empty list while the RecyclerView has no adapter yet, that is, before the first
     * load, so await conditions can be checked from the start.
     */
    private static List<String> names(View list) {
        List<String> names = new ArrayList<>();
        if (((RecyclerView) list).getAdapter() != null) {
            for (View row : rows(list)) names.add(text(row.findViewById(R.id.text)));
        }
        return names;
    }

    private static void tap(View list, String name) {
        // A name that is not listed gives index -1, and get then throws.
        rows(list).get(names(list).indexOf(name)).findViewById(R.id.container).performClick();
    }

    /** Opens the listed folder "Empty": no rows, and the way back up named after it. */
    private static void openEmpty(View list, View back, String label) throws Exception {
        tap(list, "Empty");
        // An empty folder shows no rows, and the back button becomes visible with the given label.
        await(() -> names(list).isEmpty());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(label, text(back));
    }

    /** Offline, a folder tapped does not open, and the play button left from the shown one plays nothing. */
    private void offlineOpenAndPlayAll(Activity a, View list, String folder) {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored at the end, letting the later
        // steps run online.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        tap(list, folder);
        a.findViewById(R.id.fab).performClick();
        // No activity may start: the folder did not open and the play button started no player.
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(network).setActiveNetworkInfo(online);
    }

    /** Answers the account picker the screen opened: with the account, or cancelled (null). */
    private static void pick(Activity a, String account) {
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The screen must have asked for an account with its picker request code.
        assertEquals(ActivityGoogleDriveRestApiTest2.REQUEST_ACCOUNT_PICKER, picker.requestCode);
        // A null account is answered as cancelled with no data; otherwise the account name travels
        // in the authAccount extra.
        shadowOf(a).receiveResult(picker.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account == null ? null : new Intent().putExtra("authAccount", account));
        idle();
    }

    /** Opens the player the screen started, hands the service its start, and returns the intent. */
    private Intent play(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Every source is given MusicFixture.DURATION as its length and no preparation delay, so
        // the shadow player can prepare whatever url it gets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MusicFixture.DURATION, 0));
        Robolectric.buildActivity(ActivitySongPlayerLister2.class, i).setup();
        idle();
        // Hands the music service the start the player issued; only after this does playing report
        // a url.
        f.deliver();
        return i;
    }

    private static List<Song> songs(Intent i) {
        return Song.getSongs(i.getStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST));
    }

    /** What the server answers for the url, with the headers given as name, value pairs. */
    private static byte[] get(String url, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Headers come as name, value pairs, so the array must have an even length.
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        return IOUtils.toByteArray(c.getInputStream());
    }

    private static void show(ActivityLocalAudioFiles a, int tab) {
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(tab);
        idle();
    }

    private static ActivityLocalAudioFiles jukebox(int tab) {
        // setup runs create, start and resume, then show switches to the requested tab and idles.
        ActivityLocalAudioFiles a = Robolectric.buildActivity(ActivityLocalAudioFiles.class).setup().get();
        show(a, tab);
        return a;
    }

    /** The view of the jukebox's tab of that class. */
    private static View tab(ActivityLocalAudioFiles a, Class<?> type) {
        // Returns the view of the first fragment of that type; a tab that was never created throws
        // with the class name.
        for (Fragment fr : a.getSupportFragmentManager().getFragments()) if (type.isInstance(fr)) return fr.getView();
        throw new AssertionError(type.getName());
    }

    /** Drive: root [Empty/, Music/, a.mp3, notes.txt]; Music [b.mp3, live/, c.mp3]; live [d.mp3]. Returns b's and c's ids. */
    private String[] seedDrive() {
        // Folders have no content, so they are added with null bytes. The returned pair holds the
        // ids of b.mp3 and c.mp3 in that order, which the tests compare with song attachments and
        // urls.
        DriveServer drive = server.driveApi;
        drive.addFile(account, "root", "Empty", DriveServer.FOLDER, null);
        String music = drive.addFile(account, "root", "Music", DriveServer.FOLDER, null);
        drive.addFile(account, "root", "a.mp3", "audio/mpeg", MP3);
        drive.addFile(account, "root", "notes.txt", "text/plain", "my notes".getBytes(StandardCharsets.UTF_8));
        String b = drive.addFile(account, music, "b.mp3", "audio/mpeg", MP3);
        String live = drive.addFile(account, music, "live", DriveServer.FOLDER, null);
        String c = drive.addFile(account, music, "c.mp3", "audio/mpeg", MP3);
        drive.addFile(account, live, "d.mp3", "audio/mpeg", MP3);
        return new String[]{b, c};
    }

    /** From the root into Music, into its subfolder live and back up, as both Drive screens let you. */
    private static void browseDrive(View list, View back) throws Exception {
        await(() -> names(list).equals(DRIVE_ROOT));
        tap(list, "Music");
        await(() -> names(list).equals(DRIVE_MUSIC));
        tap(list, "live");
        await(() -> names(list).equals(Arrays.asList("d.mp3")));
        // Inside live, the back button's label ends with the folder name.
        assertTrue(text(back).endsWith("live"));
        back.performClick();
        await(() -> names(list).equals(DRIVE_MUSIC));
    }

    @Test
    public void cloudTabListsOpensAFolderGoesUpAndPlays() throws Exception {
        // The user's id is stored as the app's uid preference, so the cloud tab lists this user's
        // files; parent "0" is the root folder.
        String user = server.addUser(UUID.randomUUID() + "@mail.example", "pw");
        prefs.edit().putString(App.PREF_UID, user).apply();
        String albums = server.addFolder(user, "0", "Albums");
        server.addFolder(user, "0", "Empty");
        server.addFile(user, "0", "one.mp3", "audio/mpeg", MP3, null);
        server.addFile(user, albums, "two.mp3", "audio/mpeg", MP3, null);
        server.addFile(user, albums, "cover.jpg", "image/jpeg", new byte[]{1}, null);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();

        // Starting offline makes the cloud tab show its no-connection text instead of a listing.
        shadowOf(network).setActiveNetworkInfo(null);
        ActivityLocalAudioFiles a = jukebox(TARDIS_INDEX);
        View tab = tab(a, FragmentTardisMp3Lister.class), list = tab.findViewById(R.id.recycler), back = tab.findViewById(R.id.backButton);
        assertEquals("No internet connection!", text(tab.findViewById(R.id.textView10)));
        shadowOf(network).setActiveNetworkInfo(online);
        // Switching away and back once the network is restored leads to the listing arriving
        // below.
        show(a, 0);
        show(a, TARDIS_INDEX);
        // The root is listed as Albums, Empty, one.mp3, and Albums as cover.jpg before two.mp3.
        List<String> root = Arrays.asList("Albums", "Empty", "one.mp3");
        await(() -> names(list).equals(root));
        tap(list, "Albums");
        await(() -> names(list).equals(Arrays.asList("cover.jpg", "two.mp3")));
        assertEquals("UP to Albums", text(back));
        back.performClick();
        await(() -> names(list).equals(root));
        // At the root the back button is hidden.
        assertEquals(View.GONE, back.getVisibility());

        tap(list, "one.mp3");
        // The song's path is its streaming url under this user's id.
        String url = songs(play(a)).get(0).getPath();
        assertTrue(url.startsWith(TardisNetworkClient.host("https://api.cloudstore.example/files/streaming-file/" + user + "/")));
        // The player must be playing exactly that url.
        assertEquals(url, playing(url));
        // Fetching the url without headers returns the stored song.
        assertArrayEquals(MP3, get(url));

        offlineOpenAndPlayAll(a, list, "Empty");
        // an empty folder only says so
        tap(list, "Empty");
        // The trailing space is part of the text the tab shows.
        await(() -> text(tab.findViewById(R.id.textView10)).equals("No results returned. "));
    }

    @Test
    public void dropboxTabConnectsListsOpensAFolderAndPlays() throws Exception {
        // The Dropbox files are filed under this token, built from the app's Dropbox key, so the
        // listing only shows them once the app holds it.
        String token = "dropbox-token-" + app.getString(R.string.dropbox_app_key);
        // The path ending in a slash gives the folder Empty inside Music.
        for (String path : new String[]{"/Music/a.mp3", "/Music/b.mp3", "/Music/Live/x.mp3", "/Music/cover.jpg", "/Music/Empty/"}) {
            server.dropboxApi.addFile(token, path, MP3);
        }
        ActivityLocalAudioFiles a = jukebox(DROPBOX_INDEX);
        View tab = tab(a, FragmentDropboxMp3Lister.class), list = tab.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.notConnected).getVisibility());
        tab.findViewById(R.id.connectButton).performClick();
        // The sign-in screen is built from the intent the tab's connect button started.
        ActivityController<UserActivity> signIn = Robolectric.buildActivity(UserActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        signIn.get().findViewById(R.id.dropboxConnect).performClick();
        signIn.pause().resume();
        // A finished sign-in closes the screen, and the tab then loads the Dropbox listing.
        assertTrue(signIn.get().isFinishing());

        await(() -> names(list).equals(Arrays.asList("Music")));
        tap(list, "Music");
        List<String> music = Arrays.asList("Empty", "Live", "a.mp3", "b.mp3", "cover.jpg");
        await(() -> names(list).equals(music));
        tap(list, "Live");
        await(() -> names(list).equals(Arrays.asList("x.mp3")));
        tab.findViewById(R.id.backButton).performClick();
        await(() -> names(list).equals(music));

        tap(list, "b.mp3");
        Intent player = play(a);
        // Position 1 is the tapped b.mp3, the second song in the queue after a.mp3.
        assertEquals(1, player.getIntExtra(MusicService.EXTRA_SONG_POSITION, -1));
        String url = TardisNetworkClient.host("https://content.dropboxapi.com/2/files/download");
        assertEquals(url, playing(url));
        // The download needs the stored access token as a Bearer header and the file's full path
        // in the Dropbox-API-Arg JSON.
        assertArrayEquals(MP3, get(url, "Authorization", "Bearer " + FilesActivity.getAccessToken(app),
                "Dropbox-API-Arg", "{\"path\": \"" + songs(player).get(1).getFullPath() + "\"}"));

        offlineOpenAndPlayAll(a, list, "Empty");
        openEmpty(list, tab.findViewById(R.id.backButton), "UP to Empty");
    }

    @Test
    public void driveTabPicksAnAccountBrowsesPlaysAndSignsOut() throws Exception {
        String[] ids = seedDrive();
        ActivityLocalAudioFiles a = jukebox(GOOGLE_DRIVE_INDEX);
        // Opening the Drive tab starts the account picker; the picked name is stored for the app.
        pick(a, account);
        assertEquals(account, ActivityGoogleDriveRestApiTest2.getGoogleAccountName(app));
        View tab = tab(a, FragmentGoogleDriveLister.class), list = tab.findViewById(R.id.recycler);
        browseDrive(list, tab.findViewById(R.id.backButton));

        tap(list, "c.mp3");
        // Drive's media download url for c.mp3, whose id is the second one seedDrive returned.
        String url = TardisNetworkClient.host("https://www.googleapis.com/drive/v3/files/" + ids[1] + "?alt=media");
        // The queue holds b.mp3 and c.mp3 without the folder live, so the tapped c.mp3 is at
        // position 1.
        assertEquals(1, play(a).getIntExtra(MusicService.EXTRA_SONG_POSITION, -1));
        assertEquals(url, playing(url));
        // the token the player sends opens the song
        assertArrayEquals(MP3, get(url, "Authorization", "Bearer " + ActivityGoogleDriveRestApiTest2.getStoredToken(app)));
        tab.findViewById(R.id.backButton).performClick();
        // From Music the back button leads to the root listing.
        await(() -> names(list).equals(DRIVE_ROOT));
        openEmpty(list, tab.findViewById(R.id.backButton), "UP to Empty");

        View signout = tab.findViewById(R.id.signout);
        assertEquals(View.VISIBLE, signout.getVisibility());
        signout.performClick();
        // Signing out shows the connect view and hides the list and the play button.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.connectContainer).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab).getVisibility());
        // The stored account is cleared, so the next visit has none.
        assertNull(ActivityGoogleDriveRestApiTest2.getGoogleAccountName(app));
        // the next visit asks for an account again
        ActivityLocalAudioFiles again = jukebox(GOOGLE_DRIVE_INDEX);
        // A new jukebox opened on the Drive tab asks for an account at once.
        assertEquals(ActivityGoogleDriveRestApiTest2.REQUEST_ACCOUNT_PICKER, shadowOf(again).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void anAccountPickedAsTheScreenTurnsReachesTheDriveTab() throws Exception {
        seedDrive();
        ActivityController<ActivityLocalAudioFiles> c = Robolectric.buildActivity(ActivityLocalAudioFiles.class).setup();
        show(c.get(), GOOGLE_DRIVE_INDEX);
        // The account result reaches the activity only after it has been recreated, as after a
        // rotation.
        c.recreate();
        ActivityLocalAudioFiles a = c.get();
        // Called directly on the new instance, which must pass the account on to its Drive tab.
        a.onActivityResult(ActivityGoogleDriveRestApiTest2.REQUEST_ACCOUNT_PICKER, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        await(() -> names(tab(a, FragmentGoogleDriveLister.class).findViewById(R.id.recycler)).equals(DRIVE_ROOT));
    }

    @Test
    public void driveBrowserPicksAnAccountBrowsesPlaysAndOpensADownload() throws Exception {
        String[] ids = seedDrive();
        // Lets the viewer intent get text/plain as its type for the .txt download.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ActivityController<ActivityGoogleDriveRestApiTest2> c = Robolectric.buildActivity(ActivityGoogleDriveRestApiTest2.class).setup();
        ActivityGoogleDriveRestApiTest2 a = c.get();
        pick(a, null);
        // Cancelling the picker leaves the screen saying no account was given.
        assertEquals("Account unspecified.", text(a.findViewById(R.id.textView)));
        // Resuming asks again, which the next pick answers with the account.
        c.pause().resume();
        pick(a, account);
        // the token is fetched off the main thread
        await(() -> app.getModel().isGoogleDriveConnected());
        // The token the app stored is the one the Drive server hands out for this account.
        assertEquals("token-" + account, ActivityGoogleDriveRestApiTest2.getStoredToken(app));
        // Another resume, after which the screen shows its list.
        c.pause().resume();
        View list = a.findViewById(R.id.recycler), back = a.findViewById(R.id.backButton);
        browseDrive(list, back);

        tap(list, "c.mp3");
        Intent player = shadowOf(a).getNextStartedActivity();
        // The queue carries the Drive ids of b.mp3 and c.mp3 as attachments, in listing order.
        assertEquals(Arrays.asList(ids), Arrays.asList(songs(player).get(0).getAttachment(), songs(player).get(1).getAttachment()));
        assertEquals(1, player.getIntExtra(MusicService.EXTRA_SONG_POSITION, -1));

        back.performClick();
        await(() -> names(list).equals(DRIVE_ROOT));
        // Unlike the jukebox tab, this screen's back label is only the folder name, without "UP
        // to".
        openEmpty(list, back, "Empty");
        back.performClick();
        await(() -> names(list).equals(DRIVE_ROOT));
        tap(list, "notes.txt");
        // peekNextStartedActivity leaves the intent in place, so it can still be taken once it is
        // there.
        await(() -> Intent.ACTION_VIEW.equals(shadowOf(a).peekNextStartedActivity().getAction()));
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals("text/plain", viewer.getType());
        // The viewer's data points at the local copy of notes.txt, which holds the file's content.
        assertEquals("my notes", FileUtils.readFileToString(new java.io.File(viewer.getData().getPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void playerListsAddsAndOpensServerPlaylists() throws Exception {
        String user = server.addUser(UUID.randomUUID() + "@mail.example", "pw");
        prefs.edit().putString(App.PREF_UID, user).apply();
        server.addFile(user, "0", "tune.mp3", "audio/mpeg", MP3, null);
        // The user's one file is read back through the real client to learn its UUID and name.
        File tune = new UserFiles("0", new JSONObject(new TardisNetworkClient().getUserFiles(user, "true", "0"))).getUserFiles().get(0);
        Playlists playlists = new Playlists();
        playlists.playlistAdd(user, "Mix", "MUSIC", "");
        // The new playlist's UUID is read back from the server's playlist list.
        String mix = new PlaylistData(playlists.getPlaylist(user, "MUSIC", "")).getPlaylists().get(0).getListUUID();
        playlists.addFile(user, tune.getUUID(), mix, tune.getFileName(), "false", "", "");

        // The player starts with an empty queue; only the playlists are of interest here.
        Intent queue = new Intent(app, ActivitySongPlayerLsitener.class).putStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST, new ArrayList<>());
        ActivitySongPlayerLsitener p = Robolectric.buildActivity(ActivitySongPlayerLsitener.class, queue).setup().get();
        p.findViewById(R.id.playlistsButton).performClick();
        View list = p.findViewById(R.id.recycler_view_playlists);
        // The playlists button loads the server's playlists for the stored uid.
        await(() -> names(list).equals(Arrays.asList("Mix")));
        p.findViewById(R.id.fab).performClick();
        // The add button opens a dialog whose view is the name field.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Road");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new playlist is listed after Mix once the server has it.
        await(() -> names(list).equals(Arrays.asList("Mix", "Road")));

        // Tapping Mix's name restarts the player with that playlist's songs.
        rows(list).get(0).findViewById(R.id.text).performClick();
        await(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent replay = shadowOf(p).getNextStartedActivity();
        assertEquals(ActivitySongPlayerLsitener.class.getName(), replay.getComponent().getClassName());
        // The queued song streams from the tune's own streaming url.
        assertEquals(tune.getMediaSoundMp3StreamingUrl(user), songs(replay).get(0).getPath());
    }

    @Test
    public void leavingTheCloudTabWhileAFolderLoadsDoesNotCrash() throws Exception {
        String user = server.addUser(UUID.randomUUID() + "@mail.example", "pw");
        prefs.edit().putString(App.PREF_UID, user).apply();
        CountDownLatch hold = new CountDownLatch(1), loaded = new CountDownLatch(1);
        // This task blocks the serial executor, so the tab's folder load has to queue behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        ActivityController<ActivityLocalAudioFiles> c = Robolectric.buildActivity(ActivityLocalAudioFiles.class).setup();
        show(c.get(), TARDIS_INDEX);
        // Releasing the block lets the load run.
        hold.countDown();
        // The serial executor runs tasks one at a time in order, so this task counts down only
        // after the load's background work is done; its result then waits on the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // the listing arrives after the screen is gone
        c.pause().stop().destroy();
        // Idling delivers the listing to the destroyed screen; the test passes if nothing throws.
        idle();
    }

    @Test
    public void anEmptyCloudFolderShowsEmptyWithItsWayUp() throws Exception {
        String user = server.addUser(UUID.randomUUID() + "@mail.example", "pw");
        prefs.edit().putString(App.PREF_UID, user).apply();
        server.addFolder(user, "0", "Empty");
        server.addFile(user, "0", "one.mp3", "audio/mpeg", MP3, null);
        ActivityLocalAudioFiles a = jukebox(TARDIS_INDEX);
        View tab = tab(a, FragmentTardisMp3Lister.class), list = tab.findViewById(R.id.recycler), back = tab.findViewById(R.id.backButton);
        // The folder Empty is listed before one.mp3.
        await(() -> names(list).equals(Arrays.asList("Empty", "one.mp3")));
        tap(list, "Empty");
        await(() -> text(tab.findViewById(R.id.textView10)).equals("No results returned. "));
        // No rows are left from the root after the empty folder loads.
        assertEquals(Arrays.asList(), names(list));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("UP to Empty", text(back));

        // the empty list the stale rows handed the player
        Intent empty = new Intent(app, ActivitySongPlayerLister2.class).putStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST, new ArrayList<>())
                .putExtra(MusicService.EXTRA_FORCE_TO_PLAY, true);
        // The player gets an empty song list with force-to-play set.
        Robolectric.buildActivity(ActivitySongPlayerLister2.class, empty).setup();
        idle();
        f.deliver();
        // With no songs, no media player is created.
        assertNull(MusicFixture.player());
    }
}
