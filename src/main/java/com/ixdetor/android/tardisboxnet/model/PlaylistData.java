/*
 * Parses a playlists response. parseObject checks the success flag and records the error text on
 * failure; otherwise it turns each entry of the playlists array into a Playlist and appends it to
 * the list returned by getPlaylists.
 */
package com.ixdetor.android.tardisboxnet.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistData extends BasicData {

    private ArrayList<Playlist> playlists = new ArrayList<Playlist>();

    public PlaylistData(){
        super();
    }

    public PlaylistData(String data) {
        super(data);
        rowData = data;
        try {
            parseObject(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PlaylistData(JSONObject json) {
        super(json.toString());
        rowData = json.toString();
        try {
            parseObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseObject(JSONObject json) throws JSONException {

        // On failure the error string is kept and a JSONException carrying the whole response is
        // thrown. Both constructors catch and print it, so no playlists are added.
        if (!json.optBoolean("success")) {
            error = json.optString("error");
            throw new JSONException(json.toString());
        }

        success = true;

        //playlists
        JSONArray items = json.optJSONArray("playlists");
        // A missing playlists array leaves the list empty. Each call appends rather than replaces,
        // so parsing twice duplicates entries.
        for (int i = 0; items!= null && i < items.length(); i++) {
            getPlaylists().add(new Playlist(items.getJSONObject(i)));
        }
    }

    public ArrayList<Playlist> getPlaylists() {
        // Recreates the list after setPlaylists(null), so this getter never returns null.
        if(playlists == null) {
            playlists = new ArrayList<Playlist>();
        }
        return playlists;
    }

    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
    }
}
