/*
 * Tests the image gallery against the shared CloudServer. Before each test a fresh user gets a
 * folder Holiday holding three images and one text file, and the images are picked out of the real
 * listing into the list that the gallery receives. One test pages through all three images,
 * checking the titles, the shown drawables, the bytes saved under the files directory and that no
 * saved file stays open, then toggles the action bar with taps. The other test reports no free
 * space and expects no download, a hidden spinner and a toast.
 */
package com.ixdetor.android.ixdetor.imagegallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.StubRunner;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import stubs.server.CloudServer;

/** The photo gallery of a cloud folder: one page per image, each downloaded from the server. */
@RunWith(StubRunner.class)
public class ActivityImageViewPagerTest {

    /**
     * Image payload shared by every image file, decoded once per class.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    private final CloudServer server = CloudServer.get();
    private String user;
    private String folder;
    private ParcelableArrayList images;
    private ActivityController<ActivityImageViewPager> controller;

    @Before
    public void folderOfImages() throws Exception {
        // The nanoTime in the address gives each test its own user on the one server that every
        // test shares.
        user = server.addUser("gallery" + System.nanoTime() + "@mail.example", "secret");
        folder = server.addFolder(user, "0", "Holiday");
        for (String name : new String[]{"beach.png", "notes.txt", "hill.jpg", "sea.png"}) {
            // Images hold their own name followed by the PNG bytes, so no two files have the same
            // content. ISO-8859-1 maps each byte 0 to 255 to one char and back unchanged, so the
            // concatenation keeps the PNG bytes intact. The text file holds only "text".
            byte[] bytes = name.endsWith(".txt") ? "text".getBytes() : (name + new String(PNG, "ISO-8859-1")).getBytes("ISO-8859-1");
            // hill.jpg is also stored with type image/png.
            server.addFile(user, folder, name, name.endsWith(".txt") ? "text/plain" : "image/png", bytes, null);
        }
        // the images of the listing, as the home screen collects them
        images = new ParcelableArrayList();
        // The listing comes from the real network client, as the app would fetch it.
        String listing = new TardisNetworkClient().getUserFiles(user, "false", folder);
        for (File f : new UserFiles(folder, new JSONObject(listing)).getUserFiles()) {
            // Only entries that File reports as images are kept, so notes.txt drops out and the
            // gallery gets three pages, which is where the "/3" in the titles comes from.
            if (f.isImageFile()) images.getFiles().add(f);
        }
        ((App) RuntimeEnvironment.getApplication()).getModel().setDirectoryPath("Holiday");
    }

    private ActivityImageViewPager open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityImageViewPager.class)
                .putExtra(ActivityImageViewPager.EXTRA_LIST, images)
                .putExtra(ActivityImageViewPager.EXTRA_DIRECTORY_NAME, "Holiday");
        // setup runs create, start and resume, so the pager and its first pages exist when this
        // returns.
        controller = Robolectric.buildActivity(ActivityImageViewPager.class, i).setup();
        return controller.get();
    }

    /**
     * Finds a page by the file name in its section_label. Entries without a view, or null entries,
     * are skipped, and a page that is not attached throws.
     */
    private View page(ActivityImageViewPager gallery, String name) {
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            View v = f == null ? null : f.getView();
            if (v != null && name.equals(((TextView) v.findViewById(R.id.section_label)).getText().toString())) return v;
        }
        throw new AssertionError("no page " + name);
    }

    private ImageView shown(ActivityImageViewPager gallery, String name) throws Exception {
        ImageView image = (ImageView) page(gallery, name).findViewById(R.id.imageView);
        // The download runs off the main thread, so this polls every 20 ms for up to 10 s, idling
        // the looper to let the result be set. On timeout the still-empty view is returned and the
        // caller's assertion fails.
        for (long end = System.currentTimeMillis() + 10000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return image;
    }

    /** Whether this process holds the file open. */
    private static boolean held(java.io.File f) throws Exception {
        // Each entry of /proc/self/fd is a link for one open descriptor; canonical paths resolve
        // both sides to the real file so they can be compared.
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(f.getCanonicalPath())) return true;
        }
        return false;
    }

    @Test
    public void pagesThroughTheFolderDownloadingAndShowingEachImage() throws Exception {
        // Arguments are block count, free blocks and available blocks: plenty of room for every
        // download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ActivityImageViewPager gallery = open();
        assertEquals("Holiday 1/3", gallery.getTitle().toString());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        String[] names = {"beach.png", "hill.jpg", "sea.png"};
        for (int i = 0; i < names.length; i++) {
            // Moving the pager and idling makes the activity update its title to the 1-based
            // position, for example "Holiday 2/3" for index 1.
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Holiday " + (i + 1) + "/3", gallery.getTitle().toString());
            ImageView image = shown(gallery, names[i]);
            assertTrue(names[i], image.getDrawable() != null);
            assertEquals(View.GONE, page(gallery, names[i]).findViewById(R.id.progressIndicator).getVisibility());
            java.io.File local = new java.io.File(gallery.getFilesDir(), "tardis-box/Holiday/" + names[i]);
            // The saved copy under files/tardis-box/Holiday must equal what the server stores for
            // that file, byte for byte.
            assertArrayEquals(server.bytes(server.id(user, folder, names[i])), Files.readAllBytes(local.toPath()));
            // The download must have closed its stream to the local file.
            assertFalse(held(local));
        }
        // away and back: the page still shows its image
        controller.pause().stop().restart().resume();
        // After the lifecycle round trip, the last page must still show its image.
        assertTrue(shown(gallery, "sea.png").getDrawable() != null);

        // a tap on the picture hides the bar, the next shows it again
        View image = page(gallery, "sea.png").findViewById(R.id.imageView);
        image.performClick();
        // Advancing the clock a second lets the delayed work from the tap run before the bar is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(gallery.getSupportActionBar().isShowing());
        image.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(gallery.getSupportActionBar().isShowing());
    }

    @Test
    public void withoutRoomForTheImageNothingIsDownloaded() throws Exception {
        // No free or available blocks, so the gallery has to refuse the download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0);
        ActivityImageViewPager gallery = open();
        // Gives any background work time to start before the looper runs what it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ImageView) page(gallery, "beach.png").findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.GONE, page(gallery, "beach.png").findViewById(R.id.progressIndicator).getVisibility());
        // The exact toast text the gallery shows when space is short.
        assertEquals("Your file was not downloaded! (You haven't enough space on your device.)", ShadowToast.getTextOfLatestToast());
        assertFalse(new java.io.File(gallery.getFilesDir(), "tardis-box/Holiday/beach.png").exists());
    }
}
