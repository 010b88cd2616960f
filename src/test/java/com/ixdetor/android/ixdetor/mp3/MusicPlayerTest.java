/*
 * Exercises the player activities and MusicService together. Each test opens a player with a queue
 * of three songs and hands the start intent to the service. It then works buttons, queue rows,
 * notification actions, song completion, audio focus, headphone unplugging and call states, and
 * checks which file the service's static player holds and whether it plays. After the first
 * delivery, open() lists the service as running in the ActivityManager shadow; from then on, each
 * action that sends the service an intent is followed by a deliver. The fixture's tearDown resets
 * the static shuffle, repeat and pause flags.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.ixdetor.android.ixdetor.mp3.MusicFixture.idle;
import static com.ixdetor.android.ixdetor.mp3.MusicFixture.player;
import static com.ixdetor.android.ixdetor.mp3.MusicFixture.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private final MusicFixture f = new MusicFixture();
    private String alpha, beta, gamma;
    private ArrayList<String> songs;
    private ActivityController<ActivitySongPlayerLister2> screen;

    @Before
    public void setUp() throws Exception {
        alpha = f.file("Rock/01 Alpha.mp3");
        beta = f.file("Rock/02 Beta.mp3");
        gamma = f.file("Jazz/Gamma.mp3");
        // The queue holds Alpha, Beta and Gamma with ids 1 to 3, so queue positions 0, 1 and 2
        // stand for alpha, beta and gamma.
        songs = MusicFixture.list(MusicFixture.song(1, alpha, "Ann", "Alpha"), MusicFixture.song(2, beta, "Ann", "Beta"),
                MusicFixture.song(3, gamma, "Bob", "Gamma"));
    }

    @After
    public void tearDown() {
        f.tearDown();
    }

    /** Opens the player as the library does and hands the service what the player sent it. */
    private ActivitySongPlayerLister2 open(ArrayList<String> queue, int position) {
        Intent i = new Intent(f.app, ActivitySongPlayerLister2.class)
                .putStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST, queue)
                .putExtra(MusicService.EXTRA_SONG_POSITION, position)
                .putExtra(MusicService.EXTRA_FORCE_TO_PLAY, true);
        screen = Robolectric.buildActivity(ActivitySongPlayerLister2.class, i).setup();
        idle();
        f.deliver();
        // A second start intent would be left waiting here, and the service would never receive
        // it.
        assertNull("one start only", shadowOf(f.app).getNextStartedService());
        // from now on the app finds the service running, as on a phone
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(f.app, MusicService.class);
        // Once MusicService appears among the running services, code that asks ActivityManager
        // about it sees the same answer it would get on a phone after the first start.
        shadowOf((ActivityManager) f.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return screen.get();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        // Each click is followed by a delivery of the next started-service intent, so this helper
        // is for views that send the service one intent.
        f.deliver();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private Notification.Action[] actions() {
        // The notification test shows the order: 0 is Previous, 1 toggles Play or Pause, 2 is
        // Next.
        return shadowOf(f.service.get()).getLastForegroundNotification().actions;
    }

    private void fire(int action) throws Exception {
        // The action's PendingIntent keeps the intent it wraps. Start id 2 makes it a later
        // command than the first start.
        f.service.withIntent(shadowOf(actions()[action].actionIntent).getSavedIntent()).startCommand(0, 2);
        idle();
    }

    private String now() {
        // Returns null when the service holds no player or the player's source is none of the
        // three files.
        return playing(alpha, beta, gamma);
    }

    /** Taps a row of the player's queue. */
    private void tap(int row) {
        MusicFixture.rows(screen.get().findViewById(R.id.recycler_view)).get(row).findViewById(R.id.song).performClick();
        f.deliver();
    }

    private WifiManager.WifiLock wifiLock() {
        return ReflectionHelpers.getField(f.service.get(), "wifiLock");
    }

    private void finishSong() {
        // The shadow calls the completion listener as if the song had ended, and the idle runs
        // whatever the service posts in reply.
        shadowOf(player()).invokeCompletionListener();
        idle();
    }

    @Test
    public void playPauseStopNextPreviousRowAndSeek() throws Exception {
        ActivitySongPlayerLister2 a = open(songs, 0);
        assertEquals(alpha, now());
        assertTrue(player().isPlaying());
        assertEquals("Playing 01 Alpha.mp3", f.notified());

        click(R.id.buttonPause);
        assertFalse(player().isPlaying());
        assertEquals("Paused...", text(R.id.status));
        click(R.id.buttonPlay);
        assertTrue(player().isPlaying());

        click(R.id.forward);
        assertEquals(beta, now());
        click(R.id.backward);
        assertEquals(alpha, now());
        // Row 2 of the queue is Gamma.
        tap(2);
        assertEquals(gamma, now());

        // buffering ends with an empty message, which clears the status
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        idle();
        // The status shows "Buffering... " followed by the message.
        assertEquals("Buffering... buffering started", text(R.id.status));
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        idle();
        assertEquals("", text(R.id.status));

        // the seek bar works from the service's progress reports
        long end = System.currentTimeMillis() + 5000;
        // Waits in real time, up to five seconds, draining the main looper each pass, until the
        // total time leaves 0:00. 180000 ms shows as 3:00.
        while (text(R.id.totalTime).equals("0:00") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("3:00", text(R.id.totalTime));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seekBar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        l.onStopTrackingTouch(seekBar);
        f.deliver();
        // Seeking to progress 50 is expected to land halfway through the 180000 ms song, at 90000
        // ms, within one second.
        assertEquals(MusicFixture.DURATION / 2, player().getCurrentPosition(), 1000);

        click(R.id.buttonStop);
        assertFalse(player().isPlaying());
        // The stop makes the service stop itself as well as halting the player.
        assertTrue(shadowOf(f.service.get()).isStoppedBySelf());
        // four songs took the Wi-Fi lock, the stop lets it go
        assertFalse(wifiLock().isHeld());
    }

    @Test
    public void singleSongViewFollowsTheQueue() {
        ActivitySongPlayerLister2 a = open(songs, 0);
        // The single-song view follows the queue: after the song finishes, the title moves to Beta
        // and the heart turns back to the inactive drawable, since Beta is not a favourite.
        click(R.id.singleSongToolbarButton);
        assertEquals("Alpha", text(R.id.singleSong));
        ImageView heart = (ImageView) a.findViewById(R.id.iconFavorite);
        heart.performClick();
        assertEquals(R.drawable.ic_favorites_active_92, shadowOf(heart.getDrawable()).getCreatedFromResId());
        finishSong();
        assertEquals(beta, now());
        assertEquals("Beta", text(R.id.singleSong));
        assertEquals(R.drawable.ic_favorites_92, shadowOf(heart.getDrawable()).getCreatedFromResId());
        click(R.id.forward);
        assertEquals(gamma, now());
    }

    @Test
    public void aSongThatCannotBeReadIsSkipped() {
        // Setting Beta as the source throws IOException, so opening at position 1 is expected to
        // go on to Gamma and play it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(beta), new IOException("unreadable"));
        // a player used in the wrong state throws, as on a phone
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        open(songs, 1);
        assertEquals(gamma, now());
        assertTrue(player().isPlaying());
    }

    @Test
    public void aPlayRequestPlaysTheSongItNames() {
        open(MusicFixture.list(songs.get(0)), 0);
        MusicService.shuffleOn = true;
        // Even with shuffle on, a play intent that names position 2 of the new list must play
        // Gamma.
        f.service.withIntent(new Intent(MusicService.ACTION_PLAY).putStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST, songs)
                .putExtra(MusicService.EXTRA_SONG_POSITION, 2)).startCommand(0, 2);
        idle();
        assertEquals(gamma, now());
        assertTrue(player().isPlaying());
    }

    @Test
    public void thePlainPlayerFollowsTheSongTheServiceMovesTo() {
        // The plain player gets no position extra, so it starts with Alpha, and its forward button
        // sends the service an intent just as the other player does.
        ActivitySongPlayerLsitener a = Robolectric.buildActivity(ActivitySongPlayerLsitener.class,
                new Intent(f.app, ActivitySongPlayerLsitener.class).putStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST, songs)).setup().get();
        idle();
        f.deliver();
        finishSong();
        assertEquals(beta, now());
        a.findViewById(R.id.forward).performClick();
        f.deliver();
        assertEquals(gamma, now());
    }

    @Test
    public void shuffleAndRepeatChooseWhatPlaysNext() {
        ActivitySongPlayerLister2 a = open(MusicFixture.list(songs.get(0)), 0);
        // back on the player with a longer list: shuffle on, tap its first row
        a.onNewIntent(new Intent(a, ActivitySongPlayerLister2.class).putStringArrayListExtra(MusicService.EXTRA_SONGS_ARRAY_LIST, songs));
        click(R.id.buttonShuffle);
        assertTrue(MusicService.shuffleOn);
        tap(0);
        assertEquals(alpha, now());
        HashSet<String> played = new HashSet<>();
        played.add(now());
        for (int i = 0; i < 2; i++) {
            finishSong();
            played.add(now());
            // what the notification names is what plays
            assertEquals("Playing " + new java.io.File(now()).getName(), f.notified());
        }
        // With shuffle on and repeat off, the three completions play each song once; the next
        // completion then stops the service.
        assertEquals(3, played.size());
        finishSong();
        assertTrue(shadowOf(f.service.get()).isStoppedBySelf());

        click(R.id.buttonRepeat);
        // Repeat moves through OFF, ALL and SINGLE on successive taps before returning to OFF.
        assertEquals(MusicService.REPEAT_ON_ALL, MusicService.repeate);
        tap(2);
        finishSong();
        // Under repeat all, the end of Gamma, the last row, wraps to Alpha; under single-song
        // repeat, Alpha plays again.
        assertEquals(alpha, now());
        click(R.id.buttonRepeat);
        assertEquals(MusicService.REPEAT_ON_SINGLE_SONG, MusicService.repeate);
        finishSong();
        assertEquals(alpha, now());
        click(R.id.buttonRepeat);
        assertEquals(MusicService.REPEAT_OFF, MusicService.repeate);
    }

    @Test
    public void notificationPreviousPauseNext() throws Exception {
        open(songs, 1);
        assertEquals("Previous", actions()[0].title);
        // The test opens at Beta: Next moves to Gamma and Previous back to Beta. The middle action
        // pauses and resumes, and its title follows the state.
        fire(2);
        assertEquals(gamma, now());
        fire(0);
        assertEquals(beta, now());
        fire(1);
        assertFalse(player().isPlaying());
        assertEquals("Play", actions()[1].title);
        fire(1);
        assertTrue(player().isPlaying());
        assertEquals("Pause", actions()[1].title);
    }

    @Test
    public void headphonesFocusLossAndCallsPause() {
        open(songs, 0);
        f.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // The noisy broadcast reaches the service as a started intent, hence the deliver.
        f.deliver();
        assertFalse(player().isPlaying());

        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) f.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        assertTrue(wifiLock().isHeld());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());

        TelephonyManager phone = (TelephonyManager) f.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        // A ringing call pauses playback and an idle call state resumes it, once the looper has
        // run the callback.
        assertFalse(player().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(player().isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Permanent loss of focus releases the player, clears the static field, frees the Wi-Fi
        // lock and sets the observer's stop flag.
        assertNull(player());
        assertFalse(wifiLock().isHeld());
        assertTrue(((AtomicBoolean) ReflectionHelpers.getField(ReflectionHelpers.getField(f.service.get(), "observer"), "stop")).get());
    }

    @Test
    public void playAfterPauseGoesOnWhereItPaused() {
        open(songs, 0);
        // The empty loop drains the stopped-service records so far, leaving only those made by the
        // pause and play.
        while (shadowOf(f.app).getNextStoppedService() != null) { } // the stops so far, the opening restart among them
        // The looper clock moves 70 seconds ahead, so the player's position should be at least
        // 70000 ms when play resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        click(R.id.buttonPause);
        click(R.id.buttonPlay);
        // a stop ends the service on a phone, and the song would start anew
        assertNull(shadowOf(f.app).getNextStoppedService());
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 70000);
    }

    @Test
    public void aCallKeepsTheMusicPausedAndResumesOnlyWhatItPaused() {
        open(songs, 0);
        TelephonyManager phone = (TelephonyManager) f.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing followed by off-hook keeps the music paused, and returning to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertFalse(player().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(player().isPlaying());

        click(R.id.buttonPause);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // Music the user paused before the call stays paused after the call ends.
        assertFalse(player().isPlaying());
    }
}
