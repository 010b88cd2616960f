/*
 * Gives each row of a RecyclerView the same margin on all four sides, read once from a dimension
 * resource.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixdetor.android.ixdetor.R;

/**
 * Puts the same margin around every row of a music list.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    public MarginDecoration(Context context) {
        margin = context.getResources().getDimensionPixelSize(R.dimen.mp3_item_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each row adds its own margin, so with 8px two neighbouring rows sit 16px apart and the
        // outer rows sit 8px from the edges.
        outRect.set(margin, margin, margin, margin);
    }
}
