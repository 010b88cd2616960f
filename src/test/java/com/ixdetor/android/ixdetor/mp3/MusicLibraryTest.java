/*
 * Drives the local-music library screen against a stubbed media store holding three MP3 files and
 * one WAV file, with one playlist, "Chill", created before the activity starts. Each test reads a
 * tab's RecyclerView by its section number, taps rows, buttons and dialogs, and then checks the
 * names shown, the stored playlists and favourites, or the intents the screen starts. Playback is
 * checked by building the player activity from the started intent and handing its start intent to
 * the service through MusicFixture. MusicFixture also resets the service's static flags after each
 * test.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.tardisboxnet.StorageReaderHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.android.MediaStoreProvider;

import static com.ixdetor.android.ixdetor.mp3.MusicFixture.idle;
import static com.ixdetor.android.ixdetor.mp3.MusicFixture.playing;
import static com.ixdetor.android.ixdetor.mp3.MusicFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture, and the fixture
     * keeps one service controller across that test's deliver calls.
     */
    private final MusicFixture f = new MusicFixture();
    private MediaStoreProvider media;
    /**
     * These are absolute paths from the fixture, which playing() compares with the player's data
     * source.
     */
    private String alpha, beta, gamma;
    private ActivityLocalAudioFiles activity;

    @Before
    public void setUp() throws Exception {
        media = MediaStoreProvider.install();
        // Alpha and Beta share the Rock folder, artist Ann and album First; Gamma and the WAV
        // share Jazz, Bob and Second. The first tab lists only three songs, so the WAV entry must
        // stay out of the lists.
        media.addAudio(new File(alpha = f.file("Rock/01 Alpha.mp3")), "Alpha", "Ann", "First", 1);
        media.addAudio(new File(beta = f.file("Rock/02 Beta.mp3")), "Beta", "Ann", "First", 2);
        media.addAudio(new File(gamma = f.file("Jazz/Gamma.mp3")), "Gamma", "Bob", "Second", 1);
        media.addAudio(new File(f.file("Jazz/Noise.wav")), "Noise", "Bob", "Second", 2);
        // The playlist is created before the activity is built, so the playlists tab already lists
        // "Chill" when it first loads.
        new StorageReaderHelper().createPlaylist(f.app, "Chill");
        // setup() runs the activity through create, start and resume. The idle that follows runs
        // the work posted to the main looper, so the lists are filled before any test reads them.
        activity = Robolectric.buildActivity(ActivityLocalAudioFiles.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Without this reset, shuffle, repeat or pause left on by one test would change what the
        // next test plays.
        f.tearDown();
    }

    /** The list of a tab, by its 1-based section number. */
    private View list(int section) {
        // Sections are 1-based while ViewPager positions are 0-based: tab(8) shows section 9, the
        // favourites list.
        for (Fragment fr : activity.getSupportFragmentManager().getFragments()) {
            if (fr instanceof ActivityLocalAudioFiles.PlaceholderFragment && fr.getArguments().getInt("section_number") == section) {
                return fr.getView().findViewById(R.id.recycler_view);
            }
        }
        // Throwing here makes a missing tab fail with its section number, instead of failing later
        // with a NullPointerException.
        throw new AssertionError("no section " + section);
    }

    /**
     * Back entries are rows too, so they show up in the names, for example "BACK TO ALL ARTISTS".
     */
    private static List<String> names(View list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(((TextView) row.findViewById(R.id.song)).getText().toString());
        }
        return names;
    }

    private View row(int section, String name) {
        View list = list(section);
        // names() and rows() lay the list out at the same 480 by 4000 size, so index i refers to
        // the same row in both. A name that is not shown gives index -1, and get(-1) throws.
        return rows(list).get(names(list).indexOf(name));
    }

    private static AlertDialog dialog() {
        // After a menu item opens a second dialog, this returns the new dialog, which is how the
        // long-click menus reach the playlist chooser.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets whatever the positive button posts, such as reloading a list, finish
        // before the test asserts.
        idle();
    }

    private void tab(int position) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        idle();
    }

    @Test
    public void tabsListTheLibraryAndDrillInAndBack() {
        // The tab order is songs, artists, albums, playlists, folders. Folders keep the order
        // Rock, Jazz rather than sorting by name.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(list(1)));
        assertEquals(Arrays.asList("Ann", "Bob"), names(list(2)));
        assertEquals(Arrays.asList("First", "Second"), names(list(3)));
        assertEquals(Arrays.asList("Chill"), names(list(4)));
        assertEquals(Arrays.asList("Rock", "Jazz"), names(list(5)));

        row(2, "Ann").performClick();
        // Drilling into an artist or an album lists file names under a back entry, while drilling
        // into a folder lists titles instead.
        assertEquals(Arrays.asList("BACK TO ALL ARTISTS", "01 Alpha.mp3", "02 Beta.mp3"), names(list(2)));
        row(2, "BACK TO ALL ARTISTS").performClick();
        assertEquals(Arrays.asList("Ann", "Bob"), names(list(2)));
        row(3, "Second").performClick();
        assertEquals(Arrays.asList("BACK TO ALL ALBUMS", "Gamma.mp3"), names(list(3)));
        row(5, "Rock").performClick();
        assertEquals(Arrays.asList("BACK TO ALL FOLDERS", "Alpha", "Beta"), names(list(5)));
        // an artist's songs after an earlier load are that artist's only
        StorageReaderHelper reader = new StorageReaderHelper();
        reader.getAllSongs(activity);
        reader.getAllSongsByArtist(activity, "Bob");
        // Bob's only MP3 is Gamma, so a count of 1 shows the artist load replaces the songs from
        // the earlier full load instead of adding to them.
        assertEquals(1, reader.getSongs().size());
    }

    @Test
    public void searchFiltersTheLists() {
        activity.findViewById(R.id.searchButton).performClick();
        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());
        // setQuery with submit false still filters. "BET" matching "Beta" shows the match ignores
        // case.
        search.setQuery("BET", false);
        assertEquals(Arrays.asList("Beta"), names(list(1)));
        search.setQuery("nothing like it", false);
        assertEquals(0, names(list(1)).size());
        // An empty query brings back all three songs.
        search.setQuery("", false);
        assertEquals(3, names(list(1)).size());
    }

    @Test
    public void aSearchHoldsInListsBuiltAnew() {
        // icon2 is the heart icon: tapping it marks Alpha and Gamma as favourites.
        row(1, "Alpha").findViewById(R.id.icon2).performClick();
        row(1, "Gamma").findViewById(R.id.icon2).performClick();
        // This puts Gamma into Chill directly through the helper, as the assertion on the opened
        // playlist below shows.
        new StorageReaderHelper().addSongToPlaylist(f.app, "3", 1, 1);
        row(4, "Chill").performClick();
        assertEquals(Arrays.asList("BACK TO ALL PLAYLISTS", "Gamma"), names(list(4)));
        activity.findViewById(R.id.searchButton).performClick();
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("Gam", false);
        // the playlist's song takes the row of its back entry, and keeps its heart
        assertEquals(View.VISIBLE, row(4, "Gamma").findViewById(R.id.icon2).getVisibility());
        // Leaving and returning rebuilds the favourites list while the query "Gam" still applies,
        // so Alpha is filtered out of it.
        tab(0);
        tab(8);
        assertEquals(Arrays.asList("Gamma"), names(list(9)));
    }

    @Test
    public void aSongChosenWhileSearchingStaysChosen() {
        activity.findViewById(R.id.searchButton).performClick();
        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        search.setQuery("Gam", false);
        // Menu item 0 opens the playlist chooser, and item 1 there is Chill. The test
        // playlistsCreateAddRemoveDelete finds "Road" at item 2 of the same chooser.
        row(1, "Gamma").findViewById(R.id.optSubcontainer).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        search.setQuery("", false);
        row(1, "Alpha").findViewById(R.id.selected).performClick();
        activity.findViewById(R.id.fab).performClick();
        // Chill ends with Gamma, chosen while the filter was on, plus the ticked Alpha: a
        // selection made under a query survives clearing it.
        assertEquals(2, new StorageReaderHelper().getPlaylistMembers(activity, 1).size());
    }

    @Test
    public void afterARotationTheListsStillPlayAndSearch() {
        // This builds a second activity and recreates it, as a rotation would, and the test then
        // works on the rebuilt instance.
        ActivityController<ActivityLocalAudioFiles> turned = Robolectric.buildActivity(ActivityLocalAudioFiles.class).setup();
        turned.recreate();
        activity = turned.get();
        idle();
        row(1, "Beta").findViewById(R.id.optSubcontainer).performClick();
        assertEquals(ActivitySongPlayerLister2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.searchButton).performClick();
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("BET", false);
        assertEquals(Arrays.asList("Beta"), names(list(1)));
    }

    @Test
    public void tappingASongPlaysItAndShowsTheNowPlayingBar() {
        row(1, "Beta").findViewById(R.id.optSubcontainer).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySongPlayerLister2.class.getName(), open.getComponent().getClassName());
        // Beta is row 1 of the unfiltered songs list, so the player is asked to start at queue
        // position 1.
        assertEquals(1, open.getIntExtra(MusicService.EXTRA_SONG_POSITION, -1));
        Robolectric.buildActivity(ActivitySongPlayerLister2.class, open).setup();
        idle();
        // Setting up the player activity started the service; deliver creates the service on this
        // first call and passes it that intent.
        f.deliver();
        assertEquals(beta, playing(alpha, beta, gamma));
        assertEquals("Playing 02 Beta.mp3", f.notified());

        View bar = activity.findViewById(R.id.nowPlayingContainer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Beta", ((TextView) activity.findViewById(R.id.play_song)).getText().toString());
        ImageView control = (ImageView) activity.findViewById(R.id.playControll);
        // The bar's control sends a pause to the service, which needs its own deliver; the
        // control's icon then switches to the play drawable.
        control.performClick();
        f.deliver();
        assertFalse(MusicFixture.player().isPlaying());
        assertEquals(R.drawable.ic_now_playing_play, shadowOf(control.getDrawable()).getCreatedFromResId());
        bar.performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, back.getStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST).size());
        // Tapping the bar reopens the player with the whole three-song queue and the paused flag,
        // so the player does not restart the song.
        assertTrue(back.getBooleanExtra(MusicService.EXTRA_PAUSED, false));
    }

    @Test
    public void favouritesFromTheListAndThePlayer() {
        ImageView heart = (ImageView) row(1, "Alpha").findViewById(R.id.icon2);
        heart.performClick();
        // Favourites are keyed by the file's absolute path.
        assertTrue(((App) f.app).getModel().getFavouriteSongs().containsKey(alpha));
        assertEquals(R.drawable.ic_favorites_active_48, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Going to favourites, away, and back again makes the favourites list load a second time.
        tab(8);
        tab(0);
        tab(8);
        assertEquals(Arrays.asList("Alpha"), names(list(9)));
        RecyclerView favourites = (RecyclerView) list(9);
        int margin = f.app.getResources().getDimensionPixelSize(R.dimen.mp3_item_margin);
        // RecyclerView adds up the insets of all its decorations, so a top inset of exactly one
        // margin shows the rebuilt list carries a single spacing decoration.
        assertEquals(margin, favourites.getLayoutManager().getTopDecorationHeight(favourites.getChildAt(0)));

        // the player's heart: the list's row follows it
        row(1, "Gamma").findViewById(R.id.optSubcontainer).performClick();
        ActivitySongPlayerLister2 player = Robolectric.buildActivity(ActivitySongPlayerLister2.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.iconFavorite).performClick();
        assertTrue(((App) f.app).getModel().getFavouriteSongs().containsKey(gamma));
        ImageView gammaHeart = (ImageView) row(1, "Gamma").findViewById(R.id.icon2);
        // The list row is looked up again after the player's heart is tapped, and it shows the
        // active heart as well.
        assertEquals(R.drawable.ic_favorites_active_48, shadowOf(gammaHeart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playlistsCreateAddRemoveDelete() {
        // Position 3 is the playlists tab (section 4); there the fab opens a dialog whose view is
        // the name field.
        tab(3);
        activity.findViewById(R.id.fab).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Road");
        ok();
        assertEquals(Arrays.asList("Chill", "Road"), names(list(4)));

        row(1, "Alpha").findViewById(R.id.optSubcontainer).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Road", shadowOf(dialog()).getItems()[2].toString());
        // Item 0 opens the playlist chooser, where new playlists follow Chill; choosing item 2
        // adds Alpha to Road.
        shadowOf(dialog()).clickOnItem(2);
        row(1, "Gamma").findViewById(R.id.selected).performClick();
        // The fab adds the ticked Gamma to Road, as Road's contents below show, and the loop then
        // checks that every tick is cleared.
        activity.findViewById(R.id.fab).performClick();
        for (String song : names(list(1))) {
            assertFalse(song, ((android.widget.CheckBox) row(1, song).findViewById(R.id.selected)).isChecked());
        }

        row(4, "Road").performClick();
        assertEquals(Arrays.asList("BACK TO ALL PLAYLISTS", "Alpha", "Gamma"), names(list(4)));
        row(4, "Alpha").findViewById(R.id.optSubcontainer).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        // Inside a playlist, long-click item 0 followed by the positive button removes the song.
        // Playlist 2, Road, then holds one member in storage.
        ok();
        assertEquals(Arrays.asList("BACK TO ALL PLAYLISTS", "Gamma"), names(list(4)));
        assertEquals(1, new StorageReaderHelper().getPlaylistMembers(activity, 2).size());

        // The icon on the back entry returns to the list of all playlists.
        row(4, "BACK TO ALL PLAYLISTS").findViewById(R.id.icon).performClick();
        row(4, "Road").performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        // Long-click item 1 on a playlist, confirmed with the positive button, deletes it, and
        // storage agrees that only Chill is left.
        ok();
        assertEquals(Arrays.asList("Chill"), names(list(4)));
        StorageReaderHelper reader = new StorageReaderHelper();
        reader.getAllPlaylists(activity);
        assertEquals(1, reader.getPlaylists().size());
    }
}
