/*
 * Shows songs as numbered rows and marks one of them as the active song with a pink bold title on
 * a faint white background. Which row is active comes from a list of Booleans held next to the
 * song list, both kept by reference, and a tap or setActive makes exactly one entry true before
 * all rows are rebound. Taps are passed to the listener from setListener, which must be set before
 * the first tap.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.R;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<TextViewHolder> {

    String colorTextSelected="#e324ca";
    String colorText="#ffffff";
    private List<Song> songs;
    /**
     * One flag per song, at the same index; it must be at least as long as songs, as
     * onBindViewHolder reads it at every bound position.
     */
    private ArrayList<Boolean> active;
    private SongItemClickedLsitener listener;
    private Context context;
    
    public SongsAdapter(int songPosition,ArrayList<Song> songs,ArrayList<Boolean> active,Context context) {
        this.songs = songs;
        this.active = active;
        this.context=context;

    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item, parent, false);
        return new TextViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, final int position) {
        // Uses the else-if rules of Song.getNameClean, so "05 Song.mp3" shows as "Song.mp3".
        String songName = songs.get(position).getNameClean().trim();
        holder.textView.setText(songName);
        holder.textViewNumber.setText((position+1)+"");
        setTinLightFont(holder.textView);


        if (active.get(position)) {
            holder.textView.setTextColor(Color.parseColor(colorTextSelected));
            Typeface faceBold = Typeface.createFromAsset(context.getAssets(), "Raleway-Light.ttf");
            holder.textView.setTypeface(faceBold, Typeface.BOLD);
            holder.container.setBackgroundColor(Color.parseColor("#33ffffff"));
        }
        else{
            holder.textView.setTextColor(Color.parseColor(colorText));
            // A null typeface here sets the default font, replacing the light asset font set
            // above, so inactive rows use the default font.
            holder.textView.setTypeface(null, Typeface.NORMAL);
            holder.container.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before the flags change.
                listener.songItemClicked(songs.get(position),position);
                for (int i=0;i<active.size();i++)
                    if (i==position)
                        active.set(i,new Boolean(true)) ;
                    else
                        active.set(i,new Boolean(false)) ;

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

    /**
     * Out-of-range positions set every flag to false.
     */
    public void setActive(int position) {
        for (int i=0;i<active.size();i++)
            if (i==position)
                active.set(i,new Boolean(true)) ;
            else
                active.set(i,new Boolean(false)) ;

        notifyDataSetChanged();
    }
}
