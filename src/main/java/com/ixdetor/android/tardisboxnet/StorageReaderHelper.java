package com.ixdetor.android.tardisboxnet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixdetor.android.tardisboxnet.model.FileOption;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * Loads MediaStore audio rows and folder listings into lists of JSON strings, each tagged with a
 * "type" of songs, artists, albums, playlists or folders2. It also adds and removes playlists and
 * playlist members. Results live in instance fields that are read back through the getters.
 */
public class StorageReaderHelper {
    private static final String TAG = "StorageReaderHelper";

    private ArrayList<String> fullsongpath = new ArrayList<>();
    private ArrayList<String> playlists = new ArrayList<>();   //List of all Playlists
    private ArrayList<String> songs = new ArrayList<>();
    private ArrayList<String> artists = new ArrayList<>();
    private ArrayList<String> albums = new ArrayList<>();
    private ArrayList<String> dirs = new ArrayList<>();
    private ArrayList<String> dirs2 = new ArrayList<>();

    /**
     * Clears songs and fullsongpath, then fills them with every audio row flagged as music on
     * external storage.
     */
    public void getAllSongs(Activity uiActivity) {
        L.d(TAG, "getAllSongs");
        fullsongpath.clear();
        songs.clear();
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only rows whose IS_MUSIC flag is non-zero are returned, which leaves out notification
        // sounds and ringtones that are not also flagged as music.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String songAsText = prepareSong(cursor);
                    // prepareSong returns null for skipped files, and such rows are left out of
                    // songs.
                    if (!TextUtils.isEmpty(songAsText)) {
                        songs.add(songAsText);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        L.d(TAG, "getAllSongs DONE");

    }

    /**
     * Builds the song JSON for the cursor's current row and returns null for wav or amr names.
     * Appending to fullsongpath is a side effect of every call.
     */
    private String prepareSong(Cursor cursor) {
        String songAsText = null;
        // song name:
        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));

        // audio file's unique id:
        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

        // audio file's path:
        String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        // Every row's path is added here, even rows skipped below as wav or amr, so fullsongpath
        // can be longer than songs and its indices need not line up with songs.
        fullsongpath.add(fullpath);

