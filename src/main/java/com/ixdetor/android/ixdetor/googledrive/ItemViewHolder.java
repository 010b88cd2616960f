/*
 * Holds the views of one list row, looked up once by id when the holder is built, so binding code
 * can fill them without searching again. A click anywhere on the row goes through onClick to
 * whatever ItemClickListener was set, together with the row's current adapter position.
 */
package com.ixdetor.android.ixdetor.googledrive;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ixdetor.android.ixdetor.R;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageButton more_button;

    public ImageView icon;
    public TextView textTitle;
    public TextView textDetails;
    public TextView textDescription;

    public NetworkImageView thumbnail;

    public TextView textView;
    public TextView textViewNumber;

    private ItemClickListener mItemClickListener;

    public ItemViewHolder(View itemView) {
        super(itemView);

        thumbnail = (NetworkImageView) itemView.findViewById(R.id.thumbnail);

        icon = (ImageView) itemView.findViewById(R.id.icon);
        textTitle = (TextView) itemView.findViewById(R.id.textTitle);
        textDetails = (TextView) itemView.findViewById(R.id.textDetails);
        textDescription = (TextView) itemView.findViewById(R.id.textDescription);

        more_button  = (ImageButton) itemView.findViewById(R.id.more_button);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a row click does nothing.
        if (mItemClickListener != null) {
            // getAdapterPosition gives the row's position at click time, and can be
            // RecyclerView.NO_POSITION while the adapter's data is being updated.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void setmItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View item, int position);
    }
}
