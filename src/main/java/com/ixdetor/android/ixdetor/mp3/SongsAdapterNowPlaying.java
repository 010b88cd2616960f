/*
 * Shows a list of Song objects in the now-playing row layout, with title, artist, album cover and
 * an indicator for the row whose flag in active is true. Tapping a title calls the listener with
 * that song and its position, then marks only that position as active and rebinds all rows.
 * setActive does the same marking when called from outside. Binding reads active.get(position), so
 * active must be at least as long as songs.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.R;

import java.util.ArrayList;
import java.util.List;

import us.zaped.android.util.log.L;

/**
 * adapter for View holder used to populate any View lister with mp3 files
 */
public class SongsAdapterNowPlaying extends  RecyclerView.Adapter<TextViewHolderNowPlayingLister> {
    private static final String TAG = "SongsAdapterNowPlaying";
    private  SongItemClickedLsitener listener;
    private  List<Song> songs;
    private  ArrayList<Boolean> active;
    private Context context;

    public SongsAdapterNowPlaying(int layoutId, ArrayList<Song> songs, ArrayList<Boolean> active, Context context) {
        this.songs = songs;
        this.active = active;
        this.context = context;
    }
    @Override
    public TextViewHolderNowPlayingLister onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same now-playing layout whatever the constructor receives.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_item_now_playing_song_lister, parent, false);
        return new TextViewHolderNowPlayingLister(v);
    }

    @Override
    public void onBindViewHolder(TextViewHolderNowPlayingLister holder, final int position) {
        final Song song = songs.get(position);
        holder.song.setText(song.getTitle());
        holder.artist.setText(song.getArtistName());
        // try to find the album cover
        try {
            // Cover lookup is skipped for Google Drive and tardis box songs; any failure is only
            // logged.
            if (!"type google drive".equals(song.getType()) &&
                    !"type tardis box".equals(song.getType())) {
                song.getAlbumCover(context, holder.icon);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The indicator is set in both cases because holders are reused.
        if (active.get(position)) {
            holder.nowPlayingIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.nowPlayingIndicator.setVisibility(View.GONE);
        }

        // add click listeners
        holder.song.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener has no null check, so setListener must be called before titles are
                // tapped.
                listener.songItemClicked(songs.get(position), position);
                for (int i = 0; i < active.size(); i++) {
                    if (i == position) {
                        active.set(i, new Boolean(true));
                    } else {
                        active.set(i, new Boolean(false));
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public void setListener(SongItemClickedLsitener listener) {
        this.listener = listener;
    }

    protected void setTinLightFont(TextView textView) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "Raleway-Light.ttf");
        textView.setTypeface(myTypeface);
    }

    public ArrayList<Boolean> getActive() {
        return active;
    }

    public void setActive(int position){
        // Example: position 1 with three flags gives [false, true, false]; a position outside the
        // range clears them all.
        for (int i = 0; i < active.size(); i++) {
            if (i == position) {
                L.d(TAG, "setActive: " + position);
                active.set(i, new Boolean(true));
            } else {
                active.set(i, new Boolean(false));
            }
        }
        notifyDataSetChanged();
    }
}