        // song's title:
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));

        // song's track name:
        String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));

        // audio file's album:
        String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

        // album's id:
        int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

        // audio file's artist:
        String artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));

        // artist's id:
        int artist_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));

        int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
        int isNotification = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        int isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST));
        int isRington = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE));


        // The test is a plain suffix match on the lower-cased display name with no dot, so any
        // name ending in the letters "wav" or "amr" is skipped, and prepareSong then returns null.
        if (name.toLowerCase().endsWith("wav") || name.toLowerCase().endsWith("amr")) { //ignore those files
        } else {

            //                value type  name                                 description
            //   R     Integer             _id                             :   unique id for item
            //   R     String              _data                           :   location on disk
            //   R     String              _display_name                   :   A user visible name for the media item and for the most part is the name of the file without the extension
            //   R/W   String              title                           :   audio title
            //   R/W   Integer             track                           :   track number of this item
            //   R/W   String              album                           :   name of album
            //   R     Int                 album_id                        :   unique id for album (anything with same album name has same id)
            //   R/W   String              artist                          :   name of artist
            //   R     Int                 artist_id                       :   unique id for artist (anything with same artist id has same id)
            //   R/W   Int/Bool            is_music                        :   flag that indicates file is music
            //   R/W   Int/Bool            is_notification                 :   flag that indicates file is a notification sound
            //   R/W   Int/Bool            is_podcast                      :   flag that indicates file is a podcast
            //   R/W   Int/Bool            is_ringtone                     :   flag that indicates file is a ringtone

            L.d(TAG, String.format("id: %d, isMusic: %d%d%d%d, fullPath: %s, albumName: %s, albumId: %d, artistName: %s, artistId: %d", id,
                    isNotification, isPodcast, isRington, isMusic, fullpath, album_name, album_id, artist_name, artist_id));
            songAsText = toSong(id, name, fullpath, artist_name, track, title);
        }

        return songAsText;
    }

    public String getAllSongsByAudioId(Activity uiActivity, int audioId) {
        L.d(TAG, "getAllSongsByAudioId audioId:" + audioId);

        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The id is an int concatenated straight into the selection. "==" is a valid equality
        // operator in SQLite.
        String selection = MediaStore.Audio.Media._ID + " == " + audioId;
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        String songAsText = null;

        if (cursor != null) {
            // If several rows match, each one overwrites songAsText, so the last row wins. The
            // method returns null when no row matches or the matching row is skipped as wav or
            // amr.
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    songAsText = prepareSong(cursor);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.d(TAG, "getAllSongsByAudioId DONE audioId:" + audioId);
        return songAsText;
    }

    public void getAllSongsByArtist(Activity uiActivity, String artist) {

        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.ARTIST + " == ?";
        // String.valueOf turns a null artist into the text "null", so the query then looks for an
        // artist literally named "null".
        String[] selectionArgs = {String.valueOf(artist)};
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, selectionArgs, null);


        // Both lists are cleared first, so they hold this artist's songs only.
        songs.clear();
        fullsongpath.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // song name:
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));

                    // audio file's unique id:
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

                    // audio file's path:
                    String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    fullsongpath.add(fullpath);

                    // song's title:
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));

                    // song's track name:
                    String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));

                    // audio file's album:
                    String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

                    // album's id:
                    int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                    // audio file's artist:
                    String artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));

                    // artist's id:
                    int artist_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));

                    int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
                    int isNotification = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
                    int isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST));
                    int isRington = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE));


                    if (name.toLowerCase().endsWith("wav") || name.toLowerCase().endsWith("amr")) { //ignore those files
                    } else {
                        // toSong's result is added without the empty check that getAllSongs makes,
                        // so a null from a failed JSON build would go into songs.
                        songs.add(toSong(id, name, fullpath, artist_name, track, title));
                    }

                    //                value type  name                                 description
                    //   R     Integer             _id                             :   unique id for item
                    //   R     String              _data                           :   location on disk
                    //   R     String              _display_name                   :   A user visible name for the media item and for the most part is the name of the file without the extension
                    //   R/W   String              title                           :   audio title
                    //   R/W   Integer             track                           :   track number of this item
                    //   R/W   String              album                           :   name of album
                    //   R     Int                 album_id                        :   unique id for album (anything with same album name has same id)
                    //   R/W   String              artist                          :   name of artist
                    //   R     Int                 artist_id                       :   unique id for artist (anything with same artist id has same id)
                    //   R/W   Int/Bool            is_music                        :   flag that indicates file is music
                    //   R/W   Int/Bool            is_notification                 :   flag that indicates file is a notification sound
                    //   R/W   Int/Bool            is_podcast                      :   flag that indicates file is a podcast
                    //   R/W   Int/Bool            is_ringtone                     :   flag that indicates file is a ringtone

                    L.d(TAG, String.format("id: %d, isMusic: %d%d%d%d, fullPath: %s, albumName: %s, albumId: %d, artistName: %s, artistId: %d", id,
                            isNotification, isPodcast, isRington, isMusic, fullpath, album_name, album_id, artist_name, artist_id));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.d(TAG, "getAllSongs DONE");
    }

    public void getAllSongsByAlbum(Activity uiActivity, String album) {
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.ALBUM + " == ?";
        String[] selectionArgs = {String.valueOf(album)};
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, selectionArgs, null);
        // Both lists are cleared only after the query, so a failed or null query still leaves them
        // empty.
        songs.clear();
        fullsongpath.clear();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    //                value type  name                                 description
                    //   R     Integer             _id                             :   unique id for item
                    //   R     String              _data                           :   location on disk
                    //   R     String              _display_name                   :   A user visible name for the media item and for the most part is the name of the file without the extension
                    //   R/W   String              title                           :   audio title
                    //   R/W   Integer             track                           :   track number of this item
                    //   R/W   String              album                           :   name of album
                    //   R     Int                 album_id                        :   unique id for album (anything with same album name has same id)
                    //   R/W   String              artist                          :   name of artist
                    //   R     Int                 artist_id                       :   unique id for artist (anything with same artist id has same id)
                    //   R/W   Int/Bool            is_music                        :   flag that indicates file is music
                    //   R/W   Int/Bool            is_notification                 :   flag that indicates file is a notification sound
                    //   R/W   Int/Bool            is_podcast                      :   flag that indicates file is a podcast
                    //   R/W   Int/Bool            is_ringtone                     :   flag that indicates file is a ringtone

                    // audio file's unique id:
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

                    // song name:
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));

                    // audio file's path:
                    String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    fullsongpath.add(fullpath);

                    // song's title:
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));

                    // song's track name:
                    String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));

                    // audio file's album:
                    String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

                    // album's id:
                    int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                    // audio file's artist:
                    String artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));

                    // artist's id:
                    int artist_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));

                    int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
                    int isNotification = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
                    int isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST));
                    int isRington = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE));


                    if (name.toLowerCase().endsWith("wav") || name.toLowerCase().endsWith("amr")) { //ignore those files
                    } else {
                        songs.add(toSong(id, name, fullpath, artist_name, track, title));
                    }
                    L.d(TAG, String.format("id: %d, isMusic: %d%d%d%d, fullPath: %s, albumName: %s, albumId: %d, artistName: %s, artistId: %d", id,
                            isNotification, isPodcast, isRington, isMusic, fullpath, album_name, album_id, artist_name, artist_id));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Replaces the contents of artists with one JSON entry per artist row, holding id, name and
     * type "artists".
     */
    public void getAllArtists(Activity uiActivity) {
        L.d(TAG, "getAllArtists");
        artists.clear();

        Uri allsongsuri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                    int count_id = 0;
                    try {
                        JSONObject j = new JSONObject();
                        j.put("id", id);
                        j.put("name", name);
                        j.put("type", "artists");
                        artists.add(j.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    L.d(TAG, String.format("%d %d %s", id, count_id, name));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.d(TAG, "getAllArtists DONE");
    }

    /**
     * Replaces the contents of albums with one JSON entry per album row, holding id, name,
     * artistName and type "albums".
     */
    public void getAllAlbums(Activity uiActivity) {
        L.d(TAG, "getAllAlbums");
        albums.clear();

        Uri allsongsuri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));

                    try {
                        JSONObject j = new JSONObject();
                        j.put("id", id);
                        j.put("name", name);
                        j.put("artistName", artist);
                        j.put("type", "albums");
                        albums.add(j.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    L.d(TAG, String.format("%d %s %s %s", id, name, artist, "albums"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.d(TAG, "getAllAlbums DONE");
    }

    /**
     * Replaces the contents of playlists with one JSON entry per playlist row.
     */
    public void getAllPlaylists(Activity uiActivity) {
        L.d(TAG, "getAllPlaylists");
        playlists.clear();

        Uri allsongsuri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                    try {
                        JSONObject j = new JSONObject();
                        j.put("id", id);
                        j.put("name", name);
                        j.put("type", "playlists");
                        playlists.add(j.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    L.d(TAG, String.format("playlists id: %d %s", id, name));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.d(TAG, "getAllPlaylists DONE");
    }

    /**
     * Returns the JSON for the first playlist whose name matches, or null when none does or the
     * query fails.
     */
    public String getPlaylistByName(Activity uiActivity, String playlistName) {
        L.d(TAG, "getPlaylistByName");

        Uri allsongsuri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // LIKE makes '%' and '_' in playlistName act as wildcards, and SQLite matches ASCII
        // letters without regard to case. Only the first matching row is used.
        String selection = MediaStore.Audio.Playlists.NAME + " LIKE ?";
        String[] selectionArgs = {playlistName};
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                // The cursor is closed before the JSON is built because this branch returns early
                // and never reaches the close below.
                cursor.close();
                JSONObject j = null;
                try {
                    j = new JSONObject();
                    j.put("id", id);
                    j.put("name", name);
                    j.put("type", "playlists");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                L.d(TAG, String.format("playlists id: %d %s", id, name));
                return j.toString();
            }
            cursor.close();
        }

        L.d(TAG, "getPlaylistByName DONE");
        return null;
    }

    public void createPlaylist(Context context, String playlistName) {
        L.d(TAG, "createPlaylist");
        ContentValues mNewValues = new ContentValues();
        mNewValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
        Uri mNewUri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mNewValues);
        // insert returns null when the row was not created. This is only logged, and callers get
        // no signal.
        if (mNewUri != null) {
            L.d(TAG, "createPlaylist DONE " + mNewUri.toString());
        } else {
            L.d(TAG, "createPlaylist PROBLEM");
        }
    }

    public void removePlaylist(Context context, String playlistId) {
        L.d(TAG, "removePlaylist");


        // The id is matched with LIKE against a string argument, so wildcard characters in
        // playlistId would widen the delete.
        String mSelectionClause = MediaStore.Audio.Playlists._ID + " LIKE ?";
        String[] mSelectionArgs = {playlistId};
        int mRowsDeleted = context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mSelectionClause, mSelectionArgs);
        // Zero rows deleted is only logged, and nothing is reported back to the caller.
        if (mRowsDeleted > 0) {
            L.d(TAG, "removePlaylist DONE " + mRowsDeleted);
        } else {
            L.d(TAG, "removePlaylist PROBLEM");
        }
    }

    public void addSongToPlaylist(Context context, String songId, long playlistId, int order) {
        L.d(TAG, "addSongToPlaylist");
        ContentValues mNewValues = new ContentValues();
        mNewValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        // PLAY_ORDER is passed as text, built from the int order. The playlist id goes into the
        // members URI, not into the values.
        mNewValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + "");
        // The members URI is scoped to one playlist on the "external" volume, which is the same
        // volume the other queries here read from.
        Uri mNewUri = context.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), mNewValues);
        if (mNewUri != null) {
            L.d(TAG, "addSongToPlaylist DONE " + mNewUri.toString());
        } else {
            L.d(TAG, "addSongToPlaylist PROBLEM");
        }
    }

    public void removeSongFromPlaylist(Context context, String songId, long playlistId) {
        L.d(TAG, "removeSongFromPlaylist");

        // Every member row with this audio id in the playlist is deleted, so a song added more
        // than once is removed in one call.
        String mSelectionClause = MediaStore.Audio.Playlists.Members.AUDIO_ID + " LIKE ?";
        String[] mSelectionArgs = {songId};
        int mRowsDeleted = context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), mSelectionClause, mSelectionArgs);
        if (mRowsDeleted > 0) {
            L.d(TAG, "removeSongFromPlaylist DONE " + mRowsDeleted);
        } else {
            L.d(TAG, "removeSongFromPlaylist PROBLEM");
        }
    }

    public ArrayList<String> getPlaylistMembers(Activity uiActivity, long selectedPlaylistId) {
        L.d(TAG, "getPlaylistMembers: selectedPlaylistId: " + selectedPlaylistId);
        // This local list hides the songs field. Members are returned to the caller, and the field
        // keeps whatever an earlier load left in it.
        ArrayList<String> songs = new ArrayList<>();
        String[] STAR = {"*"};
        Uri allsongsuri = MediaStore.Audio.Playlists.Members.getContentUri("external", selectedPlaylistId);
        String selection = null;

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST));
                    int audioId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    L.d(TAG, String.format("playlist member id: %d title: %s artist: %s audioId: %d", id, name, artist, audioId));
                    // This runs one more MediaStore query per playlist member. A member whose
                    // audio row is gone, or whose name ends in wav or amr, gets null back and is
                    // left out, so the result can be shorter than the playlist. Each lookup also
                    // appends a path to the fullsongpath field.
                    String songAsText = getAllSongsByAudioId(uiActivity, audioId);
                    if (songAsText != null)
                        songs.add(songAsText);

                } while (cursor.moveToNext());
            } else {
                // playlist is empty
                L.d(TAG, "playlist cursor has no items getPlaylistMembers: selectedPlaylistId: " + selectedPlaylistId);
            }
            cursor.close();
        } else {
            L.d(TAG, "playlist cursor is null" + "getPlaylistMembers: selectedPlaylistId: " + selectedPlaylistId);
        }
        L.d(TAG, "getPlaylistMembers: selectedPlaylistId: " + selectedPlaylistId);

        return songs;

    }

    /**
     * Returns null if a put fails. Otherwise it returns a JSON object string whose "type" is
     * "songs".
     */
    public static String toSong(int id, String name, String fullpath, String artist_name, String track, String title) {
        String songAsText = null;
        try {
            JSONObject j = new JSONObject();
            j.put("id", id);
            j.put("name", name);
            j.put("fullpath", fullpath);
            j.put("artistName", artist_name);
            j.put("track", track);
            j.put("title", title);
            j.put("type", "songs");
            songAsText = j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return songAsText;
    }

    /**
     * These getters return the live fields rather than copies, so a later load changes what
     * callers already hold.
     */
    public ArrayList<String> getFullsongpath() {
        return fullsongpath;
    }

    public ArrayList<String> getPlaylists() {
        return playlists;
    }

    public ArrayList<String> getAlbums() {
        return albums;
    }


    public ArrayList<String> getSongs() {
        return songs;
    }

    public ArrayList<String> getArtists() {
        return artists;
    }

    public void getAllFoldersFiles(File folder, FileFilter filter) {
        File[] f;

        if (filter != null) {
            f = folder.listFiles(filter);
        } else {
            f = folder.listFiles();
        }
        List<FileOption> dir = new ArrayList<>();
        List<FileOption> fls = new ArrayList<>();
        try {
            // listFiles returns null when folder is not a readable directory. Looping over null
            // then throws inside this try, the empty catch swallows it, and the listing ends up
            // holding only the ".." entry, if any.
            for (File file : f) {
                // Hidden entries are never listed, and among plain files only names ending in
                // ".mp3", in any case, are kept.
                if (file.isDirectory() && !file.isHidden()) {
                    dir.add(new FileOption(file.getName(), "folder", file.getAbsolutePath(), true, false));
                } else if (!file.isHidden()) {
                    if (file.getAbsolutePath().toLowerCase().endsWith(".mp3")) {
                        fls.add(new FileOption(file.getName(), "size: " + file.length(), file.getAbsolutePath(), false, false, file.length()));
                    }
                }
            }
        } catch (Exception e) {
        }

        // Folders and files are sorted separately, using FileOption's ordering, and files are then
        // appended, so every folder comes before every .mp3 file.
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);

        // add a parent directory link if required
        if (folder.getParentFile() != null) {
            // The parent link is put at index 0 after sorting so it always comes first. Because
            // ids are handed out afterwards by position in toArrayList, ".." gets id 0.
            dir.add(0, new FileOption("..", "ParentDirectory", folder.getParent(), false, true));
        }
        // dirs is replaced with a new list rather than cleared, so a list taken from getDirs
        // earlier keeps showing the old listing.
        dirs = toArrayList(dir);
    }

    /**
     * Clears dirs2, then lists each distinct folder that holds at least one music row.
     */
    public void getAllFolders2(Activity uiActivity) {
        dirs2.clear();
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        HashSet<String> paths = new HashSet<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    //   R     String              _data                           :   location on disk
                    //   R     String              _display_name                   :   A user visible name for the media item and for the most part is the name of the file without the extension
                    //   R/W   String              title                           :   audio title
                    //   R/W   Integer             track                           :   track number of this item
                    //   R/W   String              album                           :   name of album
                    //   R     Int                 album_id                        :   unique id for album (anything with same album name has same id)
                    //   R/W   String              artist                          :   name of artist
                    //   R     Int                 artist_id                       :   unique id for artist (anything with same artist id has same id)
                    //   R/W   Int/Bool            is_music                        :   flag that indicates file is music
                    //   R/W   Int/Bool            is_notification                 :   flag that indicates file is a notification sound
                    //   R/W   Int/Bool            is_podcast                      :   flag that indicates file is a podcast
                    //   R/W   Int/Bool            is_ringtone                     :   flag that indicates file is a ringtone

                    // audio file's unique id:
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

                    // song name:
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));

                    // audio file's path:
                    String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    // song's title:
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));

                    // song's track name:
                    String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));

                    // audio file's album:
                    String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

                    // album's id:
                    int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                    // artist's id:
                    int artist_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));

                    // audio file's artist:
                    String artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));

                    int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
                    int isNotification = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
                    int isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST));
                    int isRington = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE));


                    // This keeps everything before the last '/', so "/storage/music/a.mp3" gives
                    // "/storage/music". It assumes every DATA path has at least one '/'.
                    String folder = fullpath.substring(0, fullpath.lastIndexOf("/"));
                    // HashSet.add returns true only the first time a folder is seen. Each folder
                    // is listed once, in cursor order, and carries the id of the first song found
                    // in it.
                    if (paths.add(folder)) {
                        JSONObject j = null;
                        try {
                            j = new JSONObject();
                            j.put("id", id);
                            j.put("name", folder);
                            j.put("type", "folders2");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dirs2.add(j.toString());
                    }
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

    }

    /**
     * Scans every music row and keeps only those whose parent folder equals folderName.
     */
    public void getAllFolders2Songs(Activity uiActivity, String folderName) {
        // Only songs is cleared here. fullsongpath is neither cleared nor filled by this method.
        songs.clear();
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] STAR = {"*"};

        Cursor cursor = uiActivity.getContentResolver().query(allsongsuri, STAR, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    //   R     String              _data                           :   location on disk
                    //   R     String              _display_name                   :   A user visible name for the media item and for the most part is the name of the file without the extension
                    //   R/W   String              title                           :   audio title
                    //   R/W   Integer             track                           :   track number of this item
                    //   R/W   String              album                           :   name of album
                    //   R     Int                 album_id                        :   unique id for album (anything with same album name has same id)
                    //   R/W   String              artist                          :   name of artist
                    //   R     Int                 artist_id                       :   unique id for artist (anything with same artist id has same id)
                    //   R/W   Int/Bool            is_music                        :   flag that indicates file is music
                    //   R/W   Int/Bool            is_notification                 :   flag that indicates file is a notification sound
                    //   R/W   Int/Bool            is_podcast                      :   flag that indicates file is a podcast
                    //   R/W   Int/Bool            is_ringtone                     :   flag that indicates file is a ringtone

                    // audio file's unique id:
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

                    // song name:
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));

                    // audio file's path:
                    String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    // song's title:
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));

                    // song's track name:
                    String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));

                    // audio file's album:
                    String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

                    // album's id:
                    int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                    // artist's id:
                    int artist_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));

                    // audio file's artist:
                    String artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));

                    int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
                    int isNotification = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
                    int isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST));
                    int isRington = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE));


                    String folder = fullpath.substring(0, fullpath.lastIndexOf("/"));
                    // This is an exact string match on the parent folder, with no trailing '/', so
                    // songs in subfolders of folderName are not included.
                    if (folderName.equals(folder)) {
                        if (name.toLowerCase().endsWith("wav") || name.toLowerCase().endsWith("amr")) { //ignore those files
                        } else {
                            songs.add(toSong(id, name, fullpath, artist_name, track, title));
                        }
                    }
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public ArrayList<String> getDirs2() {
        return dirs2;
    }

    public ArrayList<String> getDirs() {
        return dirs;
    }

    ArrayList<String> toArrayList(List<FileOption> files) {
        ArrayList<String> l = new ArrayList<>();
        int i = 0;
        for (FileOption fo : files) {
            // This mutates each FileOption, giving ids 0, 1, 2 by position in the list, so ids
            // change whenever the sort order or the ".." entry changes.
            fo.setId(i++);
            l.add(fo.toString());
        }
        return l;
    }

    /**
     * Returns free bytes on the file system that holds SDCARD_PATH, computed as block size times
     * available blocks.
     */
    public static long getAvailableSize(String SDCARD_PATH) {
        StatFs memStatus = new StatFs(SDCARD_PATH);
        // The cast to long comes before the multiply so the product cannot overflow int. For
        // example, 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000 bytes, which is
        // above the int maximum of 2,147,483,647.
        return (long) memStatus.getBlockSize() * memStatus
                .getAvailableBlocks();
    }
}
