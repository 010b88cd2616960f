/*
 * Runs the music player screen: it builds the now-playing list from intent extras, drives the
 * MusicService through start-service intents, and redraws its controls from the broadcasts that
 * service sends back. Every play, pause, stop, skip and seek call only sends an action intent and
 * updates the buttons at once; the service does the playback. Progress, buffering, error and
 * completion broadcasts update the time labels, seek bar, status texts and the active row.
 * Shuffle, repeat and the single-song view flag are kept in default shared preferences, and
 * shuffle and repeat are also copied into static fields of MusicService. Playlists are loaded and
 * added on AsyncTasks, and picking one reopens this activity with the playlist's songs.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.tardisboxnet.Playlists;
import com.ixdetor.android.tardisboxnet.model.BasicData;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.PlaylistData;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class ActivitySongPlayerLister2 extends ActivitySongPlayerLsitener {
    private static String TAG = ActivitySongPlayerLister2.class.getSimpleName();
    /**
     * Preference keys for the three saved settings; they must stay unchanged or saved settings are
     * lost on upgrade.
     */
    private final String KEY_SHUFFLE = "key shuffle";
    private final String KEY_REPEAT = "key repeate";
    /**
     * Local copies of the shuffle and repeat modes; setShuffle and setRepeat keep them equal to
     * the MusicService static fields.
     */
    private boolean shuffle = false;
    private int repeat = MusicService.REPEAT_OFF;
    private final String KEY_SINGLE_SONG_VIEW = "key single song view";
    private SharedPreferences sp;
    /**
     * True while the single-song panel is shown instead of the list; onCreate restores it from
     * KEY_SINGLE_SONG_VIEW.
     */
    private boolean isSingleSong = false;
    /**
     * Rebuilt by each setUpList call, so the receiver and the skip buttons always work on the
     * adapter of the latest list.
     */
    private SongsAdapterNowPlaying adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate sets this screen's layout and toolbar and runs handleNewIntent,
        // before the preferences are read. handleNewIntent does not use sp, but it already starts
        // playback or syncs with the service.
        super.onCreate(savedInstanceState);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The listener's locker flag stops progress broadcasts from moving the thumb while the
        // user drags it.
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);


        // Shuffle and repeat are read here and pushed into MusicService, so the service uses the
        // saved modes even if it was started before this activity.
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        shuffle = sp.getBoolean(KEY_SHUFFLE, false);
        setShuffle(shuffle);
        setShuffleIcon();

        repeat = sp.getInt(KEY_REPEAT, MusicService.REPEAT_OFF);
        setRepeat(repeat);
        setRepeateIcon();

        L.d(TAG, TAG + " activity created");

        isSingleSong = sp.getBoolean(KEY_SINGLE_SONG_VIEW, false);
        // The single-song panel also needs its labels filled at once, because only the list view
        // is filled by setUpList.
        if (isSingleSong) {
            showSingleSongView();
            updateSingleSongView();
        } else {
            showListerSongView();
        }
        ((App) getApplication()).getBus().register(this);
    }

    /**
     * Otto subscriber for SongData posted on the application bus; it only logs, and works only
     * between register in onCreate and unregister in onDestroy.
     */
    @Subscribe
    public void getMessage(SongData data) {
        L.d(TAG, "new message song data ASPL2: " + data.toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_player2;
    }

    /**
     * Reads the list, position and flags from the intent, rebuilds the list, then tries to play.
     * It is used both on create and when a new intent arrives, instead of the parent's.
     */
    @Override
    protected void handleNewIntent(Intent intent) {
        // Missing extras give defaults: position 0, not paused and no forced play; a missing list
        // leaves songList null until setUpList replaces it with an empty list.
        songList = Song.getSongs(intent.getStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST"));
        songPosition = intent.getIntExtra("com.ixdetor.android.SONG_POSITION", 0);
        isPaused = intent.getBooleanExtra("com.ixdetor.android.PAUSED", false);
        forceToPlay = intent.getBooleanExtra("com.ixdetor.android.FORCETOPLAY", false);
        L.d(TAG, "intentFlags: " + intent.getFlags() + " songPosition: " + songPosition + " songs: " + (songList == null ? "songs == null" : songList.size()) + " isPaused: " + isPaused);
        try {
            // A position past the end falls back to the first song, e.g. position 5 with 3 songs
            // becomes 0; a null list throws here and is caught, leaving the position as it was.
            if (songPosition >= songList.size()) {
                songPosition = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setUpList();
        // When the service is paused, the pause button is given the play icon, so one button
        // toggles between the two states.
        if (MusicService.isPaused) {
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_play);
            ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_play);

        } else
            fixPlayPauseButtons();
        tryToPlay();
    }


    /**
     * Builds a flag list parallel to songList with true only at songPosition, e.g. position 1 of
     * three songs gives false, true, false; the adapter uses it to mark the playing row.
     */
    private void setUpList() {
        if (songList == null) {
            songList = new ArrayList<>();
        }
        active = new ArrayList<>();
        for (int i = 0; i < songList.size(); i++) {
            if (i == songPosition)
                active.add(true);
            else
                active.add(false);
        }
        adapter = new SongsAdapterNowPlaying(songList.size(), songList, active, this);
        adapter.setListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The margin decoration is added only on the first build; later rebuilds would otherwise
        // stack one extra margin per call.
        if (recyclerView.getAdapter() == null) recyclerView.addItemDecoration(new MarginDecoration(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    /**
     * Hides the list container and tabs and the floating button, and swaps the toolbar button icon
     * to the list icon so the same button switches back.
     */
    private void showSingleSongView() {
        ImageButton b = (ImageButton) findViewById(R.id.singleSongToolbarButton);

        findViewById(R.id.nowPlayingContainer).setVisibility(View.GONE);
        findViewById(R.id.tabButtons).setVisibility(View.GONE);

        findViewById(R.id.singleSongContainer).setVisibility(View.VISIBLE);

        b.setBackgroundResource(R.drawable.ic_mp3_list_view);
        findViewById(R.id.fab).setVisibility(View.GONE);
    }

    private void showListerSongView() {
        ImageButton b = (ImageButton) findViewById(R.id.singleSongToolbarButton);

        findViewById(R.id.nowPlayingContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.tabButtons).setVisibility(View.VISIBLE);

        findViewById(R.id.singleSongContainer).setVisibility(View.GONE);

        b.setBackgroundResource(R.drawable.ic_single_song_indicator2);
        findViewById(R.id.fab).setVisibility(View.VISIBLE);

    }

    /**
     * Switches the view based on the old flag value, then flips and saves it with apply, so the
     * saved value always names the view now on screen.
     */
    public void singleSong(final View v) {
        L.d(TAG, "singleSong()");


        if (!isSingleSong)
            showSingleSongView();
        else
            showListerSongView();

        updateSingleSongView();


        isSingleSong = !isSingleSong;
        sp.edit().putBoolean(KEY_SINGLE_SONG_VIEW, isSingleSong).apply();
    }


    @Override
    String toString(final ArrayList<Song> songs) {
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
    public void songItemClicked(Song s, final int index) {
        L.d(TAG, "songItemClicked " + s.toString() + " index: " + index);
        this.songPosition = index;
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction("com.ixdetor.android.STOP_AND_PLAY_NEXT");
        serviceIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(songList));
        serviceIntent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
        startService(serviceIntent);

        // The buttons are set to the playing state before the service reports back, and the status
        // shows the loading text until buffering clears it.
        findViewById(R.id.buttonPlay).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_pause);
        ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_pause);

        setStatus(getString(R.string.music_loading_message));
    }

    /**
     * The same message goes to all three status views, one for each place a status is shown in the
     * layout.
     */
    private void setStatus(String message) {
        ((TextView) findViewById(R.id.status)).setText(message);
        ((TextView) findViewById(R.id.statusBottom)).setText(message);
        ((TextView) findViewById(R.id.statusSmall)).setText(message);
    }


    private void tryToPlay() {
        L.d(TAG, "tryToPlay()");
        // Clearing locker resumes progress updates in case a drag ended without
        // onStopTrackingTouch.
        locker = false;
        // A forced play stops any running service first; the service-running check below then
        // decides whether a STARTSERVICE intent with the current list and position is sent.
        if (forceToPlay) {
            forceToPlay = false;
            try {
                Intent serviceIntent = new Intent(this, MusicService.class);
                stopService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The class name string must match MusicService's full name for the running check to work.
        if (!isServiceRunning(this, "com.ixdetor.android.ixdetor.mp3.MusicService")) {
            Intent serviceIntent = new Intent(this, MusicService.class);
            serviceIntent.setAction("com.ixdetor.android.STARTSERVICE");
            serviceIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(songList));
            serviceIntent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
            startService(serviceIntent);
            L.d(TAG, "starting service");
            setStatus(getString(R.string.music_loading_message));
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_pause);
            ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_pause);
        } else {
            L.d(TAG, "service is started");
            fixPlayPauseButtons();
            // forceToResumePlay is set only for the duration of a buttonPlay call, so only a press
            // of Play on a paused, running service sends the pause toggle.
            if (forceToResumePlay)
                pauseMusic();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions fall through to the parent's handler after acting, so its result is what is
        // returned.
        switch (item.getItemId()) {
            case (R.id.action_play):
                tryToPlay();
                break;
            case (R.id.action_end):
                stopMusic();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends STOP together with the list and position, then shows the Play button and hides Pause.
     */
    private void stopMusic() {
        L.d(TAG, "stopMusic()");
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction("com.ixdetor.android.STOP");
        serviceIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(songList));
        serviceIntent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
        startService(serviceIntent);

        findViewById(R.id.buttonPlay).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonPause).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_pause);
        ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_play);
    }

    /**
     * The buttons and status are set to the opposite of the current MusicService.isPaused flag
     * before the PAUSE action is sent, so the same action resumes a paused song and pauses a
     * playing one.
     */
    private void pauseMusic() {
        if (MusicService.isPaused) {

            // The Play button is hidden on resume only when the service is running; otherwise its
            // visibility is left as it was.
            if (isServiceRunning(this, "com.ixdetor.android.ixdetor.mp3.MusicService")) {
                findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            }
            findViewById(R.id.buttonPause).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_pause);
            ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_pause);
            setStatus("Resumed...");
        } else {
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_play);
            ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_play);
            setStatus("Paused...");
        }

        // No list or position is attached; PAUSE acts on whatever the service is already playing.
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction("com.ixdetor.android.PAUSE");
        startService(serviceIntent);

    }

    @Override
    protected void onDestroy() {
        // Unregistering from the bus matches the register call at the end of onCreate, so the bus
        // holds no reference to a destroyed activity.
        super.onDestroy();
        ((App) getApplication()).getBus().unregister(this);
    }

    @Override
    public void buttonPlay(View v) {
        L.d(TAG, "buttonPlay");
        // When paused, the flag makes tryToPlay toggle the running service back to playing; it is
        // reset right after so later tryToPlay calls from the menu do not toggle.
        if (MusicService.isPaused) {
            forceToResumePlay = true;
        }
        tryToPlay();
        forceToResumePlay = false;
    }

    @Override
    public void buttonPause(View v) {
        L.d(TAG, "buttonPause");
        pauseMusic();
    }

    @Override
    public void buttonStop(View v) {
        stopMusic();
    }



    /**
     * Set while the seek bar thumb is held; queued progress updates skip their work while it is
     * true.
     */
    boolean locker = false;
    /**
     * Replaces the parent's receiver, and the parent registers it only between onResume and
     * onPause, so progress and status broadcasts sent while the screen is hidden are dropped.
     */
    {
    // Assigned in an instance initializer so it replaces the parent's receiver before any
    // lifecycle method runs.
    musicMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.ixdetor.mp3.RECEIVE_MUSIC_EVENTS")) {
                final String data = intent.getStringExtra("com.android.ixdetor.mp3.EXTRA_MUSIC_DATA");
                final String message = intent.getStringExtra("com.android.ixdetor.mp3.EXTRA_MUSIC_MESSAGE");
                L.v(TAG, "Got message: " + data + " messagae: " + intent.getStringExtra("com.android.ixdetor.mp3.EXTRA_MUSIC_MESSAGE"));
                // The progress message is two numbers separated by a space, current and total time
                // in milliseconds, e.g. "15000 200000" gives a progress percentage from the
                // utility class for the seek bar.
                if ("onProgress".equals(data)) {

                    Runnable mUpdateTimeTask = new Runnable() {
                        public void run() {
                            if (!locker) {
                                String[] p = message.split(" ");
                                currentDuration = Integer.parseInt(p[0]);
                                totalDuration = Integer.parseInt(p[1]);

                                // Displaying Total Duration time
                                ((TextView) findViewById(R.id.totalTime)).setText("" + utils.milliSecondsToTimer(totalDuration));
                                // Displaying time completed playing
                                ((TextView) findViewById(R.id.currentTime)).setText("" + utils.milliSecondsToTimer(currentDuration));

                                // Updating progress bar
                                int progress = utils.getProgressPercentage(currentDuration, totalDuration);
                                ((SeekBar) findViewById(R.id.seekBar)).setProgress(progress);
                            }
                        }
                    };

                    // The update is posted to the handler's queue with no delay and checks locker
                    // when it runs, not when the broadcast arrives.
                    mHandler.postDelayed(mUpdateTimeTask, 0);
                } else if ("error".equals(data)) {
                    Toast.makeText(ActivitySongPlayerLister2.this, intent.getStringExtra("com.android.ixdetor.mp3.EXTRA_MUSIC_MESSAGE"), Toast.LENGTH_LONG).show();
                    setStatus("error... " + intent.getStringExtra("com.android.ixdetor.mp3.EXTRA_MUSIC_MESSAGE"));
                } else if ("buffering".equals(data)) {
                    // A buffering value of 99 or 100, or the empty message the service sends when
                    // buffering ends, clears the status. Any other value is shown as it arrives,
                    // e.g. "Buffering... 40".
                    if ("99".equals(message) || "100".equals(message) || "".equals(message)) {
                        setStatus("");
                    } else {
                        setStatus("Buffering... " + message);
                        ((TextView) findViewById(R.id.songName)).setText(songList.get(songPosition).getNameClean());
                        ((TextView) findViewById(R.id.artistName)).setText(R.string.lbl_unknown_artist);
                    }
                } else if ("onCompletion".equals(data)) {
                    // Finds the last song whose name equals the finished song's name; e.g. with
                    // songs A, B, C and message B, pos ends at 1, flags for A and B are cleared
                    // and C becomes active.
                    int pos = 0;

                    for (int i = 0; i < songList.size(); i++) {

                        if (songList.get(i).getName().equals(message)) {
                            active.set(pos, false);
                            pos = i;
                        } else
                            active.set(pos, false);
                        songPosition = pos;
                    }
                    // When the finished song is the last one, no row is marked active and
                    // songPosition stays at the matched index.
                    if (pos + 1 < songList.size()) {
                        active.set(pos + 1, true);
                        ((TextView) findViewById(R.id.songName)).setText(songList.get(pos + 1).getName());
                        ((TextView) findViewById(R.id.artistName)).setText(R.string.lbl_unknown_artist);
                        songPosition = pos + 1;
                    }
                    // The adapter shares the active list, so notifying it redraws the marker; the
                    // single-song panel is refreshed too.
                    adapter.notifyDataSetChanged();
                    updateSingleSongView();
                }
            }

        }
    };
    }


    /**
     * Last times from the progress broadcast in milliseconds; the seek listener uses totalDuration
     * to turn a bar position back into a time.
     */
    long currentDuration = 0;
    long totalDuration = 0;


    @Override
    public void curretlyPlayed(View view) {
        ((TextView) findViewById(R.id.nowPlayingButton)).setTextAppearance(getApplicationContext(), R.style.style_mp3_tab_selector_active);
        ((TextView) findViewById(R.id.playlistsButton)).setTextAppearance(getApplicationContext(), R.style.style_mp3_tab_selector_normal);
        // Shows the now-playing tab and hides the playlists container; the active and normal text
        // styles mark which tab is selected.
        findViewById(R.id.nowPlayingContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.nowPlaylistsContainer).setVisibility(View.GONE);
        findViewById(R.id.fab).setVisibility(View.GONE);
    }


    @Override
    public void playlists(View view) {
        // The playlists tab only shows a message; it does not call getPlaylists.
        Snackbar.make(findViewById(R.id.playlistsButton), "Tardis Playlist are coming soon!", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Fetches the user's music playlists on a background thread and fills the playlists list on
     * the main thread; the progress bar is shown for the duration of the call.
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
                String res = null;
                try {
                    // An IOException leaves res null, which onPostExecute reports as a general
                    // problem message.
                    res = new Playlists().getPlaylist(((App) getApplication()).getUserUUID(), "MUSIC", "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                if (res != null) {
                    PlaylistData p = new PlaylistData(res);
                    if (p.isSuccess()) {
                        // An empty playlist result shows a message and leaves any earlier
                        // playlists adapter in place.
                        if (p.getPlaylists().size() == 0) {
                            Toast.makeText(ActivitySongPlayerLister2.this, R.string.lbl_playlists_is_empty, Toast.LENGTH_LONG).show();
                        } else {
                            adapterPlaylists = new PlaylistsAdapter(p.getPlaylists(), ActivitySongPlayerLister2.this);
                            adapterPlaylists.setListener(ActivitySongPlayerLister2.this);
                            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_playlists);
                            if (recyclerView.getAdapter() == null) recyclerView.addItemDecoration(new MarginDecoration(ActivitySongPlayerLister2.this));
                            recyclerView.setHasFixedSize(true);
                            recyclerView.setLayoutManager(new LinearLayoutManager(ActivitySongPlayerLister2.this));
                            recyclerView.setAdapter(adapterPlaylists);

                        }
                    } else {
                        Toast.makeText(ActivitySongPlayerLister2.this, "" + p.getError(), Toast.LENGTH_LONG).show();

                    }

                } else {
                    Toast.makeText(ActivitySongPlayerLister2.this, "Problem in getting playlists", Toast.LENGTH_LONG).show();

                }
            }
        }.execute();
    }

    /**
     * Asks for a name in a dialog and, on Ok, adds a music playlist for the current user in the
     * background, then reloads the playlists on success.
     */
    final void addPlaylist() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Playlist Name");
        alert.setMessage("");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setHint("Enter playlist name");
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is read when Ok is pressed, not when the dialog is built, so it holds
                // what the user typed.
                String name = input.getText().toString();
                new AsyncTask<Void, Void, String>() {


                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    }


                    @Override
                    protected String doInBackground(Void... params) {

                        String res = null;
                        try {
                            res = new Playlists().playlistAdd(((App) getApplication()).getUserUUID(), name, "MUSIC", "");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return res;
                    }

                    @Override
                    protected void onPostExecute(String res) {
                        super.onPostExecute(res);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        if (res != null) {
                            BasicData p = new BasicData(res);
                            if (p.isSuccess()) {
                                getPlaylists();
                            } else {
                                Toast.makeText(ActivitySongPlayerLister2.this, "" + p.getError(), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(ActivitySongPlayerLister2.this, "Problem in getting playlists", Toast.LENGTH_LONG).show();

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
        // The user id is read on the main thread and captured, so both the request and the
        // streaming URLs below use the same value.
        final String userUUID = ((App) getApplication()).getUserUUID();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

            }

            @Override
            protected String doInBackground(Void... params) {
                String res = null;
                try {
                    res = new Playlists().getPlaylistFiles(userUUID, s.getListUUID(), "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                if (res != null) {
                    BasicData p = new BasicData(res);
                    if (p.isSuccess()) {
                        try {
                            // The files are parsed from the raw response data; any parse error is
                            // caught below and shown as a parsing message.
                            UserFiles u = new UserFiles("", new JSONObject(p.getRowData()));
                            ArrayList<Song> songs = new ArrayList<>();
                            for (File f : u.getUserFiles()) {
                                songs.add(new Song(f.getFileName(), f.getMediaSoundMp3StreamingUrl(userUUID)));
                            }

                            // Reopens this activity with the new list and FORCETOPLAY set; no
                            // position extra is sent, so handleNewIntent starts at the first song,
                            // and the forced flag makes tryToPlay stop and restart the service.
                            Intent intent = new Intent(ActivitySongPlayerLister2.this, ActivitySongPlayerLister2.class);
                            intent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(songs));
                            intent.putExtra("com.ixdetor.android.FORCETOPLAY", true);
                            startActivity(intent);
                            // Switches back to the now-playing tab; the view argument is not used
                            // there.
                            curretlyPlayed(null);
                        } catch (Exception e) {
                            Toast.makeText(ActivitySongPlayerLister2.this, "Problem in parsing playlist entries!", Toast.LENGTH_LONG).show();
                        }


                    } else {
                        Toast.makeText(ActivitySongPlayerLister2.this, "" + p.getError(), Toast.LENGTH_LONG).show();

                    }

                } else {
                    Toast.makeText(ActivitySongPlayerLister2.this, "Problem in getting playlists", Toast.LENGTH_LONG).show();

                }
            }
        }.execute();
    }

    @Override
    public void forward(View v) {
        // Skips only while a next song exists; songItemClicked updates songPosition first, so
        // setActive gets the new index.
        if (songPosition + 1 < songList.size()) {
            songItemClicked(songList.get(songPosition + 1), songPosition + 1);
            adapter.setActive(songPosition);
        }
        updateSingleSongView();
    }

    @Override
    public void backward(View v) {

        // Going back stops at the first song; at position 0 only the single-song panel is
        // refreshed.
        if (this.songPosition > 0) {
            songItemClicked(songList.get(this.songPosition - 1), this.songPosition - 1);
            adapter.setActive(this.songPosition);
        }
        updateSingleSongView();
    }

    private void updateSingleSongView() {

        L.i(TAG, "updateSingleSongView() " + this.songPosition);
        // Any failure, such as a position outside the list, is caught, so the panel keeps its old
        // content instead of crashing.
        try {

            Song s = songList.get(this.songPosition);
            L.i(TAG, "updateSingleSongView() artist: " + s.toString());
            ((TextView) findViewById(R.id.singleArtist)).setText(s.getArtistName());
            ((TextView) findViewById(R.id.singleSong)).setText(s.getTitle());


            try {
                // Album covers are loaded only for songs of types other than these two; for those,
                // the icon is left unchanged.
                if (!"type google drive".equals(s.getType()) && !"type tardis box".equals(s.getType())) {
                    s.getAlbumCover(this, (ImageView) findViewById(R.id.albumIcon));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The favourite icon reflects whether the song's full path is a key in the app model's
            // favourites map.
            if (((App) getApplication()).getModel().getFavouriteSongs().containsKey(s.getFullPath())) {
                ((ImageView) (findViewById(R.id.iconFavorite))).setImageResource(R.drawable.ic_favorites_active_92);
            } else {
                ((ImageView) (findViewById(R.id.iconFavorite))).setImageResource(R.drawable.ic_favorites_92);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void showLister(View view) {
        singleSong(view);
    }

    public void shuffle(View v) {
        // The new mode goes to MusicService through setShuffle before the icon and the saved value
        // are updated.
        setShuffle(!shuffle);
        setShuffleIcon();
        sp.edit().putBoolean(KEY_SHUFFLE, shuffle).apply();
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        MusicService.shuffleOn = shuffle;
    }

    private void setShuffleIcon() {
        if (shuffle)
            ((ImageView) findViewById(R.id.buttonShuffle)).setImageResource(R.drawable.ic_mp3_shuffle_off);
        else
            ((ImageView) findViewById(R.id.buttonShuffle)).setImageResource(R.drawable.ic_mp3_shuffle_on);

    }

    public void repeat(View v) {
        // Cycles through three repeat values, e.g. 0 goes to 1, 1 to 2 and 2 back to 0; the value
        // is saved with commit, which writes synchronously.
        setRepeat((repeat + 1) % 3);
        setRepeateIcon();
        sp.edit().putInt(KEY_REPEAT, repeat).commit();
    }

    public void setRepeat(final int repeat) {
        this.repeat = repeat;
        MusicService.repeate = repeat;
    }

    private void setRepeateIcon() {
        // REPEAT_OFF and REPEAT_ON_ALL get their own icons; any other value shows the single-song
        // repeat icon.
        if (repeat == MusicService.REPEAT_OFF)
            ((ImageView) findViewById(R.id.buttonRepeat)).setImageResource(R.drawable.ic_mp3_repeate_off);
        else if (repeat == MusicService.REPEAT_ON_ALL)
            ((ImageView) findViewById(R.id.buttonRepeat)).setImageResource(R.drawable.ic_mp3_repeat_a);
        else
            ((ImageView) findViewById(R.id.buttonRepeat)).setImageResource(R.drawable.ic_mp3_repeat_1);
    }

    public void favorite(View v) {
        L.d(TAG, "favorite");
        // The song at songPosition is toggled in the favourites map by full path; an index outside
        // the list throws here, since only a null song is checked.
        Song s = songList.get(this.songPosition);
        boolean isFavorite = false;
        if (s != null) {
            if (((App) getApplication()).getModel().getFavouriteSongs().containsKey(s.getFullPath())) {
                isFavorite = true;
            }
            if (isFavorite) {
                ((App) getApplication()).getModel().getFavouriteSongs().remove(s.getFullPath());
            } else
                try {
                    ((App) getApplication()).getModel().getFavouriteSongs().put(s.getFullPath(), s.toJSONObject().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            ((ImageView) (findViewById(R.id.iconFavorite))).setImageResource(!isFavorite ? R.drawable.ic_favorites_active_92 : R.drawable.ic_favorites_92);
            ((App) getApplication()).getBus().post(s.getFullPath());
        } else {
            L.d(TAG, "song is null!");
        }
    }

    public void fabClicked(View view) {
        // The floating button plays when the service is paused and pauses otherwise, following the
        // same rule as the Play and Pause buttons.
        if (MusicService.isPaused) {
            buttonPlay(view);
        } else {
            buttonPause(view);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void fixPlayPauseButtons() {
        // Shows Pause when the service reports music playing and Play otherwise; the pause icon is
        // reset in both cases, undoing the play icon set by the paused branch of handleNewIntent.
        if (MusicService.isMusicPlaying()) {
            findViewById(R.id.buttonPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonPause).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_pause);
            ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_pause);
        } else {
            findViewById(R.id.buttonPlay).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonPause).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.buttonPause)).setImageResource(R.drawable.ic_mp3_pause);
            ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(R.drawable.ic_media_play);

        }
    }

    Utilities utils = new Utilities();
    Handler mHandler = new Handler();


    /**
     * Only the end of a drag sends a seek; dragging moves the thumb freely while locker holds off
     * progress updates.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            locker = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            locker = false;
            // Converts the bar position back to milliseconds using the last total time, e.g. 50
            // with a total of 200000 ms gives about 100000 ms if the bar runs to 100.
            int currentPosition = utils.progressToTimer(seekBar.getProgress(), (int) totalDuration);
            Intent serviceIntent = new Intent(ActivitySongPlayerLister2.this, MusicService.class);
            serviceIntent.setAction("com.ixdetor.android.SEEK");
            serviceIntent.putExtra("com.ixdetor.android.SEEK", currentPosition);
            startService(serviceIntent);
        }
    };

}
