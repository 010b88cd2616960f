/*
 * Models one playable entry, which may be a song, a folder or a "back" placeholder, and moves it
 * between objects and JSON strings, the form in which lists of entries are passed around as
 * ArrayList<String>. A Song built from JSON keeps that JSON text as raw, and getRaw hands it back
 * or builds it from the fields when none is held. The static helpers filter such string lists into
 * playable songs, turn songs back into strings, find a song in a play queue by path and build the
 * back entry. getAlbumCover loads embedded cover art off the main thread and sets it on an
 * ImageView.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ixdetor.android.tardisboxnet.StorageReaderHelper;
import com.ixdetor.android.tardisboxnet.model.FileOption;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class Song {
    private static final String TAG="SONG";

    private String  name="";
    private String  path="";
    private long   id;
    private String artistName="";
    private String track="";
    private String title="";
    private String fullPath="";
    private String type="";
    private String subtype="";
    private String attachment="";
    /**
     * JSON text the song was parsed from; setters leave it alone, so it is not rewritten when
     * fields change.
     */
    private String raw="";
    /**
     * Serialized as "selected" and read back with false as the default.
     */
    private boolean selected=false;

    public final static String typeIxdeTor="type tardis box";
    public final static String typeDropBox="type dropbox";
    public final static String typeDrive="type google drive";


    public Song()
    {
    }
    /**
     * Reads the "fullpath" key into both fullPath and path, so a "path" key in the JSON is not
     * read here; missing keys give empty strings, 0 or false through the opt getters.
     */
    public Song(JSONObject jo)
    {
        setId(jo.optLong("id"));
        setArtistName(jo.optString("artistName"));
        setTrack(jo.optString("track"));
        setTitle(jo.optString("title"));
        setName(jo.optString("name"));
        this.setFullPath(jo.optString("fullpath"));
        this.setPath(jo.optString("fullpath"));
        setType(jo.optString("type"));
        setSelected(jo.optBoolean("selected",false));
        setSubtype(jo.optString("subtype"));
        setAttachment(jo.optString("attachment"));

        this.raw=jo.toString();

    }
    /**
     * Writes fullPath under both "fullpath" and "path", so the output can be read back by the JSON
     * constructor and matched by getSongIndex, which looks up "path".
     */
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject jo=new JSONObject();
        jo.put("id",getID());
        jo.put("artistName",this.getArtistName());
        jo.put("track",this.getTrack());
        jo.put("title",this.getTitle());
        jo.put("name",this.getName());
        jo.put("fullpath",this.getFullPath());
        jo.put("path",this.getFullPath());
        jo.put("type",this.getType());
        jo.put("selected",this.isSelected());
        jo.put("subtype",this.getSubtype());
        jo.put("attachment",this.getAttachment());
        return jo;
    }
    public Song(String name, String path, long id)
    {
        this.name=name;
        this.path=path;
        this.id=id;
    }
    /**
     * Sets fullPath as well as path, since getAlbumCover reads fullPath; the three-argument
     * constructor leaves fullPath empty.
     */
    public Song(String name,String path)
    {
        this.name=name;
        this.path=path;
        this.fullPath=path;
    }

    public void setTitle(String title){
        this.title=title;
    }

    public void setTrack(String track){
        this.track=track;
    }
    public void setFullPath(String fullPath){
        this.fullPath=fullPath;
    }

    public String getFullPath(){
        return fullPath;
    }

    /**
     * Falls back to name when no title is set, so a song named "a.mp3" with an empty title reports
     * "a.mp3".
     */
    public String getTitle(){
        return TextUtils.isEmpty(title)?name:title;
    }
    public String getTrack(){
        return track;
    }

    public String getName(){
        return name;
    }
    public void setType(String type){
        this.type=type;
    }

    public String getType(){
        return type;
    }

    /**
     * Only the first rule that applies is tried: dot, then space, then hyphen. "01. Song.mp3"
     * gives " Song.mp3", "05 Song.mp3" gives "Song.mp3" and "05-Song.mp3" gives "Song.mp3". The
     * song's own name stays as it is.
     */
    String getNameClean(){
        String name = this.name;
        if ((name.indexOf('.') > -1 && name.indexOf('.') != name.lastIndexOf('.')) ){    //need. to have two dots -- one to know the is a #. and two to know there are more dots
            try{                                                                         //file could be called test1.2.3 so 3 wouldn't be valid
                Integer.parseInt(name.substring(0, name.indexOf('.')));
                name = name.substring( name.indexOf('.')  +1);                      //remove the number and dot
            }catch (Exception e){

            }
        }
        else if (name.indexOf(' ')>-1) {    //if there is a space, check to see if was just a number
            try{
                Integer.parseInt(name.substring(0, name.indexOf(' ')));
                name = name.substring( name.indexOf(' ') +1);                      //remove the number and space
            }catch (Exception e){

            }
        }
        else if(name.indexOf('-')>-1) {    //if there is a hyphen, check to see if was just a number
            try{
                Integer.parseInt(name.substring(0, name.indexOf('-')));
                name = name.substring( name.indexOf('-') +1);                      //remove the number and hyphen
            }catch (Exception e){

            }
        }
        return name;
    }
    public String getPath(){
        return path;
    }
    public void setName(String name){
        this.name=name;
    }
    public void setPath(String path){
        this.path=path;
    }
    public long getID(){
        return id;
    }
    public void setId(long id){
        this.id=id;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }
    /**
     * Empty or null artist names read as "<unknown>".
     */
    public String getArtistName() {
        return TextUtils.isEmpty(artistName)?"<unknown>":artistName;
    }

    public String toString(){
        return getName();
    }

    /**
     * Returns at once; the picture is set later on the main thread, and the view is left as it is
     * when the file has no embedded picture or any step throws.
     */
    public void getAlbumCover(final Context context, final ImageView imageView)
    {
        new AsyncTask<Void,Void,Bitmap>(){
            @Override
            protected  Bitmap doInBackground(Void... params) {
                Bitmap res=null;
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // From API 14 the overload taking a headers map is used, here with an
                        // empty map.
                        mmr.setDataSource(getFullPath(), new HashMap<String, String>());
                    } else {
                        mmr.setDataSource(getFullPath());
                    }
                    byte[] data = mmr.getEmbeddedPicture();

                    if (data != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // 50 dp in pixels for this screen: at a density of 2.0 this is 100, giving
                        // a 100 x 100 bitmap, so the picture is squeezed to a square whatever its
                        // shape.
                        float scaledSize=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
                        bitmap=Bitmap.createScaledBitmap(bitmap, Math.round(scaledSize), Math.round(scaledSize), false);
                        res=bitmap;
                    }
                }
                catch (Exception e){}
                // Reached on both the success and the failure path, since the catch above swallows
                // any error, so the retriever is released either way.
                try { mmr.release(); } catch (Exception e) {}
                return res;


            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap!=null){
                    try{
                        imageView.setImageBitmap(bitmap);
                    }catch (Exception e){}
                }

            }
        }.execute();
    }

    /**
     * Songs not built from JSON have an empty raw, so their string is made from toJSONObject on
     * each call; if that throws, the empty raw is returned.
     */
    public String getRaw() {
        try {
            if (TextUtils.isEmpty(raw))
                return toJSONObject().toString();
        }catch (JSONException jsone)
        {
            jsone.printStackTrace();
        }
        return raw;
    }

    /**  for folderModel to display the folder with out all the other junk:
    only the last path segment is kept. "/media/usbdrive/rock/" should display rock**/
    public String getDirectoryName(){
        // For a name with no slash, lastIndexOf gives -1, so the whole name is kept; "/" alone
        // becomes "".
        String filename=this.name;
        try {
            if (filename.endsWith("/")) {
                filename = filename.substring(0, filename.length() - 1);
            }
            filename = filename.substring((filename.lastIndexOf("/") + 1), (filename.length()));
        }catch (StringIndexOutOfBoundsException e)
        {

        }
        return filename;
    }


    /**this is for the music player and is a list of all the songs in the folder
     * songRAWsAndOther contains initial objects in folderModel including folders and back arrow
    * we need songs that can play, these are raw songs not with <Back folder>.*/
    public static final ArrayList<Song> getSongs(ArrayList<String> songRAWsAndOther){
        ArrayList<Song>      mSongs=new ArrayList<Song>();
        int index=0;

        for(String songRAW:songRAWsAndOther)
            try {
                // so we can skip "back"
                JSONObject raw=new JSONObject(songRAW);
                Song song=new Song(raw);
                if ("back".equals(song.getType()))
                    continue;
                song.setId(index++);
                mSongs.add(song);

            }catch (Exception e)
            {
                e.printStackTrace();
            }


        return mSongs;
    }


    ///just converting songs to their raw strings.
    public static final ArrayList<String>      toStringArrayList(ArrayList<Song> mSongs)
    {
        ArrayList<String> songs=new ArrayList<String>();
        for(Song mSong:mSongs)
            songs.add(mSong.getRaw());
        return songs;
    }

    /**
     * Matches on the "path" key of the song and of each queue entry. When nothing matches, or a
     * string isn't JSON, it returns 0, the same as a match in the first slot, so callers can't
     * tell these apart.
     */
    public static final int getSongIndex(ArrayList<String> playQueue,String song){
        L.d(TAG,"getSongIndex "+song+"\t"+playQueue.toString());
        try {
            String path=new JSONObject(song).optString("path");
            int index=0;
            for(String p:playQueue) {
                if (path.equals(new JSONObject(p).optString("path"))) {
                    L.d(TAG,"getSongIndex idex found and returning: "+index);
                    return index;
                }
                index++;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }




    /**
     * Returns null if building the JSON fails. The name shows "< BACK " followed by the previous
     * view's name, and fullpath is empty.
     */
    public static String getBackAsSong(String subType,JSONObject lastView){
        String song=null;
        try {
            JSONObject jBack=new JSONObject();    //placeholder entry of type back, carrying the previous view as attachment
            jBack.put("id", 0).
                    put("name", "< BACK " + lastView.optString("name")).
                    put("fullpath", "").
                    put("type", "back").
                    put("subtype",subType).
                    put("attachment",lastView.toString());
            song=jBack.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return song;
    }

     public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Folders are dropped, and each file is turned into a song string by
     * StorageReaderHelper.toSong with indexes 0, 1, 2 in order; entries that fail to parse are
     * logged and skipped.
     */
    public static  ArrayList<String> getSongsFromSongsAndFolders(ArrayList<String> songsAndFoldersRAW)
    {
        ArrayList<String> songs=new ArrayList<String>();
        int index=0;


        for(String songOrFolder:songsAndFoldersRAW){
            try{

                FileOption folderOrSong=new FileOption(new JSONObject(songOrFolder));
                if (folderOrSong.isFolder())
                    continue;
                else{
                    songs.add(StorageReaderHelper.toSong(index++,folderOrSong.getName(),folderOrSong.getPath(),null,null,null));

                }
            }catch (Exception e){
                e.printStackTrace();}
        }
        return songs;


    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getAttachment() {
        return attachment;
    }
}
