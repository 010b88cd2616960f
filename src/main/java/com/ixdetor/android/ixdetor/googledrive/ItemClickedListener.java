/*
 * Callback for a clicked string item and its list position.
 */
package com.ixdetor.android.ixdetor.googledrive;

public interface ItemClickedListener {

    public void onItemClicked(String item, int position);

}
