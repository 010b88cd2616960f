/*
 * Plain holder for what a track shows and does: title, artist, an int position and an action
 * string, with "play" and "pause" given as constants.
 */
package com.ixdetor.android.ixdetor.mp3;

public class SongData {
    public String title;
    public String artist;
    public int position;
    public String action;

    public  final static String action_play="play";
    public static final String action_pause="pause";


    public SongData()
    {
    }
    public SongData(String title, String artist, int position,String action)
    {
        this.title=title;
        this.artist=artist;
        this.position=position;
        this.action=action;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public int getPosition() {
        return position;
    }

    public String getAction() {
        return action;
    }

    /**
     * Joins the four fields with single spaces, e.g. "Song Artist 3 play".
     */
    public String toString()
    {
        return getTitle()+" "+getArtist()+" "+getPosition()+" "+getAction();
    }

}
