package com.ixdetor.android.ixdetor.mp3;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.R;

/**
 * View holder for a row of the local music lists (songs, artists, albums, playlists, folders).
 */
public class TextViewHolderListerView extends RecyclerView.ViewHolder {

    public TextView song;
    public TextView artist;
    public ImageView icon;
    public ImageView icon2;
    public CheckBox selected;
    public View container;
    public View optSubcontainer;

    /**
     * artist, icon2 (the favourite button) and selected are only in some row layouts, so they may
     * be null.
     */
    public TextViewHolderListerView(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
        optSubcontainer = itemView.findViewById(R.id.optSubcontainer);
        song = (TextView) itemView.findViewById(R.id.song);
        artist = (TextView) itemView.findViewById(R.id.artist);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        icon2 = (ImageView) itemView.findViewById(R.id.icon2);
        selected = (CheckBox) itemView.findViewById(R.id.selected);
    }
}
