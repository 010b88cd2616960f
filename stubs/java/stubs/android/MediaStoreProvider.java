package stubs.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-only stand-in for the phone's MediaStore (authority "media") under Robolectric. It answers
 * the audio, artist, album, playlist and playlist-member queries, and the playlist inserts and
 * deletes, that tardisboxnet/StorageReaderHelper makes, from the audio files a test puts there
 * with {@link #addAudio}. Rows live in an in-memory SQLite database, so the selections the app
 * writes ("is_music != 0", "_id == 3", "name LIKE ?") work as on a phone.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String MEMBERS = "SELECT m._id AS _id, m.audio_id AS audio_id, m.play_order AS play_order,"
            + " a.title AS title, a.artist AS artist FROM members m JOIN audio a ON a._id = m.audio_id WHERE m.playlist_id = ?";

    private SQLiteDatabase db;

    /** Registers a new, empty media store for this test. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " track TEXT, album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER, is_music INTEGER,"
                + " is_notification INTEGER, is_podcast INTEGER, is_ringtone INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /**
     * Indexes a music file the test wrote: its path and file name, with the tags given here.
     * Albums and artists get one id per name. Returns the audio id.
     */
    public long addAudio(File file, String title, String artist, String album, int track) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", file.getName());
        v.put("title", title);
        v.put("track", String.valueOf(track));
        v.put("album", album);
        v.put("album_id", idOf("album", album));
        v.put("artist", artist);
        v.put("artist_id", idOf("artist", artist));
        v.put("is_music", 1);
        v.put("is_notification", 0);
        v.put("is_podcast", 0);
        v.put("is_ringtone", 0);
        return db.insert("audio", null, v);
    }

    private long idOf(String column, String name) {
        Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " = ?", new String[]{name});
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return 100 + db.compileStatement("SELECT COUNT(DISTINCT " + column + ") FROM audio").simpleQueryForLong();
    }

    /** external/audio/{media|artists|albums|playlists}[/id/members] as a table or a sub-query. */
    private String table(Uri uri) {
        List<String> p = uri.getPathSegments();
        switch (p.get(2)) {
            case "media":
                return "audio";
            case "artists":
                return "(SELECT artist_id AS _id, artist FROM audio GROUP BY artist_id)";
            case "albums":
                return "(SELECT album_id AS _id, album, artist FROM audio GROUP BY album_id)";
            default:
                return isMembers(uri) ? "(" + MEMBERS + ")" : "playlists";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection,
                isMembers(uri) ? withPlaylistId(uri, selectionArgs) : selectionArgs, null, null, sortOrder);
    }

    /** external/audio/playlists/id/members */
    private static boolean isMembers(Uri uri) {
        return "playlists".equals(uri.getPathSegments().get(2)) && uri.getPathSegments().size() > 4;
    }

    /** The playlist id as the first argument, then the selection's own. */
    private static String[] withPlaylistId(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().get(3));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> p = uri.getPathSegments();
        if (p.size() > 4) {
            values.put("playlist_id", Long.parseLong(p.get(3)));
            return ContentUris.withAppendedId(uri, db.insert("members", null, values));
        }
        return ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isMembers(uri)) {
            return db.delete("members", "playlist_id = ? AND (" + selection + ")", withPlaylistId(uri, selectionArgs));
        }
        return db.delete("playlists", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
