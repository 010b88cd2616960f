package com.ixdetor.android.ixdetor.mp3;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixdetor.android.tardisboxnet.StorageReaderHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Music files for the tests (written under the app's files folder and known to ShadowMediaPlayer
 * as 3-minute songs), the player MusicService uses, and the service driven with the intents the
 * app sends it.
 */
class MusicFixture {
    static final int DURATION = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MusicService> service;

    /** Writes the file and returns its path. */
    String file(String name) throws IOException {
        File f = new File(app.getFilesDir(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{'I', 'D', '3'});
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return f.getAbsolutePath();
    }

    /** Song JSON as the library lists it. */
    static String song(int id, String path, String artist, String title) {
        return StorageReaderHelper.toSong(id, new File(path).getName(), path, artist, "1", title);
    }

    static ArrayList<String> list(String... songs) {
        ArrayList<String> l = new ArrayList<>();
        for (String s : songs) {
            l.add(s);
        }
        return l;
    }

    /** The rows of a list, laid out tall enough to hold them all. */
    static List<View> rows(View list) {
        RecyclerView r = (RecyclerView) list;
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) {
            rows.add(r.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the next intent the app started it with. */
    void deliver() {
        Intent i = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(MusicService.class, i).create();
        }
        service.withIntent(i).startCommand(0, 1);
        idle();
    }

    /** The text of the service's notification. */
    CharSequence notified() {
        return shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText();
    }

    static MediaPlayer player() {
        return ReflectionHelpers.getStaticField(MusicService.class, "mMediaPlayer");
    }

    /** Which of these files the service's player plays, or null. */
    static String playing(String... paths) {
        for (String path : paths) {
            if (player() != null && shadowOf(player()).getDataSource().equals(DataSource.toDataSource(path))) {
                return path;
            }
        }
        return null;
    }

    /** The service's state outlives a test: end it as a phone would. */
    void tearDown() {
        if (service != null) {
            service.destroy();
        }
        MusicService.isPaused = false;
        MusicService.pauseForced = false;
        MusicService.shuffleOn = false;
        MusicService.repeate = MusicService.REPEAT_OFF;
    }
}
