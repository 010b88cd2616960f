/*
 * Checks what home does with song, video and image rows, and the Drive screen that lists files
 * through the app's server. HomeSession signs a user in, storing preferences and user data from a
 * login against the server, seeds folders, and drives the list, menus and dialogs. The player,
 * video player and gallery are checked only through the intents home starts, read with
 * getNextStartedActivity, while playlists are made and read through Playlists calls to the server.
 * The Drive activity's RecyclerView is measured and laid out by hand so that its rows exist.
 * Wait.until polls wherever a listing or a reply comes later.
 */
package com.ixdetor.android.ixdetor;

import static com.ixdetor.android.ixdetor.HomeSession.enter;
import static com.ixdetor.android.ixdetor.HomeSession.menu;
import static com.ixdetor.android.ixdetor.HomeSession.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest3;
import com.ixdetor.android.ixdetor.imagegallery.ActivityImageViewPager;
import com.ixdetor.android.ixdetor.imagegallery.ParcelableArrayList;
import com.ixdetor.android.ixdetor.mp3.ActivitySongPlayerLister2;
import com.ixdetor.android.ixdetor.mp3.Song;
import com.ixdetor.android.tardisboxnet.Playlists;
import com.ixdetor.android.tardisboxnet.model.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.zaped.media.player.ZapAppPlayActivity;

/** Songs, videos and images of a cloud folder from the home screen, and the Drive through the app's server. */
@RunWith(StubRunner.class)
public class HomeMediaTest {

    /** The songs handed to the player that home started last. */
    private static List<String> played(ActivityHome home) {
        // getNextStartedActivity consumes the intent, so each call to played reads the next
        // activity home started.
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySongPlayerLister2.class.getName(), player.getComponent().getClassName());
        // The player must be told to start playing at once.
        assertTrue(player.getBooleanExtra("com.ixdetor.android.FORCETOPLAY", false));
        List<String> songs = new ArrayList<>();
        // Song.getSongs rebuilds the songs from the string list extra, and each one is recorded as
        // its name and path.
        for (Song s : Song.getSongs(player.getStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST"))) {
            songs.add(s.getName() + " " + s.getPath());
        }
        return songs;
    }

