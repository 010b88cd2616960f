/*
 * Wraps the server's playlist endpoints for a user: creating, renaming, listing and deleting
 * playlists, and adding, removing and listing the files in one. Each method copies its String
 * arguments into a list of name/value pairs, joins host(...) of the same base address with a
 * /playlist/ path, and passes both to the inherited post. It returns whatever String post gives
 * back. No state is kept between calls beyond the two type constants, so the methods need no
 * particular order, and any IOException from post reaches the caller unchanged.
 */
package com.ixdetor.android.tardisboxnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Inherits host and post from TardisNetworkClient; each public method makes exactly one post call.
 */
public class Playlists extends TardisNetworkClient{
 
    //playlist_type constants
    public static final String playlist_type_movies = "MOVIES";
    public static final String playlist_type_music = "MUSIC";
 
    /**
     * Creates a playlist of the given type under the user's account, sending name, type and lang
     * with the userUUID.
     */
    public String playlistAdd(final String userUUID, final String name, final String playlist_type, final String lang) throws IOException{
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));//Tardis Box account userUUID
        nameValuePairs.add(new BasicNameValuePair("name", name));//Playlist name
        nameValuePairs.add(new BasicNameValuePair("playlist_type", playlist_type));//Mostly movies or music
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/playlist/add-playlist", nameValuePairs);
    }
    
    /**
     * Renames an existing playlist chosen by playlistUUID; unlike playlistAdd, it sends no
     * playlist_type pair.
     */
    public String updatePlaylist(final String userUUID, final String name, final String playlistUUID, final String lang) throws IOException{
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("playlistUUID", playlistUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/playlist/update-playlist", nameValuePairs);
    }
    
    //Get playlist by type
    public String getPlaylist(final String userUUID, final String playlist_type, final String lang) throws IOException{
        // Only three pairs go out, because the playlists are picked by user and type rather than
        // by a name or playlist UUID.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("playlist_type", playlist_type));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/playlist/get-user-playlists", nameValuePairs);
    }
    
    public String deletePlaylist(final String userUUID, final String playlistUUID, final String lang) throws IOException{
        // Deletes by playlistUUID together with the user; no name or type is sent.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("playlistUUID", playlistUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/playlist/delete-playlist", nameValuePairs);
    }
    
    public String addFile(final String userUUID, final String libraryID, final String listID, final String fileName,
            final String isThirdPartyFile, final String cloudAPI, final String lang) throws IOException{
        // isThirdPartyFile and cloudAPI travel as Strings and are sent unchanged, so their exact
        // text is up to the caller.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("libraryID", libraryID));
        nameValuePairs.add(new BasicNameValuePair("listID", listID));//playlistUUID
        nameValuePairs.add(new BasicNameValuePair("fileName", fileName));
        nameValuePairs.add(new BasicNameValuePair("isThirdPartyFile", isThirdPartyFile));
        nameValuePairs.add(new BasicNameValuePair("cloudAPI", cloudAPI));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/playlist/add-file-to-playlist", nameValuePairs);
    }
    
    public String deleteFile(final String userUUID, final String libraryID, final String listID, final String fileName, final String isThirdPartyFile,
            final String cloudAPI, final String lang) throws IOException{
        // Sends the same seven pairs in the same order as addFile; only the endpoint path differs.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("libraryID", libraryID));
        nameValuePairs.add(new BasicNameValuePair("listID", listID));//playlistUUID
        nameValuePairs.add(new BasicNameValuePair("fileName", fileName));
        nameValuePairs.add(new BasicNameValuePair("isThirdPartyFile", isThirdPartyFile));
        nameValuePairs.add(new BasicNameValuePair("cloudAPI", cloudAPI));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/playlist/delete-file-from-playlist", nameValuePairs);
    }
    
    public String getPlaylistFiles(final String userUUID, final String playlistUUID, final String lang) throws IOException{
        // Here the playlist goes as playlistUUID, while addFile and deleteFile send it under
        // listID.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("playlistUUID", playlistUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/playlist/get-playlist-files", nameValuePairs);
    }
}
