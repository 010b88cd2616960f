/*
 * Looks up the container, title, artist, cover icon and now-playing indicator of a row once, for
 * SongsAdapterNowPlaying to fill on every bind.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.R;

/**
 * Custom TextView Holder for song item in the now playing listing.
 */
public class TextViewHolderNowPlayingLister extends RecyclerView.ViewHolder {

    public TextView song;
    public TextView artist;
    public RelativeLayout container;
    public ImageView icon;
    /**
     * SongsAdapterNowPlaying switches this between VISIBLE and GONE according to the row's flag in
     * its active list.
     */
    public ImageView nowPlayingIndicator;

    public TextViewHolderNowPlayingLister(View itemView) {
        super(itemView);
        container = (RelativeLayout) itemView.findViewById(R.id.container);
        song = (TextView) itemView.findViewById(R.id.song);
        artist = (TextView) itemView.findViewById(R.id.artistName);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        nowPlayingIndicator = (ImageView) itemView.findViewById(R.id.nowPlaying);
    }
}
