/*
 * Checks Song's rules on their own, without the player: a full JSON round trip, what a song
 * reports when its tags are missing, which raw entries getSongs keeps and how it numbers them, and
 * how getNameClean trims a leading track number.
 */
package com.ixdetor.android.ixdetor.mp3;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {

    @Test
    public void songJsonRoundTripAndGetSongs() throws Exception {
        Song s = new Song("02 Beta.mp3", "/music/a/02 Beta.mp3");
        s.setId(7);
        s.setArtistName("Ann");
        s.setTitle("Beta");
        s.setTrack("2");
        s.setType(Song.typeDropBox);
        s.setAttachment("id:9");
        s.setSelected(true);
        Song back = new Song(new JSONObject(s.getRaw()));
        // Every field set above, including type, attachment and selection, survives getRaw and the
        // JSON constructor.
        assertEquals(s.toJSONObject().toString(), back.toJSONObject().toString());
        assertEquals("/music/a/02 Beta.mp3", back.getPath());
        // what a song shows in place of missing tags
        Song bare = new Song(new JSONObject("{\"name\":\"x.mp3\"}"));
        assertEquals("x.mp3", bare.getTitle());
        assertEquals("<unknown>", bare.getArtistName());

        ArrayList<String> raw = new ArrayList<>();
        raw.add(Song.getBackAsSong("albums", new JSONObject("{\"name\":\"First\"}")));
        raw.add(s.getRaw());
        raw.add("not json");
        raw.add(new Song("c.mp3", "/c.mp3").getRaw());
        // getSongs drops the back entry and the string that is not JSON, keeping the two real
        // songs in order.
        ArrayList<Song> songs = Song.getSongs(raw);
        assertEquals(2, songs.size());
        assertEquals("02 Beta.mp3", songs.get(0).getName());
        // The ids come from each kept song's place in the result, so the id 7 set above reads back
        // as 0.
        assertEquals(0, songs.get(0).getID());
        assertEquals(1, songs.get(1).getID());
    }

    @Test
    public void cleanNamesLeaveTheSongsName() {
        Song s = new Song("01. 02 Intro.mp3", "/x");
        // Only the "01." prefix goes, leaving a leading space and "02"; getName still returns the
        // full name.
        assertEquals(" 02 Intro.mp3", s.getNameClean());
        assertEquals("01. 02 Intro.mp3", s.getName());
        assertEquals("Intro.mp3", new Song("05-Intro.mp3", "/x").getNameClean());
        // A number at the end of the name is kept.
        assertTrue(new Song("Intro 5.mp3", "/x").getNameClean().startsWith("Intro"));
    }
}
