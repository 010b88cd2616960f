/*
 * Callback SongsAdapter calls with the tapped song and its row position.
 */
package com.ixdetor.android.ixdetor.mp3;

public interface SongItemClickedLsitener {
    void songItemClicked(Song song,int position);
}
