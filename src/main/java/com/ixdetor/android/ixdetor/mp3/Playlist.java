/*
 * A Song subtype that adds nothing; both constructors defer to Song.
 */
package com.ixdetor.android.ixdetor.mp3;

import org.json.JSONObject;

public class Playlist extends Song {

    public Playlist(JSONObject json) {
        super(json);
    }

    public Playlist() {

    }

}
