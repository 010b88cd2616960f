/*
 * Adds a callback that receives a clicked object and its position.
 */
package com.ixdetor.android.ixdetor.googledrive;

public interface ObjectClickedListener extends ItemClickedListener {
    public void onItemClicked(Object item, int position);
}
