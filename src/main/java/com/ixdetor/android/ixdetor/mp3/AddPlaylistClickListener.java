/*
 * Click handler that opens the add-playlist dialog of the given player activity when its view is
 * tapped.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.view.View;

class AddPlaylistClickListener implements View.OnClickListener {
    final ActivitySongPlayerLister2 activity;

    AddPlaylistClickListener(ActivitySongPlayerLister2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.addPlaylist();
    }
}
