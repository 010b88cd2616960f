/*
 * Callback for a clicked playlist item, passing the network model's Playlist and its position.
 */
package com.ixdetor.android.ixdetor.mp3;

public interface PlaylistItemClickedLsitener {

    public void playlistItemClicked(com.ixdetor.android.tardisboxnet.model.Playlist playlist, int position);
}
