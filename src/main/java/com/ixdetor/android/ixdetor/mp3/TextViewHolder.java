/*
 * Holds the container, icon, text and number views of a list row, looked up once so an adapter can
 * fill them without searching again. A field stays null when the inflated layout has no view with
 * that id.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.R;

/**
 * View holder for a text item in a Recycleview listing
 */
public class TextViewHolder extends RecyclerView.ViewHolder {

    public TextView textView;
    public TextView textViewNumber;
    public RelativeLayout container;
    public ImageView icon;

    public TextViewHolder(View itemView) {
        super(itemView);
        container = (RelativeLayout) itemView.findViewById(R.id.container);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        textView = (TextView) itemView.findViewById(R.id.text);
        textViewNumber = (TextView) itemView.findViewById(R.id.number);
    }
}
