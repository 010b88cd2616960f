/*
 * Shows a nine-tab browser of music sources and starts playback from it. Tabs 0 to 4 and 8 are
 * PlaceholderFragments that list songs, artists, albums, playlists, folders and favorites from
 * local media; tabs 5 to 7 are the Tardis, Google Drive and Dropbox listers. The inner
 * SectionsPagerAdapter caches each fragment by position and registers on the application bus,
 * which feeds it now-playing data and refresh or favorite-changed strings. It also pushes
 * SearchView text to every PlaceholderFragment through an observer list. A tapped song comes back
 * as a "tryToPlay" command, and the adapter turns it into an intent for the player activity.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;
import com.ixdetor.android.ixdetor.googledrive.FragmentGoogleDriveLister;
import com.ixdetor.android.tardisboxnet.StorageReaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * The only onFragmentInteraction(Uri) shown below just logs the uri.
 */
public class ActivityLocalAudioFiles extends AppCompatActivity
        implements FragmentGoogleDriveLister.OnFragmentInteractionListener,
        FragmentTardisMp3Lister.OnFragmentInteractionListener,
        FragmentDropboxMp3Lister.OnFragmentInteractionListener {
    /**
     * Also used for logging by the static nested PlaceholderFragment, which reads this outer
     * constant directly.
     */
    public static final String TAG = "ActivityLocalAudioFiles";

    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the adapter is built, because the SectionsPagerAdapter
        // constructor looks up R.id.searchView in it and then registers on the bus.
        setContentView(R.layout.activity_local_audio_files);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The limit of 10 is higher than the nine tabs, so the pager creates and keeps every page.
        // Each PlaceholderFragment view therefore exists and receives filter updates, and the
        // three remote listers are built at start.
        mViewPager.setOffscreenPageLimit(10);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab titles come from getPageTitle, which reads itemLabels by position.
        tabLayout.setupWithViewPager(mViewPager);
        // This starting listener only logs. PlaceholderFragment.setUserVisibleHint and
        // addSongsToPlaylist later put their own click listeners on the same button.
        View.OnClickListener startStopListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                L.d(TAG, "MusicService.isPaused");
            }
        };
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(startStopListener);
    }

    /**
     * Records whether the search field is open. It is flipped by each call to showSearch(View).
     */
    boolean showSearch = false;
    /**
     * Each call toggles. The first call hides the search button and shows, focuses and expands the
     * SearchView; the next call reverses that. The query text and the adapter's searchFilter are
     * not cleared, so a filter that was typed stays in effect while the field is hidden.
     */
    public void showSearch(View v){
        if (!this.showSearch){
            showSearch = true;
            findViewById(R.id.searchButton).setVisibility(View.GONE);
            SearchView searchView = (SearchView) this.findViewById(R.id.searchView);
            searchView.setVisibility(View.VISIBLE);
            searchView.requestFocus();
            // setIconified(false) opens the text field directly instead of showing only the search
            // icon.
            searchView.setIconified(false);
        } else {
            showSearch = false;
            findViewById(R.id.searchButton).setVisibility(View.VISIBLE);
            findViewById(R.id.searchView).setVisibility(View.GONE);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean consumed = false;
        int id = item.getItemId();

        // The settings item is consumed without any action. Every other item goes to the
        // superclass.
        if (id == R.id.action_settings) {
            consumed = true;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Callback for createPlaylistAndAddSong. It is invoked with "playlistCreated" and the new name
     * as parameters[0].
     */
    interface DataChangedListener {
        void handleCommand(String command, Object ... parameters);
    }

    interface FilterChangeListener {
        void filterChanged(String filter);
        String getFilterValue();
    }

    /**
     * The pager adapter gives one of these to each PlaceholderFragment. handleSongClicked calls it
     * with "tryToPlay", the current song list and the tapped index.
     */
    interface FragmentInteraction {
        public void handleCommand(String command, Object ... params);
    }
    @Override
    protected void onDestroy() {
        // Undoes the bus registration made in the SectionsPagerAdapter constructor, so events stop
        // reaching an adapter whose activity is gone.
        super.onDestroy();
        ((App)getApplication()).getBus().unregister(mSectionsPagerAdapter);
    }

    /**
     * Shows the message in a long Snackbar anchored on the fab. The + "" turns a null message into
     * the text "null". A missing fab or other failure is printed and ignored.
     */
    protected void setStatus(String message){
        try {
            View fab = findViewById(R.id.fab);
            Snackbar.make(fab, message + "", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void pauseMusic(){
        // The message depends on isPaused as read before the intent is sent: not paused gives
        // "Paused...", paused gives "Resumed...". In both cases the same PAUSE action is then sent
        // to MusicService.
        if(MusicService.isPaused==false){
            setStatus("Paused...");
        }
        else{
            if(ActivitySongPlayerLsitener.isServiceRunning(this,"com.ixdetor.android.ixdetor.mp3.MusicService")){
            }
            setStatus("Resumed...");
        }
        Intent i=new Intent(this,MusicService.class);
        i.setAction("com.ixdetor.android.PAUSE");
        startService(i);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        L.d(TAG, "uri + " + (uri != null ? uri.toString() : "uri is null"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "onActivityResult: " + requestCode + " " + resultCode + " " + data);
        switch (requestCode) {
            // 1000, 1001 and 1002 are the request codes for the account picker, authorization and
            // Play Services checks. The picked name comes back in the "authAccount" extra and is
            // stored in the default preferences under "accountName", where the Drive screens read it.
            case ActivityGoogleDriveRestApiTest2.REQUEST_ACCOUNT_PICKER: // account picker
                L.d(TAG, "onActivityResult: REQUEST_ACCOUNT_PICKER");
                // Only a successful result with extras reads the account. The break inside this
                // branch keeps the cancel check below from running, and any other result code
                // without data ends silently.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra("authAccount");
                    L.d(TAG, "onActivityResult: " + accountName);
                    // The Drive fragment is fetched through getItem, which returns the cached or
                    // restored instance at index 6. The name is also saved so it can be read again
                    // later.
                    if (accountName != null) {
                        ((FragmentGoogleDriveLister) mSectionsPagerAdapter.getItem(SectionsPagerAdapter.GOOGLE_DRIVE_INDEX))
                                .setAccountName(accountName);
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ActivityLocalAudioFiles.this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("accountName", accountName);
                        editor.apply();
                        editor.commit();
                    }
                    break;
                }
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Account unspecified.", Toast.LENGTH_LONG).show();
                }
                break;
            case ActivityGoogleDriveRestApiTest2.REQUEST_AUTHORIZATION: // authorization
                // Any result other than OK means authorization was not granted, so the Drive
                // fragment starts account selection again.
                if (resultCode != RESULT_OK) {
                    ((FragmentGoogleDriveLister) mSectionsPagerAdapter.getItem(SectionsPagerAdapter.GOOGLE_DRIVE_INDEX))
                            .chooseAccount();
                }
                break;
            case ActivityGoogleDriveRestApiTest2.REQUEST_GOOGLE_PLAY_SERVICES: // Google Play Services
                // On failure the availability check is run again from this activity.
                if (resultCode != RESULT_OK) {
                    ActivityGoogleDriveRestApiTest2.isGooglePlayServicesAvailable(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * These indices must match the order of itemLabels: "Tardis" is at 5, "GoogleDrive" at 6
         * and "Dropbox" at 7. getFavoritesFragment hard-codes 8, so reordering the labels means
         * changing all of these together.
         */
        public static final int TARDIS_INDEX = 5;
        /**
         * Read by onActivityResult to reach the Drive fragment without keeping a separate
         * reference.
         */
        public static final int GOOGLE_DRIVE_INDEX = 6;
        public static final int DROPBOX_INDEX = 7;
        /**
         * Last text typed in the SearchView, and null until the first change. It is handed to each
         * PlaceholderFragment when getItem returns one and whenever the text changes.
         */
        private String   searchFilter;

        /**
         * Its length gives getCount, nine tabs. A PlaceholderFragment at position p gets section
         * number p + 1, so "Songs" is section 1, "Folders" 5 and "Favorites" 9, matching the cases
         * in onCreateView and setUserVisibleHint.
         */
        String[] itemLabels = new String[] {"Songs", "Artists", "Albums",
                "Playlists", "Folders", "Tardis", "GoogleDrive", "Dropbox", "Favorites"};
        /**
         * Filled by getItem with each PlaceholderFragment it creates or restores.
         * notifyAllObservers walks this list.
         */
        private List<Observer> observers = new ArrayList<Observer>();

        /**
         * Fragment cache keyed by the position written as a decimal string, "0" to "8".
         */
        private HashMap<String, Fragment> items = new HashMap<>();
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            SearchView sv = (SearchView) ActivityLocalAudioFiles.this.findViewById(R.id.searchView);
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    L.d(TAG, "onQueryTextSubmit: " + query);
                    // Returning false leaves the submit to the SearchView's default handling.
                    // Filtering already happens on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    L.d(TAG, "onQueryTextChange: " + newText);
                    // Every keystroke replaces the stored filter and pushes it to all observers.
                    // Each PlaceholderFragment.update stores the filter and filters its adapter if
                    // one exists.
                    searchFilter = newText;


                    SectionsPagerAdapter.this.  notifyAllObservers();

                    return false;
                }
            });
            sv.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    L.d(TAG, "setOnSearchClickListener");
                }
            });
            ((App) ActivityLocalAudioFiles.this.getApplication()).getBus().register(this);
        }

        /**
         * The bus delivers SongData posts here and String posts to the other getMessage, choosing
         * by parameter type. Each event shows the now-playing bar, fills in artist and title, and
         * rebinds the click listeners.
         */
        @Subscribe
        public void getMessage(SongData data) {//here parse the song data
            L.d(TAG,"new message song data: "  + data.toString());
            //looks like you were playing music and we have to show the player
            ActivityLocalAudioFiles.this.findViewById(R.id.nowPlayingContainer).setVisibility(View.VISIBLE);
            TextView artist =  (TextView) ActivityLocalAudioFiles.this.findViewById(R.id.play_artist);
            TextView song =  (TextView) ActivityLocalAudioFiles.this.findViewById(R.id.play_song);
            artist.setText(data.getArtist());
            song.setText(data.getTitle());

            View.OnClickListener openListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent activityIntent = new Intent(getApplicationContext(), ActivitySongPlayerLister2.class);
                    // These extras are read from MusicService's static fields when the bar is
                    // clicked, not when the event arrived, so the player opens with the list and
                    // position current at click time.
                    activityIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(MusicService.songs));
                    activityIntent.putExtra("com.ixdetor.android.SONG_POSITION", MusicService.songPosition);
                    activityIntent.putExtra("com.ixdetor.android.PAUSED", MusicService.isPaused);
                    startActivity(activityIntent);
                }
            };

            findViewById(R.id.nowPlayingContainer).setOnClickListener(openListener);
            final ImageView controll = (ImageView) ActivityLocalAudioFiles.this.findViewById(R.id.playControll);
            controll.setClickable(true);
            // An action of "play" shows the pause icon; any other action shows the play icon.
            if (data.action.equals("play")) {
                controll.setImageResource(R.drawable.ic_now_playing_pause);
            } else {
                ((ImageView) ActivityLocalAudioFiles.this.findViewById(R.id.playControll)).setImageResource(R.drawable.ic_now_playing_play);
            }

            controll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is chosen from isPaused as read before the PAUSE intent goes out. A
                    // paused service gets the pause icon, and a playing one gets the play icon.
                    if (MusicService.isPaused) {
                        controll.setImageResource(R.drawable.ic_now_playing_pause);
                    } else {
                        controll.setImageResource(R.drawable.ic_now_playing_play);
                    }
                    Intent i = new Intent(ActivityLocalAudioFiles.this, MusicService.class);
                    i.setAction("com.ixdetor.android.PAUSE");
                    startService(i);
                }
            });
        }

        @Subscribe
        public void getMessage(String songPath) {
            L.d(TAG,"new message: "  + songPath);
            // "refreshData" reloads the Dropbox tab. Any other string is taken as the full path of
            // a song whose favorite state changed, and that row is redrawn in the Songs and
            // Favorites tabs.
            if ("refreshData".equals(songPath)){
                L.d(TAG,"UserActivity.EVENT_REFRESH_DATA");
                getFragmentDropboxMp3().refreshResults();
            } else {
                invalidateFragmentFavSongUpdated(getSongsFragment(), songPath);
                invalidateFragmentFavSongUpdated(getFavoritesFragment(), songPath);
            }

        }

        /**
         * The first entry whose song has this full path is redrawn. The adapter is null until the
         * fragment's onCreateView has run, and the catch absorbs that case.
         */
        private void invalidateFragmentFavSongUpdated(PlaceholderFragment p, String songFullPath) {
            try {
                // Example: for entries with paths a, b, c and songFullPath b, the loop stops with
                // i = 1 and row 1 is redrawn.
                int i  = 0;
                List<String> songs = p.getAdapter().getSongs();
                for (String songText : songs) {
                    // Each entry is JSON text parsed into a Song only for the comparison. A parse
                    // failure jumps to the catch, so nothing is redrawn.
                    if (new Song(new JSONObject(songText)).getFullPath().equals(songFullPath)) {
                        break;
                    }
                    i++;
                }
                p.getAdapter().notifyItemChanged(i);
            } catch (Exception e) {

            }

        }
        /**
         * Position 0 is the "Songs" tab, section number 1.
         */
        PlaceholderFragment getSongsFragment() {
            return (PlaceholderFragment) getItem(0);
        }
        FragmentDropboxMp3Lister getFragmentDropboxMp3() {
            return (FragmentDropboxMp3Lister) getItem(DROPBOX_INDEX);
        }
        PlaceholderFragment getFavoritesFragment() {
            return (PlaceholderFragment) getItem(8);
        }
        /**
         * The Observable argument is always null here. PlaceholderFragment.update casts the second
         * argument back to String.
         */
        public void notifyAllObservers(){
            for (Observer observer : observers) {
                observer.update(null, searchFilter);
            }
        }
        @Override
        public Fragment getItem(int position) {

            // Works as a cache as well as a factory. It is called by the pager through
            // instantiateItem and directly by onActivityResult and the bus handlers, and it
            // creates a fragment only the first time a position is asked for.
            L.i(TAG, "getItem()" + position);
            if (items.containsKey("" + position)) {
                if (position == TARDIS_INDEX) {
                    return items.get("" + TARDIS_INDEX);
                } else if (position == GOOGLE_DRIVE_INDEX) {
                    return items.get("" + GOOGLE_DRIVE_INDEX);
                } else if (position == DROPBOX_INDEX) {
                    return items.get("" + DROPBOX_INDEX);
                } else {
                    // Setting the filter on every lookup keeps a fragment reached through getItem
                    // in step with the latest query.
                    PlaceholderFragment p = (PlaceholderFragment) items.get("" + position);
                    L.i(TAG, position  + " contains the key. SearchFilter: " + searchFilter);
                    p.setSearchFilter(searchFilter);
                    return p;
                }
            } else {
                L.i(TAG, position  + " does not contains the key: " +  items.keySet().toString());
                // After a rotation the fragment manager has brought back the fragment the pager
                // shows. That one is kept and set up here, not a new one that nobody shows.
                Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
                // Example: position 6 with no restored fragment creates a new
                // FragmentGoogleDriveLister and stores it under "6". Later calls return that same
                // object.
                if (position == GOOGLE_DRIVE_INDEX) {
                    FragmentGoogleDriveLister f = restored != null ? (FragmentGoogleDriveLister) restored : FragmentGoogleDriveLister.
                            newInstance(null, null);
                    items.put("" + position,f);
                    return f;

                } else if (position == TARDIS_INDEX) {
                    FragmentTardisMp3Lister f = restored != null ? (FragmentTardisMp3Lister) restored : FragmentTardisMp3Lister.
                            newInstance(null, null);
                    items.put("" + position,f);
                    return f;
                } else if (position == DROPBOX_INDEX){
                    ((App) getApplication()).getBus().post("hello dropbox");
                    // The string posted just before this goes to every String subscriber on the
                    // bus, this adapter's getMessage(String) included.
                    FragmentDropboxMp3Lister f = restored != null ? (FragmentDropboxMp3Lister) restored : FragmentDropboxMp3Lister.
                            newInstance(null, null);
                    items.put("" + position,f);
                    return f;
                }
                 else {
                    // Example: position 2 creates newInstance(3), the Albums section. A restored
                    // fragment keeps its arguments, but its listener and filter are plain fields,
                    // so they are set again below.
                    PlaceholderFragment p = restored != null ? (PlaceholderFragment) restored : PlaceholderFragment.newInstance(position + 1);
                    p.setSearchFilter(searchFilter);
                    observers.add(p);
                    p.setListener(new FragmentInteraction() {
                        @Override
                        public void handleCommand(String command, Object... params) {
                            if ("tryToPlay".equals(command)) {

                                // params[0] is the adapter's list of song JSON strings and
                                // params[1] the tapped index, as sent by handleSongClicked. Other
                                // commands are ignored.
                                int position = ((Integer)params[1]).intValue();
                                ArrayList<String> songs =  (ArrayList<String>) params[0];

                                // The songs are copied so that removing the back entry below does
                                // not change the list the adapter is showing.
                                ArrayList<String> songsCopy =  new ArrayList<>();
                                for (String songText : songs) {
                                    songsCopy.add(new String (songText));
                                }
                                // drop the leading "back" entry so the position matches the song list
                                if (songsCopy != null && songsCopy.size() > 0 && position > 0) {
                                    // Example: for ["back", A, B] and position 2, the copy becomes
                                    // [A, B] and the position becomes 1, still pointing at B. If
                                    // the first entry does not parse, the list and position stay
                                    // as they are.
                                    try {
                                        Song first = new Song(new JSONObject(songsCopy.get(0)));
                                        if (first != null && "back".equals(first.getType())){
                                            position--;
                                            songsCopy.remove(0);
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                // Opens the player with the copied list and adjusted position.
                                // FORCETOPLAY is set to true.
                                Intent intent = new Intent(ActivityLocalAudioFiles.this,
                                        ActivitySongPlayerLister2.class);
                                intent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST",
                                        songsCopy);
                                intent.putExtra("com.ixdetor.android.SONG_POSITION", position);
                                intent.putExtra("com.ixdetor.android.FORCETOPLAY",true);
                                ActivityLocalAudioFiles.this.startActivity(intent);
                            }


                        }
                    });
                    items.put("" + position,p);
                    return p;
                }
            }
        }

        /**
         * The pager looks its fragment up itself and calls getItem only when it finds none, so a
         * fragment restored after a rotation is set up through getItem first.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            getItem(position);
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            // Nine tabs, one per label.
            return itemLabels.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return itemLabels[position];
        }
    }

    /**
     * A fragment listing songs, artists, albums, playlists, folders or favorites.
     */


    public static class PlaceholderFragment extends Fragment implements
            LoaderManager.LoaderCallbacks<Cursor>, Observer
    {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static SimpleCursorAdapter mAdapter;
        /**
         * Filled by the getAll* calls and read back through the matching getters, so each getAll*
         * must run before its getter.
         */
        final StorageReaderHelper sh = new StorageReaderHelper();

        /**
         * Null until onCreateView has run. handleSongClicked replaces it at each navigation step,
         * which is why several methods check it for null.
         */
        private SongsAdapterListerView adapter = null;

        /**
         * The section number is kept in the arguments rather than a field, so it survives the
         * fragment being re-created.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        public SongsAdapterListerView getAdapter() {
            return adapter;
        }

        /**
         * Stores the filter for adapters built later and applies it at once if an adapter exists.
         * Before onCreateView the value is only kept.
         */
        public void setSearchFilter(String searchFilter) {
            this.searchFilter = searchFilter;
            if (adapter != null) {
                adapter.filter(searchFilter);
            } else {
                L.i(TAG,"searchFilter: " + searchFilter +  " adapter is null" );
            }


        }

        /**
         * Last query received. Each new adapter built in onCreateView, setUserVisibleHint or
         * handleSongClicked is filtered with it.
         */
        private String   searchFilter;

        /**
         * Set by the pager adapter. handleSongClicked calls it for playable rows, so it has to be
         * set before a song can be tapped.
         */
        private FragmentInteraction listener;
        public void setListener(FragmentInteraction listener) {
            this.listener = listener;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                L.d(TAG, "setUserVisibleHint: true " + getArguments().getInt(ARG_SECTION_NUMBER));
                if (getActivity() != null) {
                    FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                    if (fab != null && adapter != null) {
                        // While multiselect is active the fab is left alone, so the save button
                        // set up by addSongsToPlaylist stays in place.
                        if (adapter.getSelectionMode() != SongsAdapterListerView.SelectionMode.MODE_MULTISELECT) {
                            // Section 4 is the Playlists tab. There the fab becomes an add button
                            // that opens the create dialog; on every other tab it is hidden.
                            if (getArguments().getInt(ARG_SECTION_NUMBER) == 4) {
                                fab.setVisibility(View.VISIBLE);
                                fab.setImageResource(R.drawable.ic_fab_add);
                                fab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // No song is passed, so the dialog only creates the
                                        // playlist. The callback then reloads all playlists into a
                                        // new adapter and attaches it by looking up the recycler
                                        // view again.
                                        createPlaylistAndAddSong(sh, null, new DataChangedListener() {
                                            @Override
                                            public void handleCommand(String command, Object... parameters) {
                                                StorageReaderHelper sh = new StorageReaderHelper();
                                                sh.getAllPlaylists(getActivity());
                                                adapter = new SongsAdapterListerView(sh.getPlaylists(),null ,
                                                        getActivity(), SongsAdapterListerView.Type.PLAYLISTS);
                                                prepareRecyclerView(null, getView());
                                            }
                                        });
                                    }
                                });
                            } else {
                                fab.setVisibility(View.GONE);
                            }
                        }

                    }
                    // The Favorites tab is rebuilt from the application model every time it is
                    // shown, so favorites changed elsewhere appear. The current filter is applied
                    // after the rebuild.
                    if (getArguments().getInt(ARG_SECTION_NUMBER) == 9) {
                        adapter = new SongsAdapterListerView(((App)getActivity().getApplication()).getModel().getFavoritesAsSongsObject(), null,
                                getActivity(), SongsAdapterListerView.Type.FAVORITES, getView().findViewById(R.id.emptyView));
                        adapter.setApp((App)getActivity().getApplication());
                        prepareRecyclerView(null, getView());
                        adapter.filter(searchFilter);
                    }
                    if (getArguments().getInt(ARG_SECTION_NUMBER) == 1){
                    }
                }
            }
        }

        /**
         * Has two modes. With r null it finds the recycler view in rootView, configures it and
         * attaches the adapter. With r given, the caller has already attached the adapter. Either
         * way, clicks and long clicks on the current adapter are routed to the handlers with the
         * row's raw JSON.
         */
        private void prepareRecyclerView(RecyclerView r, View rootView) {
            if (r == null){
                r = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                // Decoration is added only while no adapter is attached, so repeated calls on the
                // same view do not stack margins.
                if (r.getAdapter() == null) r.addItemDecoration(new MarginDecoration(getActivity()));
                r.setHasFixedSize(true);
                r.setLayoutManager(new LinearLayoutManager(getActivity()));
                r.setAdapter(adapter);
            }
            // A final copy lets the anonymous listeners below use the recycler view.
            final RecyclerView recyclerView = r;
            adapter.setListener(new SongItemClickedLsitener(){
                @Override
                public void songItemClicked(Song s, int index) {
                    try {
                        handleSongClicked(recyclerView, new JSONObject(s.getRaw()), index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            adapter.setLongClickListener(new SongItemClickedLsitener(){
                @Override
                public void songItemClicked(Song s, int index) {
                    try {
                        handleSongLongClicked(recyclerView, new JSONObject(s.getRaw()), index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_local_audio_files, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));

            // Example: section 3 loads all albums into an ALBUMS adapter. Section 1 and any number
            // without a case, 6 to 8 among them, load all songs.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 2:
                    sh.getAllArtists(getActivity());
                    adapter = new SongsAdapterListerView(sh.getArtists(), null,
                            getActivity(), SongsAdapterListerView.Type.ARTISTS);
                    break;
                case 3:
                    sh.getAllAlbums(getActivity());
                    adapter = new SongsAdapterListerView(sh.getAlbums(), null,
                            getActivity(), SongsAdapterListerView.Type.ALBUMS);
                    break;
                case 4:
                    sh.getAllPlaylists(getActivity());
                    adapter = new SongsAdapterListerView(sh.getPlaylists(),null ,
                            getActivity(), SongsAdapterListerView.Type.PLAYLISTS);
                    break;
                case 5:
                    sh.getAllFolders2(getActivity());
                    adapter = new SongsAdapterListerView(sh.getDirs2(),null ,
                            getActivity(), SongsAdapterListerView.Type.FOLDERS);
                    break;
                case 9:
                    adapter = new SongsAdapterListerView(((App)getActivity().getApplication()).getModel().getFavoritesAsSongsObject(), null,
                            getActivity(), SongsAdapterListerView.Type.FAVORITES, rootView.findViewById(R.id.emptyView));
                    break;
                case 1:
                default:
                    sh.getAllSongs(getActivity());
                    adapter = new SongsAdapterListerView(sh.getSongs(), null,
                            getActivity(), SongsAdapterListerView.Type.SONGS);
                    break;
            }
            // The app, the recycler view and the current filter are applied the same way whichever
            // list was chosen.
            adapter.setApp((App)getActivity().getApplication());
            prepareRecyclerView(null, rootView);
            adapter.filter(searchFilter);
            return rootView;
        }

        /**
         * Dispatches on the clicked row's "type". A back row reloads the top-level list named by
         * its "subtype". A song row goes to the listener for playback. An album, artist, playlist
         * or folder row replaces the list with its songs, with a back row in front. Any exception
         * is printed and the list is left as it is.
         */
        private void handleSongClicked(final RecyclerView r,
                                       JSONObject j,int i) {

            try {
                L.d(TAG, "handle handleSongClicked: " + j.toString(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                // Handed to each new adapter so taps on the next level come back here.
                // prepareRecyclerView then sets an equivalent listener again.
                final SongItemClickedLsitener songListener = new SongItemClickedLsitener(){
                    @Override
                    public void songItemClicked(Song s, int index) {
                        try {
                            handleSongClicked(r, new JSONObject(s.getRaw()), index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // A subtype that matches no case leaves the adapter unchanged, but listeners and
                // filter are still reapplied below.
                if ("back".equals(j.optString("type"))) { // this is back button
                    if ("artists".equals(j.optString("subtype"))) {
                        sh.getAllArtists(getActivity());
                        r.setAdapter(adapter = new SongsAdapterListerView(sh.getArtists(), null,
                                getActivity(), SongsAdapterListerView.Type.ARTISTS, songListener,(App)getActivity().getApplication()));
                    } else if ("albums".equals(j.optString("subtype"))) {
                        sh.getAllAlbums(getActivity());
                        r.setAdapter(adapter = new SongsAdapterListerView(sh.getAlbums(), null,
                                getActivity(), SongsAdapterListerView.Type.ALBUMS, songListener,(App)getActivity().getApplication()));
                    } else if ("playlists".equals(j.optString("subtype"))) {
                        sh.getAllPlaylists(getActivity());
                        r.setAdapter(adapter = new SongsAdapterListerView(sh.getPlaylists(),null ,
                                getActivity(), SongsAdapterListerView.Type.PLAYLISTS, songListener,(App)getActivity().getApplication()));
                    } else if ("folders2".equals(j.optString("subtype"))) {
                        sh.getAllFolders2(getActivity());
                        r.setAdapter(adapter = new SongsAdapterListerView(sh.getDirs2(),null ,
                                getActivity(), SongsAdapterListerView.Type.FOLDERS, songListener,(App)getActivity().getApplication()));
                    }
                    prepareRecyclerView(r, null);
                    adapter.filter(searchFilter);
                } else if ("songs".equals(j.optString("type"))||
                        "type tardis box".equals(j.optString("type"))) {
                    //then execute listener. This should be play song in the Activity Player
                    L.d(TAG, "handle songClicked" + j.toString(4));
                    // The index counts the back row if one is first. The pager's listener removes
                    // that row and shifts the index.
                    listener.handleCommand("tryToPlay", ((SongsAdapterListerView)
                            r.getAdapter()). getSongs(), new Integer(i));
                } else if ("albums".equals(j.optString("type"))) {
                    L.d(TAG, "handle albumClicked");
                    L.d(TAG, "get songs by albums: " + j.optString("name"));
                    // A fresh helper is used for the drill-down so the fragment's sh, which holds
                    // the top-level lists, is untouched. The first argument of getBackAsSong
                    // matches a subtype checked in the back branch above.
                    StorageReaderHelper sr = new StorageReaderHelper();
                    sr.getAllSongsByAlbum(getActivity(), j.optString("name"));
                    sr.getSongs().add(0, Song.getBackAsSong("albums", j));
                    L.d(TAG, "get songs by albums: " + j.optString("name"));
                    r.setAdapter(adapter = new SongsAdapterListerView(sr.getSongs(), null,
                            getActivity(), SongsAdapterListerView.Type.ALBUMS, songListener,(App)getActivity().getApplication()));
                    prepareRecyclerView(r, null);
                    adapter.filter(searchFilter);
                } else if ("artists".equals(j.optString("type"))) {
                    L.d(TAG, "handle artistClicked");
                    StorageReaderHelper sr = new StorageReaderHelper();
                    sr.getAllSongsByArtist(getActivity(), j.optString("name"));
                    sr.getSongs().add(0, Song.getBackAsSong("artists", j));
                    r.setAdapter(adapter = new SongsAdapterListerView(sr.getSongs(), null,
                            getActivity(), SongsAdapterListerView.Type.ARTISTS, songListener,(App)getActivity().getApplication()));
                    prepareRecyclerView(r, null);
                    adapter.filter(searchFilter);
                } else if ("playlists".equals(j.optString("type"))) {
                    L.d(TAG, "handle playlistClicked");
                    StorageReaderHelper sr = new StorageReaderHelper();
                    // The playlist id is parsed from the "id" text. A non-numeric id throws, the
                    // outer catch prints it, and the list stays as it was.
                    ArrayList<String> songs = sr.getPlaylistMembers(getActivity(), Long.parseLong(j.optString("id")));
                    songs.add(0, Song.getBackAsSong("playlists", j));

                    r.setAdapter(adapter = new SongsAdapterListerView(songs, null,
                            getActivity(), SongsAdapterListerView.Type.PLAYLISTSMEMBERS, songListener,(App)getActivity().getApplication()));
                    prepareRecyclerView(r, null);
                    adapter.filter(searchFilter);
                } else if ("folders2".equals(j.optString("type"))) {
                    L.d(TAG, "handle folderClicked");
                    StorageReaderHelper sr = new StorageReaderHelper();
                    sr.getAllFolders2Songs(getActivity(), j.optString("name"));
                    sr.getSongs().add(0, Song.getBackAsSong("folders2", j));
                    r.setAdapter(adapter = new SongsAdapterListerView(sr.getSongs(), null,
                            getActivity(), SongsAdapterListerView.Type.FOLDERS, songListener,(App)getActivity().getApplication()));
                    prepareRecyclerView(r, null);
                    adapter.filter(searchFilter);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Long press offers a dialog based on the row type. A song inside an open playlist can be
         * removed, any other song can be added to a playlist, and a playlist row can be opened or
         * deleted. Other row types get no dialog.
         */
        private void handleSongLongClicked(final RecyclerView r, final JSONObject j, final int i) {
            try {
                L.d(TAG, "handle " + j.toString(4));
            } catch (Exception e) {

            }
            final Song s = new Song(j);
            try {
                L.d(TAG, "song longed clicked: " + j.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // if song
            if ("songs".equals(s.getType())) {
                // A list whose first row is a back entry with subtype "playlists" means a playlist
                // is open. An empty list or bad JSON throws into the empty catch, and the
                // add-to-playlist dialog is offered instead.
                try {
                    Song song = new Song(new JSONObject(((SongsAdapterListerView) r.getAdapter()).getSongs().get(0)));
                    if ("back".equals(song.getType()) && "playlists".equals(song.getSubtype())) {
                        CharSequence options [] = new CharSequence[] {"Remove"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle("Remove from playlist")
                                .setItems(options, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        if (item == 0) {
                                            try {
                                                // The back entry's attachment holds the open
                                                // playlist's JSON, which gives the id for removal.
                                                final Playlist p = new Playlist(new JSONObject(song.getAttachment()));
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage("Delete " + s.getName() + " from " + p.getName() + "?")
                                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int k) {
                                                                StorageReaderHelper sr = new StorageReaderHelper();
                                                                // Removes the song from the playlist in storage
                                                                // first, then drops row i from the shown list and
                                                                // redraws.
                                                                sr.removeSongFromPlaylist(getActivity(), s.getID() + "", p.getID());
                                                                ((SongsAdapterListerView) r.getAdapter()).getSongs().remove(i);
                                                                ((SongsAdapterListerView) r.getAdapter()).notifyDataSetChanged();
                                                            }
                                                        })
                                                        .setNegativeButton("No", null)
                                                        .create()
                                                        .show();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                });
                        AlertDialog d = builder.create();
                        d.show();
                        // Returning here keeps the add-to-playlist dialog from opening as well.
                        return;
                    }
                } catch (Exception e) {

                }

                CharSequence options [] = new CharSequence[] {"Add To Playlist"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(null)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    chooseAPlaylistAddSong(s, i);
                                }
                            }
                        });
                AlertDialog d = builder.create();
                d.show();
            } else if ("playlists".equals(s.getType())) {
                // "Open" takes the same path as a tap. "Delete" asks for confirmation, then
                // removes the playlist and its row from the fragment's adapter.
                CharSequence options [] = new CharSequence[] {"Open", "Delete"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(null);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            handleSongClicked(r, j, i);
                        } else if (item ==1) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Delete playlist " + s.getName() + "?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int k) {
                                            StorageReaderHelper sr = new StorageReaderHelper();
                                            sr.removePlaylist(getActivity(), s.getID() + "");
                                            adapter.getSongs().remove(i);
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .create()
                                    .show();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /**
         * Builds a dialog listing every playlist, with a synthetic "Create New Playlist" entry in
         * front. Dialog index 0 means create, and any other index k picks playlists.get(k).
         */
        private void chooseAPlaylistAddSong(final Song songToAdd, final int position) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(null);
            final StorageReaderHelper reader = new StorageReaderHelper();
            reader.getAllPlaylists(getActivity()); // populates playlists
            ArrayList<String> playlistJsons = reader.getPlaylists();
            final ArrayList<Playlist> playlists = new ArrayList<>();
            for (int i = 0; i < playlistJsons.size(); i++) {
                try {
                    playlists.add(new Playlist(new JSONObject(playlistJsons.get(i))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Id 0 marks the synthetic entry, the same value addToPlaylist treats as invalid.
            // Example: with playlists Road and Gym, the options are Create New Playlist, Road,
            // Gym, and tapping index 2 picks Gym.
            try {
                playlists.add(0, new Playlist(new JSONObject()
                                .put("id", 0)
                                .put("name", "Create New Playlist")
                                .put("type", "newplaylist"))
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Options and playlists come from the same list, so a playlist whose JSON failed to
            // parse is missing from both and the indexes stay aligned.
            CharSequence options [] = new CharSequence[playlists.size()];

            int i = 0;
            for (Playlist playlist : playlists){
                options[i++] = playlist.getName();
            }



            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // After creation, the new playlist is looked up by the typed name and the add
                    // proceeds as for an existing one.
                    if (item == 0) {
                        createPlaylistAndAddSong(reader, null, new DataChangedListener() {
                            @Override
                            public void handleCommand(String command, Object... parameters) {
                                String playlistName = (String) parameters [0];
                                try {
                                    Playlist p = new Playlist(new JSONObject(reader.getPlaylistByName(getActivity(), playlistName)));
                                    addSongsToPlaylist(p, reader, songToAdd,position);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        addSongsToPlaylist(playlists.get(item), reader, songToAdd, position);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        /**
         * Does not write right away. It switches the list to multiselect, marks the long-pressed
         * song at pos as selected, and turns the fab into a save button. The user can then select
         * more songs before saving.
         */
        private void addSongsToPlaylist(Playlist p, final StorageReaderHelper reader,
                                        Song songToAdd, int pos) {
            final long playlistId = p.getID();
            final String playlistName = p.getName();
            // The member count is read once, when selection starts. Play orders for saved songs
            // continue from it.
            final int memberCount = reader.getPlaylistMembers(getActivity(), playlistId).size();
                adapter.setSelectionMode(SongsAdapterListerView.SelectionMode.MODE_MULTISELECT);
                songToAdd.setSelected(true);
                try {
                    L.d(TAG, "set the selected song and Update the view: " + pos + " " + songToAdd.toJSONObject().toString());
                    adapter.setSong(pos, songToAdd.toJSONObject().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                if (fab != null) {
                    fab.setVisibility(View.VISIBLE);
                    fab.setImageResource(R.drawable.ic_fab_save);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int added = 0;
                            // Example: with 3 existing members and two selected songs, ++i gives
                            // play orders 4 and 5.
                            int i  = memberCount;
                            for (String songJson : adapter.getSongs()) {
                                try {
                                    Song song = new Song(new JSONObject(songJson));
                                    if (song.isSelected()) {
                                        new StorageReaderHelper().addSongToPlaylist(getActivity(), song.getID() +
                                                "", playlistId, ++i);
                                        added++;
                                        song.setSelected(false);
                                        // indexOf finds the row by its original JSON text, and the
                                        // deselected JSON replaces it.
                                        adapter.setSong(adapter.getSongs().indexOf(songJson), song.toJSONObject().toString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Ends the selection: back to simple mode, fab hidden. The Snackbar
                            // appears only when at least one song was added.
                            adapter.setSelectionMode(SongsAdapterListerView.SelectionMode.MODE_SIMPLE);
                            adapter.notifyDataSetChanged();
                            fab.setVisibility(View.GONE);
                            if (added > 0) {
                                Snackbar.make(fab, "Added " + added + " " + (added > 1 ?"songs":"song") + " to " + playlistName,
                                        Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        }
                    });
                }



        }
        /**
         * Asks for a name in a dialog. OK creates the playlist, adds songToAdd if one was given,
         * then tells the listener with "playlistCreated" and the name. Cancel does nothing. Both
         * callers shown pass a null song.
         */
        private void createPlaylistAndAddSong(final StorageReaderHelper reader,
                                              final Song songToAdd,
                                              final DataChangedListener listener) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Create new playlist");
            alert.setMessage("Please type in playlist name");

            final EditText input = new EditText(getActivity());
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String playlistName = input.getText().toString();
                    reader.createPlaylist(getActivity(), playlistName);
                    // The new playlist's id is found by looking it up by the name just typed.
                    if (songToAdd != null) {
                        try {
                            Playlist p = new Playlist(new JSONObject(reader.getPlaylistByName(getActivity(), playlistName)));
                            addToPlaylist(p.getID(), playlistName, reader, songToAdd);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.handleCommand("playlistCreated", playlistName);
                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        }

        private void addToPlaylist(long playlistId, String playlistName, StorageReaderHelper reader, final Song songToAdd) {
            // Ids 0 and -1 are refused. 0 is the id of the synthetic "Create New Playlist" entry.
            if (playlistId != -1 && playlistId != 0){
                int memberCount = reader.getPlaylistMembers(getActivity(), playlistId).size();
                // The song is appended after the existing members: with 4 members it gets play
                // order 5.
                reader.addSongToPlaylist(getContext(), songToAdd.getID() + "", playlistId, 1+memberCount);
                Toast.makeText(getActivity(), songToAdd.getName() + " added to " + playlistName,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Invalid playlist", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Media is the default table. Sections 2, 3 and 4 switch to artists, albums and
            // playlists. The loader below uses a null projection, selection and sort order, so it
            // asks for all columns and rows in the provider's order.
            Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 2:
                    baseUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

                    break;
                case 3:
                    baseUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                    break;
                case 4:
                    baseUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                    break;
                case 1:
                default:
                    break;
            }

            L.d(TAG, "content uri: " + getArguments().getInt(ARG_SECTION_NUMBER) + " " + baseUri.toString());
            // Now create and return a CursorLoader that will take care of
            // creating a Cursor for the data being displayed.
            return new CursorLoader(
                    getActivity(), baseUri,
                    null,
                    null,
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Swap the new cursor in.  (The framework will take care of closing the
            // old cursor once we return.)
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // This is called when the last Cursor provided to onLoadFinished()
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
            mAdapter.swapCursor(null);
        }

        @Override
        public void update(Observable observable, Object o) {
            // o is the search text from notifyAllObservers and may be null. It is kept for the
            // lists built later. Nothing is filtered before the view and its adapter exist.
            searchFilter = (String) o;
            if (adapter != null) {
                adapter.filter((String) o);
            }
        }
    }
}
