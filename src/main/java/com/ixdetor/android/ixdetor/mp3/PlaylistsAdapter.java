/*
 * Shows a list of playlists as numbered rows in a RecyclerView, with each name stripped of a
 * leading number and drawn in a light font from the app's assets. The list passed in is kept by
 * reference, not copied, so the row count and rows follow it. A tap on a name is passed to the
 * listener given through setListener, which has to be set before the first tap, and then all rows
 * are rebound.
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
import com.ixdetor.android.tardisboxnet.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsAdapter extends RecyclerView.Adapter<TextViewHolder> {

    private List<Playlist> playlists;
    private PlaylistItemClickedLsitener listener;
    private Context context;

    public PlaylistsAdapter(ArrayList<Playlist> playlists, Context context) {
        this.playlists = playlists;
        this.context = context;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item, parent, false);
        return new TextViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, final int position) {
        String playlistName = playlists.get(position).getName().trim();
        holder.textView.setText(getNameClean(playlistName));
        // Row numbers start at 1, so position 0 shows "1".
        holder.textViewNumber.setText((position+1)+"");
        setTinLightFont(holder.textView);
        holder.textView.setTextColor(Color.parseColor("#f1f1f1"));

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.playlistItemClicked(playlists.get(position),position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public void setListener(PlaylistItemClickedLsitener listener) {
        this.listener = listener;
    }


    /**
     * Unlike Song.getNameClean, both rules run in turn, and there is no hyphen rule. For "1.2
     * Mix.x" the dot rule removes "1." giving "2 Mix.x", and the space rule then removes "2 "
     * giving "Mix.x". A prefix that doesn't parse as an int leaves the name unchanged.
     */
    String getNameClean(String name){
        if ((name.indexOf('.') > -1 && name.indexOf('.') != name.lastIndexOf('.')) ){    //need. to have two dots -- one to know the is a #. and two to know there are more dots
            try{                                                                         //file could be called test1.2.3 so 3 wouldn't be valid
                Integer.parseInt(name.substring(0, name.indexOf('.')));
                name = name.substring( name.indexOf('.')  +1);                      //remove the number and dot
            }catch (Exception e){

            }
        }
        if (name.indexOf(' ')>-1) {    //if there is a space, check to see if was just a number
            try{
                Integer.parseInt(name.substring(0, name.indexOf(' ')));
                name = name.substring( name.indexOf(' ') +1);                      //remove the number and space
            }catch (Exception e){

            }
        }

        return name;
    }

    protected void setTinLightFont(TextView textView) {
        // The typeface is read from the asset file each time a row is bound.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "Raleway-Light.ttf");
        textView.setTypeface(myTypeface);
    }

}