    @Test
    public void aSongGoesIntoAPlaylistOnceTheUserHasOne() throws Exception {
        HomeSession s = new HomeSession();
        // The id returned for the new Music folder is used as the parent of the song.
        server.addFile(s.user, server.addFolder(s.user, "0", "Music"), "song.mp3", "audio/mpeg", new byte[]{1}, null);
        ActivityHome home = s.open();
        enter(home, "Music");
        HomeSession.more(home, "song.mp3", ActivityHome.ACTION_ADD_TO_PLAYLIST);
        // The user has no playlist yet, so adding the song only gives this toast.
        Wait.until(() -> home.getString(R.string.inf_no_playlists).equals(ShadowToast.getTextOfLatestToast()));

        // playlistAdd replies with JSON that carries the new list's listUUID, which is used below
        // to read the playlist back.
        String road = new JSONObject(new Playlists().playlistAdd(s.user, "Road", "MUSIC", "")).getString("listUUID");
        HomeSession.more(home, "song.mp3", ActivityHome.ACTION_ADD_TO_PLAYLIST);
        // The dialog's title ends with a space after "to".
        Wait.until(() -> "Add song.mp3 to ".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        HomeSession.choose("Road");
        Wait.until(() -> {
            try {
                // Polls the server's playlist contents. The lambda cannot throw checked
                // exceptions, so they are rethrown wrapped.
                return new Playlists().getPlaylistFiles(s.user, road, "").contains("song.mp3");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void songsGoToThePlayerAVideoToTheVideoPlayerAndImagesToTheGallery() throws Exception {
        HomeSession s = new HomeSession();
        String mix = server.addFolder(s.user, "0", "Mix");
        String[] names = {"a.mp3", "b.mp3", "clip.mp4", "pic.png", "notes.txt", "pic2.jpg"};
        String[] types = {"audio/mpeg", "audio/mpeg", "video/mp4", "image/png", "text/plain", "image/jpeg"};
        // Every file is one byte. Only the mp3 files are songs, and only pic.png and pic2.jpg are
        // images.
        for (int i = 0; i < names.length; i++) server.addFile(s.user, mix, names[i], types[i], new byte[]{1}, null);
        // Empty holds only a text file, so it has no songs or images.
        server.addFile(s.user, server.addFolder(s.user, "0", "Empty"), "readme.txt", "text/plain", new byte[]{1}, null);
        ActivityHome home = s.open();
        enter(home, "Mix");
        // The stream path is the server base, the user and then the file's UUID.
        String stream = server.base() + "/files/streaming-file/" + s.user + "/";

        HomeSession.tap(home, "a.mp3");
        File a = HomeSession.row(home, "a.mp3");
        // Tapping one song hands just that song to the player.
        assertEquals(Arrays.asList("a.mp3 " + stream + a.getUUID()), played(home));
        assertTrue(menu(home, R.id.action_playall));
        // Play all passes both mp3 files in listing order and leaves out the video, the images and
        // the text.
        assertEquals(Arrays.asList("a.mp3 " + stream + a.getUUID(), "b.mp3 " + stream + HomeSession.row(home, "b.mp3").getUUID()),
                played(home));

        HomeSession.tap(home, "clip.mp4");
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(ZapAppPlayActivity.class.getName(), video.getComponent().getClassName());
        // The video path is built from the user and the file's UUID, with ".mp4" added.
        assertEquals("rtsp://stream.cloudfiles.example:1935/mediacache/_definst_/mp4:mediastreaming/" + s.user + "/"
                + HomeSession.row(home, "clip.mp4").getUUID() + ".mp4", video.getStringExtra("path"));

        assertTrue(menu(home, R.id.action_gallery));
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityImageViewPager.class.getName(), gallery.getComponent().getClassName());
        assertEquals("Mix", gallery.getStringExtra(ActivityImageViewPager.EXTRA_DIRECTORY_NAME));
        List<String> images = new ArrayList<>();
        for (Object f : ((ParcelableArrayList) gallery.getParcelableExtra(ActivityImageViewPager.EXTRA_LIST)).getFiles()) {
            images.add(((File) f).getOriginalName());
        }
        // The gallery gets only the two images, in listing order, and notes.txt is left out.
        assertEquals(Arrays.asList("pic.png", "pic2.jpg"), images);

        // a folder without songs or images: no Play all, and the gallery says so
        home.onBackPressed();
        // After Back, the test waits for the root listing before entering Empty.
        Wait.until(() -> HomeSession.names(home).contains("Empty"));
        enter(home, "Empty");
        // Idles so the toolbar menu reflects the Empty listing before its visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_playall).isVisible());
        menu(home, R.id.action_gallery);
        assertEquals(home.getString(R.string.msg_no_photos_in_the_dir), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGalleryBeforeTheFirstListingSaysThereAreNoPhotos() throws Exception {
        // Created only for its side effects: sign-in preferences, user data and the media and
        // storage shadows.
        new HomeSession();
        // the listing has not come yet
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // AsyncTasks queued on the paused executor do not run, so home is built without any
        // listing and has no images.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        menu(home, R.id.action_gallery);
        assertEquals(home.getString(R.string.msg_no_photos_in_the_dir), ShadowToast.getTextOfLatestToast());
    }

    /** The Drive rows as drawn: name and size. */
    private static List<String> rows(RecyclerView list) {
        // An exact 480×800 measure and layout makes the RecyclerView create its child views.
        // Without them getChildCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        // Only the children that were laid out are read, meaning those that fit the 800-pixel
        // height.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.textDetails)).getText());
        }
        return rows;
    }

    @Test
    public void theDriveIsListedThroughTheAppsServerAFolderEnteredAndAFileOpened() throws Exception {
        HomeSession s = new HomeSession();
        // The folder MIME type makes this entry a folder, and it has no bytes.
        String photos = server.addDriveFile(s.user, "root", "Photos", "application/vnd.google-apps.folder", null);
        server.addDriveFile(s.user, "root", "todo.txt", "text/plain", "milk".getBytes());
        server.addDriveFile(s.user, photos, "cat.jpg", "image/jpeg", "meow".getBytes());
        ActivityGoogleDriveRestApiTest3 drive = Robolectric.buildActivity(ActivityGoogleDriveRestApiTest3.class).setup().get();
        RecyclerView list = (RecyclerView) drive.findViewById(R.id.recycler);
        Wait.until(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Photos empty", "todo.txt 4 B"), rows(list));
        ImageView folder = (ImageView) list.getChildAt(0).findViewById(R.id.icon);
        // Compares the resource the icon drawable was created from, using 0 when there is no
        // drawable.
        assertEquals(R.drawable.ic_folder_big, folder.getDrawable() == null ? 0 : shadowOf(folder.getDrawable()).getCreatedFromResId());

        RecyclerView.Adapter root = list.getAdapter();
        list.getChildAt(0).performClick();
        // Entering a folder replaces the adapter, so the wait is for a new adapter.
        Wait.until(() -> list.getAdapter() != root);
        assertEquals(Arrays.asList("cat.jpg 4 B"), rows(list));
        list.getChildAt(0).findViewById(R.id.more_button).performClick();
        HomeSession.choose("Open");
        // the file's bytes are read and logged one by one
        Wait.until(() -> logged(ShadowLog.getLogsForTag("ActivityGoogleDriveRestApiTest3")).endsWith("meow"));

        // offline: nothing is asked, the screen says so
        shadowOf((ConnectivityManager) drive.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The active network was cleared before this build, so the new Drive activity finds no
        // connection and shows the notice text.
        ActivityGoogleDriveRestApiTest3 offline = Robolectric.buildActivity(ActivityGoogleDriveRestApiTest3.class).setup().get();
        assertEquals(offline.getString(R.string.inf_no_connection_available),
                ((TextView) offline.findViewById(R.id.textView)).getText().toString());
    }

    private static String logged(List<ShadowLog.LogItem> items) {
        StringBuilder bytes = new StringBuilder();
        // Keeps only messages made entirely of digits and turns each into a char, so logged bytes
        // 109, 101, 111, 119 read "meow".
        for (ShadowLog.LogItem item : items) if (item.msg.matches("\\d+")) bytes.append((char) Integer.parseInt(item.msg));
        return bytes.toString();
    }
}
