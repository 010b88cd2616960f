/*
 * Shows a song list passed in through intent extras and controls MusicService by sending it
 * intents that carry an action, the list as strings from Song.toStringArrayList and an index.
 * songList, songPosition and the parallel active flags are shared state, kept in step by
 * setUpList, row clicks, forward/backward and completion events. Service events reach the UI
 * through a local broadcast receiver that is registered only between onResume and onPause. Button
 * state is read from the static MusicService.isPaused. A second tab fetches the user's playlists
 * with AsyncTask through Playlists and can add a new one. Opening a playlist relaunches this
 * activity with that playlist's songs and FORCETOPLAY set.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.tardisboxnet.Playlists;
import com.ixdetor.android.tardisboxnet.model.BasicData;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.PlaylistData;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * Implements both click listener interfaces so that the song adapter and the playlist adapter can
 * call back into this activity.
 */
public class ActivitySongPlayerLsitener extends AppCompatActivity implements
        SongItemClickedLsitener,
        PlaylistItemClickedLsitener {

    /**
     * The receiver accepts only intents with the RECEIVE_MUSIC_EVENTS action, and reads the event
     * kind from EXTRA_MUSIC_DATA and its text from EXTRA_MUSIC_MESSAGE.
     */
    public static final String EXTRA_MUSIC_MESSAGE = "com.android.ixdetor.mp3.EXTRA_MUSIC_MESSAGE";
    public static final String EXTRA_MUSIC_DATA = "com.android.ixdetor.mp3.EXTRA_MUSIC_DATA";
    public static final String RECEIVE_MUSIC_EVENTS = "com.android.ixdetor.mp3.RECEIVE_MUSIC_EVENTS";
    /**
     * Compared for equality with running services' class names, so it must match MusicService's
     * fully qualified class name or the running check never succeeds.
     */
    public static final String SERVICE_NAME = "com.ixdetor.android.ixdetor.mp3.MusicService";

    protected ArrayList<Song> songList;
    /**
     * Holds one flag per songList entry, and the entry at songPosition is true; setUpList rebuilds
     * it and the completion handler edits it in place.
     */
    protected ArrayList<Boolean> active = new ArrayList<>();
    /**
     * Index into songList; it is set from the intent, from row clicks, from forward/backward and
     * from completion events.
     */
    protected int songPosition = 0;
    protected boolean isPaused = false;
    /**
     * When true, tryToPlay first stops any running service so that playback restarts with this
     * activity's list; tryToPlay clears it after use.
     */
    protected boolean forceToPlay = false;
    protected boolean forceToResumePlay = false;
    protected SongsAdapter adapter;
    protected PlaylistsAdapter adapterPlaylists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every view id this class looks up, such as the toolbar, the
        // recycler views, the buttons and the three status views.
        setContentView(getLayoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_activity_activity_music_player);

        // Runs after setContentView because handleNewIntent looks up views.
        handleNewIntent(getIntent());
    }

    /**
     * The screen's layout; ActivitySongPlayerLister2 shows its own.
     */
    protected int getLayoutId() {
        return R.layout.activity_music_player;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Runs from both onCreate and onNewIntent, so relaunching this activity with a new song list
     * replaces the old one either way. Missing extras give position 0, both flags false and a null
     * list, which setUpList turns into an empty one. ActivitySongPlayerLister2 overrides it, so
     * only its own list set-up and service start run there.
     */
    protected void handleNewIntent(Intent intent) {
        // The log line below allows for a null result here, and setUpList replaces null with an
        // empty list.
        songList = Song.getSongs(intent.getStringArrayListExtra(
                        "com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST"));
        songPosition = intent.getIntExtra("com.ixdetor.android.SONG_POSITION", 0);
        isPaused = intent.getBooleanExtra("com.ixdetor.android.PAUSED", false);
        forceToPlay = intent.getBooleanExtra("com.ixdetor.android.FORCETOPLAY", false);
        L.d(toString(), "ActivitySongPlayerLsitener.onCreate()" + intent.getFlags());
        L.d(toString(), "ActivitySongPlayerLsitener.onCreate() songs: "
                + (songList == null ? "songs == null" : songList.size()));
        setUpList();
        // The button state comes from the service's static flag, not from the PAUSED extra read
        // above. When paused, the pause button shows the play icon and acts as resume. When not
        // paused, tryToPlay below flips the buttons again.
        if (MusicService.isPaused) {
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_player_play2));
        } else {
            findViewById(R.id.buttonPlay).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonPause).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_player_pause2));
        }
        // Runs on every new intent, so it either starts the service with this list or reports that
        // a player is already running.
        tryToPlay();
    }

    private void setUpList() {
        if (songList == null) {
            songList = new ArrayList<>();
        }
        // Rebuilt with exactly songList.size() entries; for example, size 3 and position 1 give
        // [false, true, false], and a position outside the list gives all false.
        active = new ArrayList<Boolean>();
        for (int i = 0; i < songList.size(); i++) {
            if (i == songPosition) {
                active.add(new Boolean(true));
            } else {
                active.add(new Boolean(false));
            }
        }
        adapter = new SongsAdapter(songList.size(), songList, active, this);
        adapter.setListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The margin decoration is added only before any adapter has been set, so calling this
        // again for a new intent does not stack margins.
        if (recyclerView.getAdapter() == null) recyclerView.addItemDecoration(new MarginDecoration(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Appends a comma after every song, so songs a and b give "a,b,", and a null or empty list
     * gives "". The no-argument toString() calls used as log tags call Object's method, not this
     * one.
     */
    String toString(ArrayList<Song> songs) {
        StringBuilder sb = new StringBuilder();
        if (songs != null) {
            for (Song s : songs) {
                sb.append(s.toString());
                sb.append(',');
            }
        }
        return sb.toString();
    }

    @Override
    public void songItemClicked(Song s, int index) {
        L.d(toString(), s.toString());
        // songPosition is updated before the intent is built, so the service and the
        // forward/backward callers both see the new index.
        songPosition = index;
        Intent serviceIntent = new Intent(this, MusicService.class);
        // Sends the whole list along with the clicked index so the service does not depend on any
        // list it already holds.
        serviceIntent.setAction("com.ixdetor.android.STOP_AND_PLAY_NEXT");
        serviceIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST",
                Song.toStringArrayList(songList));
        serviceIntent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
        startService(serviceIntent);
        // The UI switches to the playing state right away, and the loading status stays until a
        // buffering or error event replaces it.
        findViewById(R.id.buttonPlay).setVisibility(View.GONE);
        findViewById(R.id.buttonPause).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_player_pause2));
        setStatus(getString(R.string.music_loading_message));
    }

    /**
     * All three status views receive the same text.
     */
    private void setStatus(String message) {
        ((TextView) findViewById(R.id.status)).setText(message);
        ((TextView) findViewById(R.id.statusBottom)).setText(message);
        ((TextView) findViewById(R.id.statusSmall)).setText(message);
    }

    /**
     * Registered only while the activity is resumed, so events sent while it is paused or stopped
     * are never received here.
     */
    protected BroadcastReceiver musicMessageReceiver = (new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_MUSIC_EVENTS)) {
                String data = intent.getStringExtra(EXTRA_MUSIC_DATA);
                String message = intent.getStringExtra(EXTRA_MUSIC_MESSAGE);
                L.v(toString(), "Got message: " + data + " message: " + intent.getStringExtra(EXTRA_MUSIC_MESSAGE));
                if ("error".equals(data)) {
                    // On error, the message is shown both in a long toast and in the status views.
                    Toast.makeText(ActivitySongPlayerLsitener.this, intent.getStringExtra(EXTRA_MUSIC_MESSAGE), Toast.LENGTH_LONG).show();
                    setStatus("error... " + intent.getStringExtra(EXTRA_MUSIC_MESSAGE));
                } else if ("buffering".equals(data)) {
                    // Exact string match: 99 and 100, and the empty message the service sends
                    // when buffering ends, clear the status, so a value such as "99.5" still shows
                    // as buffering.
                    if ("99".equals(message) || "100".equals(message) || "".equals(message)) {
                        setStatus("");
                    } else {
                        setStatus("Buffering... " + message);
                        ((TextView) findViewById(R.id.songName)).setText(songList.get(songPosition).getNameClean());
                        ((TextView) findViewById(R.id.artistName)).setText("<Unknown Artist>");
                    }
                } else if ("onCompletion".equals(data)) {
                    // pos ends as the last index whose name equals the message, or 0 when none
                    // does; the entry after it is then marked and becomes songPosition. With names
                    // a, b, c and message "b", pos is 1 and c is marked; with "c", nothing is marked.
                    int pos = 0;
                    // Each pass clears active at the current pos, so only index 0 and the matching
                    // indices are reset. With a, b, c, b active and message "b", every flag is
                    // false before the next one is marked.
                    for (int i = 0; i < songList.size(); i++) {
                        if (songList.get(i).getName().equals(message)) {
                            active.set(pos, new Boolean(false));
                            pos = i;
                        } else {
                            active.set(pos, new Boolean(false));
                        }
                    }
                    // When the finished song is the last one, nothing is marked and songPosition
                    // stays unchanged.
                    if ((pos + 1) < songList.size()) {
                        active.set(pos + 1, new Boolean(true));
                        ((TextView) findViewById(R.id.songName)).setText(songList.get(pos + 1).getName());
                        ((TextView) findViewById(R.id.artistName)).setText("<Unknown Artist>");
                        songPosition = pos + 1;
                    }
                    // The rows are redrawn after the flags change so the adapter can show the
                    // newly marked song.
                    adapter.notifyDataSetChanged();
                }
            }

        }
    });

    private void tryToPlay() {
        L.d(toString(), "tryToPlay()");
        // The flag is cleared first so a later tryToPlay does not stop the service again. A
        // failure to stop is only logged, and the start check below still runs.
        if (forceToPlay) {
            forceToPlay = false;
            // stop music if any playing
            try {
                Intent serviceIntent = new Intent(this, MusicService.class);
                stopService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the service is already running, nothing is sent to it and only the status and
        // buttons change, so a new list reaches the service only on the start path.
        if (!isServiceRunning(this, SERVICE_NAME)) {
            Intent serviceIntent = new Intent(this, MusicService.class);
            serviceIntent.setAction("com.ixdetor.android.STARTSERVICE");
            serviceIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST",
                    Song.toStringArrayList(songList));
            serviceIntent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
            startService(serviceIntent);
            L.d(toString(), "starting service");
            setStatus(getString(R.string.music_loading_message));
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setVisibility(View.VISIBLE);
        } else {
            L.d(toString(), "service is started");
            setStatus("A player is already started...");
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        switch (item.getItemId()) {
            case R.id.action_play:
                tryToPlay();
                break;
            case R.id.action_end:
                stopMusic();
                break;
            default:
                break;
        }

        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends STOP with startService, not stopService, and includes the list and index, then resets
     * the buttons to the stopped state.
     */
    private void stopMusic() {
        L.d(toString(), "stopMusic()");
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction("com.ixdetor.android.STOP");
        serviceIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST",
                Song.toStringArrayList(songList));
        serviceIntent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
        startService(serviceIntent);
        findViewById(R.id.buttonPlay).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonPause).setVisibility(View.GONE);
        findViewById(R.id.buttonPause).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_player_pause2));
    }

    private void pauseMusic() {
        // The UI is chosen from the flag before the PAUSE intent goes out, so it shows the state
        // after the toggle: not paused gives "Paused..." and the play icon, and paused gives
        // "Resumed..." and the pause icon. The same PAUSE action is sent in both cases.
        if (!MusicService.isPaused) {
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_player_play2));
            setStatus("Paused...");
        } else {
            if (isServiceRunning(this, SERVICE_NAME)) {
                findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            }
            findViewById(R.id.buttonPause).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_player_pause2));
            setStatus("Resumed...");
        }
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction("com.ixdetor.android.PAUSE");
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scans the running services and stops at the first one whose class name equals
     * serviceClassName. isMyServiceRunning performs the same check against SERVICE_NAME, taking
     * any Context.
     */
    public static boolean isServiceRunning(Activity c, String serviceClassName) {
        boolean ret = false;
        final ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SERVICE_NAME.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public with a single View parameter, the signature that layout android:onClick handlers
     * need. The same applies to the button, tab and forward/backward handlers below.
     */
    public void buttonPlay(View v) {
        tryToPlay();
    }

    public void buttonPause(View v) {
        pauseMusic();
    }

    public void buttonStop(View v) {
        stopMusic();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the receiver registered exactly once
        // while the activity is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_MUSIC_EVENTS);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                musicMessageReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                musicMessageReceiver);
        super.onPause();
    }

    /**
     * Switches to the now-playing tab and hides the add-playlist button. The View argument is
     * unused, so playlistItemClicked calls this with null.
     */
    public void curretlyPlayed(View v) {
        ((TextView) findViewById(R.id.nowPlayingButton)).setTextAppearance(getApplicationContext(),
                R.style.style_mp3_tab_selector_active);
        ((TextView) findViewById(R.id.playlistsButton)).setTextAppearance(getApplicationContext(),
                R.style.style_mp3_tab_selector_normal);
        findViewById(R.id.nowPlayingContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.nowPlaylistsContainer).setVisibility(View.GONE);
        findViewById(R.id.fab).setVisibility(View.GONE);
    }

    public void playlists(View v) {
        ((TextView) findViewById(R.id.playlistsButton)).setTextAppearance(getApplicationContext(),
                R.style.style_mp3_tab_selector_active);
        ((TextView) findViewById(R.id.nowPlayingButton)).setTextAppearance(getApplicationContext(),
                R.style.style_mp3_tab_selector_normal);
        findViewById(R.id.nowPlayingContainer).setVisibility(View.GONE);
        findViewById(R.id.nowPlaylistsContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        // The click listener is set again each time the tab opens, replacing the previous one.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPlaylist();
            }
        });
        // init playlists
        getPlaylists();
    }

    /**
     * Runs the network call off the UI thread and updates views in onPostExecute. A null result
     * means the request threw an IOException.
     */
    private void getPlaylists() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String ret = null;
                try {
                    ret = new Playlists().getPlaylist(((App) getApplication()).getUserUUID(),
                            "MUSIC",
                            "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                if (s != null) {
                    PlaylistData p = new PlaylistData(s);
                    if (p.isSuccess()) {
                        // An empty result leaves the recycler view unchanged, so a previously
                        // shown list stays on screen.
                        if (p.getPlaylists().size() == 0) {
                            // allow to add new
                        } else {
                            adapterPlaylists = new PlaylistsAdapter(p.getPlaylists(), ActivitySongPlayerLsitener.this);
                            adapterPlaylists.setListener(ActivitySongPlayerLsitener.this);
                            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_playlists);
                            // Same guard as in setUpList, so the decoration is added only on the
                            // first fill.
                            if (recyclerView.getAdapter() == null) recyclerView.addItemDecoration(new MarginDecoration(ActivitySongPlayerLsitener.this));
                            recyclerView.setHasFixedSize(true);
                            recyclerView.setLayoutManager(new LinearLayoutManager(ActivitySongPlayerLsitener.this));
                            recyclerView.setAdapter(adapterPlaylists);
                        }
                    } else {
                        Toast.makeText(ActivitySongPlayerLsitener.this, "" + p.getError(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ActivitySongPlayerLsitener.this, "Problem in getting playlists", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Asks for a name and sends it as typed, even when empty. On success it fetches the playlists
     * again so the new one appears in the list.
     */
    private void addPlaylist() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Playlist Name");
        alert.setMessage("");

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setHint("Enter playlist name");
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Read when OK is pressed and held final so the AsyncTask below can capture it.
                final String name = input.getText().toString();
                // do the work to add a playlist
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        String ret = null;
                        try {
                            ret = new Playlists().playlistAdd(((App) getApplication()).getUserUUID(),
                                    name,
                                    "MUSIC",
                                    "");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        if (s != null) {
                            BasicData p = new BasicData(s);
                            if (p.isSuccess()) {
                                getPlaylists();
                            } else {
                                Toast.makeText(ActivitySongPlayerLsitener.this, "" + p.getError(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(ActivitySongPlayerLsitener.this, "Problem in getting playlists", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    @Override
    public void playlistItemClicked(final com.ixdetor.android.tardisboxnet.model.Playlist s, int index) {
        // Read on the UI thread before the task starts, then used both for the request and for
        // building each song's streaming URL.
        final String userUUID = ((App) getApplication()).getUserUUID();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String ret = null;
                try {
                    ret = new Playlists().getPlaylistFiles(userUUID,
                            s.getListUUID(),
                            "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                if (data != null) {
                    BasicData p = new BasicData(data);
                    if (p.isSuccess()) {
                        try {
                            // The payload from getRowData is parsed as JSON; any exception while
                            // parsing or building songs shows the parsing toast instead.
                            UserFiles u = new UserFiles("", new JSONObject(p.getRowData()));
                            ArrayList<Song> songs = new ArrayList<>();
                            for (File f : u.getUserFiles()) {
                                // Each file becomes a Song built from its file name and its MP3
                                // streaming URL for this user.
                                songs.add(new Song(f.getFileName(), f.getMediaSoundMp3StreamingUrl(userUUID)));
                            }
                            // restart the player with the playlist's songs
                            Intent intent = new Intent(ActivitySongPlayerLsitener.this,
                                    ActivitySongPlayerLsitener.class);
                            intent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(songs));
                            // No position extra is set, so the relaunch gets position 0: tryToPlay
                            // then stops any running service and starts it again at the first song
                            // of the playlist.
                            intent.putExtra("com.ixdetor.android.FORCETOPLAY", true);
                            startActivity(intent);
                            // Switches this instance back to the now-playing tab after the
                            // relaunch is requested.
                            curretlyPlayed(null);
                        } catch (Exception e) {
                            Toast.makeText(ActivitySongPlayerLsitener.this, "Problem in parsing playlist entries!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ActivitySongPlayerLsitener.this, "" + p.getError(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ActivitySongPlayerLsitener.this, "Problem in getting playlists", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    public void forward(View v) {
        // With 3 songs at position 2 nothing happens. At position 0, song 1 is played and
        // songPosition becomes 1.
        if ((songPosition + 1) < songList.size()) {
            songItemClicked(this.songList.get(songPosition + 1), this.songPosition + 1);
            // Reads songPosition after songItemClicked has updated it, so the new index is the one
            // highlighted.
            adapter.setActive( this.songPosition);
        }
    }

    public void backward(View v) {
        // Does nothing at the first song. Otherwise it plays the previous song and highlights it
        // the same way as forward.
        if (songPosition > 0) {
            songItemClicked(this.songList.get(songPosition - 1), this.songPosition - 1);
            adapter.setActive(this.songPosition);
        }
    }
}
