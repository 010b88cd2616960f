/*
 * Plays a list of songs, local paths or Google Drive or Dropbox files streamed over HTTP, in a
 * started foreground service. Intents reach onStartCommand and are routed by action in
 * handleCommand, which loads the list and position, rebuilds the shuffle permutation and calls
 * playSong. playSong builds a MediaPlayer and prepares it asynchronously, and onPrepared starts
 * playback and a thread that polls progress. Playback state lives in public static fields shared
 * with the player, the poller and the listeners. Completion, errors, audio focus and call state
 * drive pause, resume and advance, reported as local broadcasts and as SongData posts on the
 * application bus.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.api.services.drive.Drive;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.dropbox.FilesActivity;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import us.zaped.android.util.log.L;

/**
 * The service registers itself as every MediaPlayer listener and as the audio focus listener, so
 * all playback callbacks land in the methods below.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Polls the shared player every 500 ms until stopped and broadcasts "onProgress" with
     * "position duration" in milliseconds, for example "12500 180000". A stopped observer cannot
     * run again, so each start or resume creates a new one.
     */
    private class MediaObserver implements Runnable {

        /**
         * Atomic because stop() is called from the service thread while run() loops on its own
         * thread.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                // The static player is read on each pass: once stopPlayer nulls it, the loop just
                // sleeps until stop() is called.
                if (mMediaPlayer != null) {
                    // Stays -1 if getCurrentPosition throws, so the broadcast still goes out with
                    // the duration.
                    int currentPosition = -1;
                    try {
                        currentPosition = mMediaPlayer.getCurrentPosition();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        int length = mMediaPlayer.getDuration();
                        sendBroadcastToActivity("onProgress", "" + currentPosition + " " + length);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Interruption is ignored, so only stop() ends the loop.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
            }
        }

    }

    /**
     * Actions handled by handleCommand; the notification's buttons send ACTION_PAUSE and
     * ACTION_STOP_AND_PLAY_NEXT back to this service.
     */
    public final static String ACTION_STARTSERVICE = "com.ixdetor.android.STARTSERVICE";
    public final static String ACTION_PLAY = "com.ixdetor.android.PLAY";
    public final static String ACTION_PAUSE = "com.ixdetor.android.PAUSE";
    public final static String ACTION_STOP = "com.ixdetor.android.STOP";
    public final static String ACTION_STOP_AND_PLAY_NEXT = "com.ixdetor.android.STOP_AND_PLAY_NEXT";
    public final static String ACTION_PAUSE_AUDIO_BECOMING_NOISY = "com.ixdetor.android.PAUSE_AUDIO_BECOMING_NOISY";
    public final static String ACTION_SEEK = "com.ixdetor.android.SEEK";
    public final static String EXTRA_SONGS_ARRAY_LIST = "com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST";
    public final static String EXTRA_SONG_POSITION = "com.ixdetor.android.SONG_POSITION";
    public final static String EXTRA_PAUSED = "com.ixdetor.android.PAUSED";
    public final static String EXTRA_FORCE_TO_PLAY = "com.ixdetor.android.FORCETOPLAY";
    public final static String EXTRA_SEEK = "com.ixdetor.android.SEEK";
    /**
     * Replaced from the intent extras by start, play and next commands; playSong returns at once
     * when it is empty.
     */
    public static ArrayList<Song> songs;
    /**
     * Advanced by moveToNextSong and used by prepareNotification to derive the previous and next
     * positions.
     */
    public static int songPosition = 0;
    /**
     * The user's pause state: flipped by pause(false), cleared by playSong and by call-idle
     * resume, left alone by forced pauses.
     */
    public static boolean isPaused = false;
    /**
     * True only after a pause caused by a call or a transient focus loss; call-idle and focus gain
     * resume playback only when it is set.
     */
    public static boolean pauseForced = false;
    public static boolean shuffleOn = false;
    public static final int REPEAT_OFF = 0;
    public static final int REPEAT_ON_ALL = 1;
    public static final int REPEAT_ON_SINGLE_SONG = 2;
    /**
     * moveToNextSong reads this to repeat, wrap or stop, and playSong applies shuffle only while
     * it is REPEAT_OFF.
     */
    public static int repeate = REPEAT_OFF;
    /**
     * prepareNotification passes the same id to startForeground each time, so every call replaces
     * the one notification.
     */
    public final int NOTIFICATION_ID = 34097;
    public static String TAG = "MusicService";

    /**
     * The single player; null means none exists. playSong builds a new one only when null, so
     * callers run stopPlayer first to switch songs.
     */
    private static MediaPlayer mMediaPlayer = null;

    public static Drive mService = null;

    /**
     * Permutation of song indexes used by playSong when shuffle applies.
     */
    private ArrayList<Integer> shuffledIndexes = new ArrayList<Integer>();
    /**
     * The index in songs of the song playSong() started: songPosition resolved through
     * shuffledIndexes when shuffle applies. Every report and the notification name this song.
     */
    private int songIndex = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // After a kill the system may restart a sticky service with a null intent, which
        // handleCommand ignores.
        return START_STICKY;
    }

    /**
     * Overwrites the static list, so the shuffle permutation must be rebuilt afterwards.
     */
    private void getSongs(Intent intent) {
        ArrayList<String> rawSongs = intent.getStringArrayListExtra(EXTRA_SONGS_ARRAY_LIST);
        songs = Song.getSongs(rawSongs);
    }

    /**
     * Must run after getSongs() and after songPosition is set, so the permutation size matches the
     * current list. For 3 songs it holds 0, 1 and 2 in random order, with the song at songPosition
     * left in its place, so the song the user picked is the one that plays.
     */
    private void fillInShuffleIndexes() {
        shuffledIndexes = new ArrayList<Integer>();
        int i = 0;
        for (Song s : songs) {
            shuffledIndexes.add(i++);
        }
        Collections.shuffle(shuffledIndexes);
        // Worked example: 4 songs, songPosition 2, shuffle gives [3,2,0,1]; value 2 sits at index
        // 1, swapping indexes 2 and 1 gives [3,0,2,1]. An empty list skips the swap because
        // indexOf would return -1.
        if (!songs.isEmpty()) Collections.swap(shuffledIndexes, songPosition, shuffledIndexes.indexOf(songPosition));
    }

    /**
     * An intent carries one action, so at most one branch acts. The noisy check, the pause and
     * seek chain and the play, stop and next chain are separate tests.
     */
    private void handleCommand(Intent intent) {
        if (intent != null && ACTION_STARTSERVICE.equals(intent.getAction())) {
            L.d(TAG, "ACTION_STARTSERVICE");
            getSongs(intent);
            // Indexes shuffledIndexes when shuffle is on and repeat is off. Otherwise it indexes
            // songs directly.
            songPosition = intent.getIntExtra(EXTRA_SONG_POSITION, 0);
            fillInShuffleIndexes();
            L.d(TAG, "ACTION_STARTSERVICE " + (songs == null ? "songs are null" : songs.size()));
            // Focus and call-state listening are set up only on ACTION_STARTSERVICE; onDestroy
            // abandons focus and unregisters the listener.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            initMediaPlayer();
            playSong();
        }

        if (intent != null && ACTION_PAUSE_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            L.d(this.toString(), "ACTION_PAUSE_AUDIO_BECOMING_NOISY");
            // Forced, so a user pause stays as it was and the music can resume later.
            pause(true);
        }
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            L.d(this.toString(), "ACTION_PAUSE");
            // Toggles: pauses if playing, otherwise resumes.
            pause(false);
        } else if (intent != null && ACTION_SEEK.equals(intent.getAction())) {
            L.d(this.toString(), "ACTION_SEEK");
            // The extra is a position in milliseconds, defaulting to 0.
            seek(intent.getIntExtra(EXTRA_SEEK, 0));
        }
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            L.d(this.toString(), "ACTION_PLAY");
            // Same setup as ACTION_STARTSERVICE, but audio focus and the call listener are not
            // requested again.
            getSongs(intent);
            songPosition = intent.getIntExtra(EXTRA_SONG_POSITION, 0);
            fillInShuffleIndexes();
            L.d(this.toString(), "ACTION_STARTSERVICE " + (songs == null ? "songs are null" : songs.size()));
            initMediaPlayer();
            // The playing song's player is released, so playSong() builds one for the new song.
            stopPlayer();
            playSong();
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Records the position from the intent, then stops playback and the service.
            songPosition = intent.getIntExtra(EXTRA_SONG_POSITION, 0);
            stop();
        } else if (intent != null && ACTION_STOP_AND_PLAY_NEXT.equals(intent.getAction())) {
            // Sent by the notification's Previous and Next buttons with the list and target
            // position; the old player is released before the new list is loaded so playSong
            // builds a fresh one.
            songPosition = intent.getIntExtra(EXTRA_SONG_POSITION, 0);
            stopPlayer();
            getSongs(intent);
            fillInShuffleIndexes();
            playSong();
        }
    }

    private void initMediaPlayer() {
    }

    /**
     * With no player it resolves songIndex, sets the data source by song type, posts "play",
     * attaches listeners and calls prepareAsync; onPrepared starts sound. With a player already
     * present it only refreshes wake mode, the Wi-Fi lock and the notification.
     */
    public void playSong() {
        L.d(this.toString(), "playSong()");
        if (songs.isEmpty()) return;

        // A new song clears any pending forced pause, so a later call-idle event will not resume
        // it.
        pauseForced = false;
        String path = "";
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                // Example: shuffle on, repeat off, songPosition 1, shuffledIndexes [3,0,2,1] gives
                // songIndex 0. With repeat on, songPosition indexes songs directly.
                songIndex = shuffleOn && repeate == REPEAT_OFF ? shuffledIndexes.get(songPosition) : songPosition;
                Song song = songs.get(songIndex);

                // Drive content is streamed from the files endpoint with alt=media and a Bearer
                // token in the Authorization header.
                if ("type google drive".equals(song.getType())) {
                    String fileId = song.getAttachment();
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(MusicService.this).getString("gd.token.accountName", "");
                    Map<String, String> headers = new HashMap<String, String>();
                    FilesActivity.getAccessToken(this);
                    headers.put("Authorization", "Bearer " + accessToken);
                    L.d(TAG, headers.keySet().toString());
                    String url = String.format(com.ixdetor.android.tardisboxnet.TardisNetworkClient.host("https://www.googleapis.com/drive/v3/files/%s?alt=media"), fileId);
                    L.d(TAG, "Url: " + url);
                    mMediaPlayer.setDataSource(this, Uri.parse(url), headers);
                } else if ("type dropbox".equals(song.getType())) {
                    Map<String, String> headers = new HashMap<String, String>();
                    String accessToken = FilesActivity.getAccessToken(this);
                    headers.put("Authorization", "Bearer " + accessToken);
                    // JSONObject.quote escapes the path into a JSON string, so a path like
                    // /a"b.mp3 becomes "/a\"b.mp3" and the header stays valid JSON.
                    headers.put("Dropbox-API-Arg", "{\"path\": " + JSONObject.quote(song.getFullPath()) + "}");
                    L.d(TAG, headers.keySet().toString());
                    mMediaPlayer.setDataSource(this, Uri.parse(com.ixdetor.android.tardisboxnet.TardisNetworkClient.host("https://content.dropboxapi.com/2/files/download")), headers);
                } else {
                    // Any other type is played from its stored path string.
                    path = song.getPath();
                    mMediaPlayer.setDataSource(path);
                }
                L.d(this.toString(), "playSong() path: " + path);
                ((App) getApplication()).getBus().register(this);
                // Posts title, artist, position and "play" as SongData on the application bus.
                SongData sd = new SongData(songs.get(songIndex).getTitle(), songs.get(songIndex).getArtistName(), songPosition, "play");
                ((App) getApplication()).getBus().post(sd);
                ((App) getApplication()).getBus().unregister(this);

            } catch (IOException e) {
                // A source that cannot be set is reported and skipped; returning stops
                // prepareAsync on a player with no source, and moveToNextSong releases it.
                e.printStackTrace();
                sendBroadcastToActivity("error", "Cannot play " + songs.get(songIndex).getName());
                moveToNextSong();
                return;
            }

            // Listeners are attached before prepareAsync so the prepared callback cannot fire
            // unhandled.
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            try {
                // Returns at once; playback starts in onPrepared. A failure here is reported and
                // skipped only while songPosition is inside the list.
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                if (songs != null && songs.size() > songPosition) {
                    sendBroadcastToActivity("error", "Cannot play " + songs.get(songIndex).getName());
                    moveToNextSong();
                    return;
                }
            }
        }

        // A partial wake lock keeps the CPU running during playback; the Wi-Fi lock keeps
        // streaming alive, and its failures are ignored.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            getWifiLock().acquire();
        } catch (Exception e) {
        }
        // Mode 1 shows the Pause button.
        prepareNotification(songs.get(songIndex).getName(), 1);
        isPaused = false;
    }

    /**
     * Mode 0 shows Play, any other value Pause; both buttons send ACTION_PAUSE, which toggles.
     * Previous and Next wrap on songPosition: with 5 songs, position 4 gives next 0, and position
     * 0 gives previous 0.
     */
    private void prepareNotification(String songName, int mode) {
        Intent activityIntent = new Intent(getApplicationContext(), ActivitySongPlayerLister2.class);
        activityIntent.putStringArrayListExtra(EXTRA_SONGS_ARRAY_LIST, Song.toStringArrayList(songs));
        // The activity receives songIndex, the index into songs, not songPosition.
        activityIntent.putExtra(EXTRA_SONG_POSITION, songIndex);
        activityIntent.putExtra(EXTRA_PAUSED, isPaused);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent so the activity
        // gets the current list and index.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseIntent = new Intent(this, MusicService.class);
        pauseIntent.setAction(MusicService.ACTION_PAUSE);
        PendingIntent piPause = PendingIntent.getService(this, 0, pauseIntent, 0);

        new Intent(this, MusicService.class).setAction(MusicService.ACTION_PAUSE);
        PendingIntent.getService(this, 0, pauseIntent, 0);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(MusicService.ACTION_STOP_AND_PLAY_NEXT);
        nextIntent.putStringArrayListExtra(EXTRA_SONGS_ARRAY_LIST, Song.toStringArrayList(songs));
        nextIntent.putExtra(EXTRA_SONG_POSITION, songPosition + 1 < songs.size() ? songPosition + 1 : 0);
        // Next and Previous share action and component and differ only in extras, which do not
        // count when matching PendingIntents, so request codes 1 and 2 keep them apart.
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 1, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent prevIntent = new Intent(this, MusicService.class);
        prevIntent.setAction(MusicService.ACTION_STOP_AND_PLAY_NEXT);
        prevIntent.putStringArrayListExtra(EXTRA_SONGS_ARRAY_LIST, Song.toStringArrayList(songs));
        prevIntent.putExtra(EXTRA_SONG_POSITION, songPosition > 0 ? songPosition - 1 : 0);
        PendingIntent prevPendingIntent = PendingIntent.getService(this, 2, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.title_activity_activity_music_player))
                .setContentText("Playing " + songName)
                .setSmallIcon(R.drawable.ic_launcher_ixdetor2)
                .setContentIntent(pi)
                .addAction(R.drawable.ic_mp3_notification_backward, "Previous", prevPendingIntent)
                .addAction(mode == 0 ? R.drawable.ic_mp3_notification_play : R.drawable.ic_mp3_notification_pause,
                        mode == 0 ? "Play" : "Pause", piPause)
                .addAction(R.drawable.ic_mp3_notification_forward, "Next", nextPendingIntent).build();
        startForeground(NOTIFICATION_ID, notification);
    }

    // keeps Wi-Fi awake while streaming
    private WifiManager.WifiLock wifiLock;

    /**
     * Created once and cached; pause, stop and focus loss release the same instance that playSong
     * and tryToResume acquire.
     */
    private WifiManager.WifiLock getWifiLock() {
        if (this.wifiLock != null) {
            return this.wifiLock;
        }
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Not counted: each song acquires it, and one release lets it go.
        this.wifiLock.setReferenceCounted(false);
        return this.wifiLock;
    }

    /**
     * With forced true (noisy audio, transient focus loss) it only pauses and sets pauseForced,
     * and leaves isPaused unchanged. With false it toggles between pause and resume and clears
     * pauseForced.
     */
    public void pause(boolean forced) {
        if (forced) {
            try {
                // Acts only when not already paused by the user and actually playing; otherwise
                // pauseForced stays false, so call end or focus gain will not start music.
                if (!isPaused && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();

                    ((App) getApplication()).getBus().register(this);
                    SongData sd = new SongData(songs.get(songIndex).getTitle(), songs.get(songIndex).getArtistName(), songPosition, "pause");
                    ((App) getApplication()).getBus().post(sd);
                    ((App) getApplication()).getBus().unregister(this);

                    try {
                        prepareNotification(songs.get(songIndex).getName(), 0);
                    } catch (Exception e) {
                    }
                    try {
                        // The Wi-Fi lock and the poller are dropped while paused; tryToResume
                        // takes the lock again and starts a new poller.
                        wifiLock.release();
                        if (observer != null) {
                            observer.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pauseForced = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pauseForced = false;
            try {
                // If playing it pauses; in any other state it resumes, and isPaused flips after
                // either branch.
                if (!isPaused && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    ((App) getApplication()).getBus().register(this);
                    SongData sd = new SongData(songs.get(songIndex).getTitle(), songs.get(songIndex).getArtistName(), songPosition, "pause");
                    ((App) getApplication()).getBus().post(sd);
                    ((App) getApplication()).getBus().unregister(this);

                    try {
                        prepareNotification(songs.get(songIndex).getName(), 0);
                    } catch (Exception e) {
                    }
                    try {
                        wifiLock.release();
                        if (observer != null) {
                            observer.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    tryToResume();
                }
                isPaused = !isPaused;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the player and a new observer thread, and takes the Wi-Fi lock again. isPaused is
     * left for the caller to update.
     */
    public void tryToResume() {
        pauseForced = false;
        L.d(TAG, "tryToResume()");
        try {
            // A fresh observer, since the one stopped by pause cannot restart.
            observer = new MediaObserver();
            // Throws when no player exists; the exception is swallowed and the notification is
            // still refreshed below.
            mMediaPlayer.start();

            ((App) getApplication()).getBus().register(this);
            SongData sd = new SongData(songs.get(songIndex).getTitle(), songs.get(songIndex).getArtistName(), songPosition, "play");
            ((App) getApplication()).getBus().post(sd);
            ((App) getApplication()).getBus().unregister(this);

            new Thread(observer).start();
            // The pause released the Wi-Fi lock.
            getWifiLock().acquire();
        } catch (Exception e) {

        }
        try {
            prepareNotification(songs.get(songIndex).getName(), 1);
        } catch (Exception e) {
        }
    }

    /**
     * Position in milliseconds; a null player or a wrong state throws and is only printed.
     */
    public void seek(int newPosition) {
        try {
            mMediaPlayer.seekTo(newPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops but does not release the player; stopSelf leads to onDestroy, which releases it and
     * nulls the static field.
     */
    public void stop() {
        try {
            wifiLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mMediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (observer != null)
                observer.stop();
        } catch (Exception e) {
        }

        // Removes the notification along with foreground state.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (observer != null) {
            observer.stop();
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        // Nulled so isMusicPlaying and a later playSong see no player.
        mMediaPlayer = null;
        try {
            wifiLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, so callers need no service instance; false once the player is released.
     */
    public static final boolean isMusicPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * The current progress poller, replaced on each prepare or resume.
     */
    private MediaObserver observer = null;

    @Override
    public void onPrepared(MediaPlayer player) {
        L.d(TAG, "onPrepared: player prepared");
        // Stops any poller left from an earlier song so only one thread broadcasts progress for
        // this player.
        if (observer != null) {
            observer.stop();
        }
        observer = new MediaObserver();
        player.start();
        new Thread(observer).start();
    }
   
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: what MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO gives "Media error occurred.
        // IO Error."; an unrecognised what keeps the numeric text.
        String error = "An error occurred(" + what + ", " + extra + ")";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                error = "Server died. ";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                error = "Media error occurred. ";
                break;
            default:
                break;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                error = error + "IO Error.";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                error = error + "Malformed Error.";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                error = error + "Unsupported Error.";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                error = error + "Timed Error.";
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                error = error + "System Error.";
                break;
            default:
                break;
        }
        L.d(TAG, "error: " + error);
        sendBroadcastToActivity("error", error);
        // Returning false makes MediaPlayer call onCompletion next, so an error moves on to the
        // next song.
        return false;
    }

    /**
     * Sends a broadcast inside this app only; data names the event ("onProgress", "error",
     * "onCompletion", "buffering") and mes carries its text.
     */
    private void sendBroadcastToActivity(String data, String mes) {
        Intent intent = new Intent("com.android.ixdetor.mp3.RECEIVE_MUSIC_EVENTS");
        intent.putExtra("com.android.ixdetor.mp3.EXTRA_MUSIC_DATA", data);
        intent.putExtra("com.android.ixdetor.mp3.EXTRA_MUSIC_MESSAGE", mes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        L.d(TAG, "onAudioFocusChange() " + focusState);
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                L.d(TAG, "AudioManager.AUDIOFOCUS_GAIN");
                try {
                    if (mMediaPlayer == null) {
                        L.d(TAG, "AudioManager.AUDIOFOCUS_GAIN mMediaPlayer == null");
                        initMediaPlayer();
                    } else if (!mMediaPlayer.isPlaying() && pauseForced) {
                        L.d(TAG, "AudioManager.AUDIOFOCUS_GAIN mMediaPlayer != null");
                        tryToResume();
                    } else {
                        L.d(TAG, "AudioManager.AUDIOFOCUS_GAIN isPaused " + isPaused);
                    }
                    if (mMediaPlayer != null) {
                        L.d(TAG, "AudioManager.AUDIOFOCUS_GAIN mMediaPlayer.setVolume(..)");
                        // Restores full volume after a duck.
                        mMediaPlayer.setVolume(1.0f, 1.0f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                L.d(TAG, "AudioManager.AUDIOFOCUS_LOSS");
                // Releases the player, so mMediaPlayer becomes null, and with it the poller and
                // the Wi-Fi lock.
                stopPlayer();
                if (observer != null) {
                    observer.stop();
                }
                try {
                    wifiLock.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                L.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                pause(true);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                L.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                try {
                    // Lowers to 10% volume; the next focus gain sets it back to full.
                    if (mMediaPlayer.isPlaying()) mMediaPlayer.setVolume(0.1f, 0.1f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Stops, releases and nulls the player so the next playSong builds a new one.
     */
    private void stopPlayer() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        L.d(TAG, "onCompletion: " + songPosition);
        // Broadcasts the finished song's name, stops its poller and advances while songPosition is
        // inside the list.
        if (songs != null && songs.size() > songPosition) {
            sendBroadcastToActivity("onCompletion", songs.get(songIndex).getName());
            if (observer != null) {
                observer.stop();
            }
            moveToNextSong();
        } else {
            L.d(this.toString(), "onCompletion() songs are null or songs.size() <= songPostition");
        }
    }

    /**
     * Example with 3 songs at position 2: repeat off makes it 3 and stops the service; repeat all
     * wraps to 0; single song stays at 2 and replays it. stopPlayer runs first because playSong
     * reuses an existing player.
     */
    private void moveToNextSong() {
        songPosition++;
        if (repeate == REPEAT_ON_SINGLE_SONG) {
            songPosition--;
        } else if (repeate == REPEAT_ON_ALL && songPosition >= songs.size()) {
            songPosition = 0;
        }
        if (songPosition >= songs.size()) {
            stop();
        } else {
            stopPlayer();
            playSong();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is how much of the stream has been buffered, sent as text.
        sendBroadcastToActivity("buffering", percent + "");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // Buffering start and end are broadcast so the UI can show progress; an empty message
            // marks the end.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                sendBroadcastToActivity("buffering", "buffering started");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                L.d(this.toString(), "buffering ended");
                sendBroadcastToActivity("buffering", "");
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Ringing and off-hook go through the forced pause(true), which leaves a user's pause alone.
     * Idle resumes only a forced pause.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                L.d(TAG, "PhoneStateListener CALL_STATE_RINGING");
                pause(true);
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                L.d(TAG, "PhoneStateListener CALL_STATE_IDLE");
                //Not in call, play music
                try {
                    if (pauseForced) {
                        tryToResume();
                        // tryToResume leaves isPaused to its caller, so it is cleared here.
                        isPaused = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                L.d(TAG, "PhoneStateListener CALL_STATE_OFFHOOK");
                //A call is dialing, active or on hold
                pause(true);
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

}
