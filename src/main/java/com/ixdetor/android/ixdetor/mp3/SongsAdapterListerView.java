/*
 * Fills a RecyclerView with rows built from JSON strings, and each string is parsed into a Song
 * each time its row is bound. onCreateViewHolder picks a row layout from the adapter's Type.
 * onBindViewHolder parses the entry, wires the click handlers through setUpListeners, then sets
 * texts, icons, the checkbox and the favourite star, based on the Type and the song's own type
 * string. Normal clicks go to the SongItemClickedLsitener callbacks, while in multi-select mode
 * checkbox taps write the updated JSON back through setSong. filter copies the full list into
 * allSongs when no filter is active and rebuilds songs from that copy, so setSong updates both
 * lists while a filter is set. Favourite handling reads the App model, so setApp has to be called
 * before rows with a favourite button are bound.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * adapter for View holder used to populate any View lister with mp3 files
 */
public class SongsAdapterListerView extends  RecyclerView.Adapter<TextViewHolderListerView> {
    private static String TAG = "SongsAdapterListerView";
    /**
     * Receives normal row clicks; mainClickListener calls it without a null check, so it must be
     * set through the third constructor or setListener before rows are tapped in simple mode.
     */
    private  SongItemClickedLsitener listener;
    /**
     * Optional receiver for long presses; it may stay null because the long-click handler checks
     * it first.
     */
    private  SongItemClickedLsitener longClickListener;
    /**
     * Rows currently shown, each one a Song as JSON text; after filter runs this is a new
     * ArrayList rather than the list passed to the constructor.
     */
    private  List<String> songs;
    // unfiltered copy of the songs, used while filtering
    private  List<String> allSongs;
    /**
     * One flag per position; setActive leaves at most one of them true.
     */
    private  ArrayList<Boolean> active;
    private Context context;
    /**
     * Chooses both the row layout in onCreateViewHolder and the branch taken in onBindViewHolder.
     */
    private Type type;
    /**
     * Null until setSelectionMode is called, which behaves like MODE_SIMPLE because the code only
     * compares against MODE_MULTISELECT.
     */
    private SelectionMode selectionMode;
    private App app;
    /**
     * Last criteria given to filter(); null or empty means no filter is active, which decides
     * whether filter() takes a fresh copy and whether setSong also updates allSongs.
     */
    private String filter;
    /**
     * Shown or hidden only by the constructor that receives it, based on the list passed in at
     * that moment.
     */
    View emptyView;

    public enum Type {SONGS, ARTISTS, ALBUMS, PLAYLISTS, FOLDERS, DRIVE, TARDIS, PLAYLISTSMEMBERS, FAVORITES};
    public enum SelectionMode {MODE_SIMPLE, MODE_MULTISELECT};

    public SongsAdapterListerView(ArrayList<String> songs, ArrayList<Boolean> active, Context context, Type type) {
        setSongs(songs);
        this.active = active;
        this.context = context;
        this.type = type;
    }

    /**
     * Shows emptyView when songs is null or empty and hides it otherwise; the view is cast to
     * TextView for the message, so it has to be a TextView.
     */
    public SongsAdapterListerView(ArrayList<String> songs, ArrayList<Boolean> active, Context context, Type type, View emptyView) {
        setSongs(songs);
        this.active = active;
        this.context = context;
        this.type = type;
        setEmptyView(emptyView);
        if (emptyView != null) {
            if (songs != null && songs.size() != 0){
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                ((TextView)emptyView).setText("No items here :(");
            }
        }
    }

    /**
     * Only constructor that also sets the click listener and the App, which the click and
     * favourite handling depend on.
     */
    public SongsAdapterListerView(ArrayList<String> songs, ArrayList<Boolean> active, Context context, Type type, SongItemClickedLsitener listener, App app) {
        setSongs(songs);
        this.active = active;
        this.context = context;
        this.type = type;
        setListener(listener);
        setApp(app);
    }

    @Override
    public TextViewHolderListerView onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // SONGS, DRIVE, TARDIS, PLAYLISTSMEMBERS and FAVORITES all fall through to the generic
        // listitem_songs_locals layout.
        if (type == Type.PLAYLISTS) {
            v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_songs_locals_playlists, parent, false);
        }else if (type == Type.ALBUMS){
            v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_songs_locals_albums, parent, false);
        }else if (type == Type.FOLDERS){
            v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_songs_locals_folders, parent, false);
        }else if (type == Type.ARTISTS){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_songs_locals_artists, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_songs_locals, parent, false);
        }
        return new TextViewHolderListerView(v);
    }

    @Override
    public void onBindViewHolder(TextViewHolderListerView holder, final int position) {
        Song song;
        // A malformed entry returns before anything is set, so the reused holder keeps whatever it
        // showed before.
        try {
            String songAsText = songs.get(position);
            L.d(TAG, "songAsText: " + songAsText);
            song = new Song(new JSONObject(songAsText));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // we need final in order to use song object into an anonymous class
        final Song songF = song;
        // Listeners are attached before the texts; setUpListeners may return early, but binding
        // below always continues.
        setUpListeners(holder, position, songF);

        String songAsText = songs.get(position);
        if (holder.artist != null) {
            // Both text views carry the row's raw JSON string as their tag.
            holder.artist.setTag(songAsText);
        }
        holder.song.setTag(songAsText);
        // Holders are reused, so the icon is reset to the default first; the album cover lookup
        // below may then replace it.
        holder.icon.setImageResource(R.drawable.ic_artist_player_icon);
        // A back row hides the artist and the favourite button, so they are shown again here.
        if (holder.artist != null) holder.artist.setVisibility(View.VISIBLE);
        if (holder.icon2 != null) holder.icon2.setVisibility(View.VISIBLE);
        // try to find the album cover
        try {
            // Cover lookup is skipped for Google Drive and tardis box songs; any exception from it
            // leaves the default icon in place.
            if (!"type google drive".equals(song.getType()) &&
                    !"type tardis box".equals(song.getType())) {
                song.getAlbumCover(context, holder.icon);
            }
        } catch (Exception e) {
            // IGNORE
        }
        String artistName = song.getArtistName();
        String track = song.getTrack();
        String title = song.getTitle();
        String fileName = song.getName(); // file name

        // set plylist menu look alike to be the same as song Folder view
        if (type == Type.PLAYLISTS) {
            // holder.artist is used here without a null check, so the playlist layout needs an
            // artist view.
            holder.artist.setVisibility(View.GONE);
            holder.icon.setImageResource(R.drawable.ic_playlist);
        }

        // A "back" row gets a type-specific caption and back icon; with other Types, such as
        // SONGS, only the checkbox is hidden.
        if ("back".equals(song.getType())) { // 'back' board
            if (type == Type.PLAYLISTS || type == Type.PLAYLISTSMEMBERS) {
                holder.icon.setImageResource(R.drawable.ic_mp3_back);
                holder.song.setText("BACK TO ALL PLAYLISTS");
                if (holder.artist != null) {
                    holder.artist.setVisibility(View.GONE);
                }
                // Hiding icon2 is wrapped so that a layout without it does not stop the bind.
                try {
                    holder.icon2.setVisibility(View.GONE);
                } catch (Exception e) {
                    // IGNORE
                }
            }else if (type == Type.ALBUMS) {
                holder.icon.setImageResource(R.drawable.ic_mp3_back);
                holder.song.setText("BACK TO ALL ALBUMS");
                holder.artist.setVisibility(View.GONE);
            } else if (type == Type.ARTISTS) {
                holder.icon.setImageResource(R.drawable.ic_mp3_back);
                holder.song.setText("BACK TO ALL ARTISTS");
            } else if (type == Type.FOLDERS) {
                holder.icon.setImageResource(R.drawable.ic_mp3_back);
                holder.song.setText("BACK TO ALL FOLDERS");
                holder.artist.setVisibility(View.GONE);
            }
            if (holder.selected != null) {
                // The back row never shows a checkbox, even in multi-select mode where
                // setUpListeners made it visible.
                holder.selected.setVisibility(View.GONE);
            }

        } else if (type == Type.ALBUMS) {
            // Album rows show the album name as the title and the artist as the second line.
            holder.song.setText(song.getName());
            holder.artist.setText(song.getArtistName());
            holder.icon.setImageResource(R.drawable.ic_mp3_album);
            if (holder.selected != null) {
                holder.selected.setChecked(song.isSelected());
            }
        } else if (type == Type.ARTISTS) {
            holder.song.setText(song.getName());
            holder.icon.setImageResource(R.drawable.ic_artist_player_icon);
            if (holder.selected != null) {
                holder.selected.setChecked(song.isSelected());
            }
        } else if ("folders2".equals(song.getType())) { // 'folder directory listing' board
            holder.artist.setText(fileName);
            holder.icon.setImageResource(R.drawable.ic_mp3_folder);
            holder.song.setText(song.getDirectoryName());
            if (holder.selected != null) {
                holder.selected.setChecked(song.isSelected());
            }

        } else if (TextUtils.isEmpty(artistName) || TextUtils.isEmpty(track)) {
            // set selected checked status
            if (holder.selected != null) {
                holder.selected.setChecked(song.isSelected());
            }

            // Example: with artist "", track "3" and title "Intro", the row shows "Intro" with
            // "<unknown>" as the artist; if the title is also empty, it shows the file name with
            // "<unknown>" as the title.
            if (!TextUtils.isEmpty(title)) {
                holder.artist.setText("<unknown>");
                holder.song.setText(title);
                // Single-line mode is set in both branches because a reused holder keeps the
                // setting from its previous row.
                holder.artist.setSingleLine(false);
            } else {
                holder.artist.setText(fileName);
                holder.artist.setSingleLine(true);
                holder.song.setText("<unknown>");
            }

            setFavoriteIcon(holder, songF);

        } else { // normal artist author board
            // set selected checked status
            if (holder.selected != null) {
                holder.selected.setChecked(song.isSelected());
            }

            holder.artist.setText(artistName);
            holder.song.setText(title);
            setFavoriteIcon(holder, songF);

        }
    }

    /**
     * Host all listener to itemView
     * @param holder instance of {@link TextViewHolderListerView} created by Recyclerview
     * @param position index of this holder in context of the adapter
     * @param songF {@link Song} model instance to be rendered using this holder
     */
    private void setUpListeners(final TextViewHolderListerView holder, final int position,
                                final Song songF) {

        // In multi-select mode only the checkbox gets a listener. A tap stores the selection back
        // into the current list at the bound position, and into allSongs while a filter is active.
        if (holder.selected != null && selectionMode == SelectionMode.MODE_MULTISELECT) {
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the checkbox after the tap has already toggled it, then stores the new
                    // state through setSong at the position captured at bind time.
                    songF.setSelected(holder.selected.isChecked());
                    try {
                        setSong(position, songF.toJSONObject().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (holder.selected != null) {
                holder.selected.setVisibility(View.GONE);
            }
            // --------------- normal mode
            View.OnClickListener mainClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        L.d(TAG, "mainClickListener: clicked on a song" +
                                type + " " + songF.toJSONObject().toString(4));
                    } catch (JSONException e) {
                    }
                    // After the callback, every row is rebound so that any state the listener
                    // changed is redrawn.
                    listener.songItemClicked(songF, position);
                    notifyDataSetChanged();
                }
            };
            View.OnLongClickListener longClickListenerImple = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.songItemClicked(songF, position);
                    }
                    // Returns true so the long press is consumed even when no long-click listener
                    // is set.
                    return true;
                }
            };

            // add click listeners
            if (type == Type.PLAYLISTS || type == Type.ARTISTS || type == Type.ALBUMS || type == Type.FOLDERS) {
                // For these four Types only the container is clickable; the check below never
                // matches one of them, so the method returns here and sub-container, icon and
                // favourite handlers are never attached.
                holder.container.setOnClickListener(mainClickListener);
                holder.container.setOnLongClickListener(longClickListenerImple);

                if (type != Type.SONGS && type != Type.PLAYLISTSMEMBERS) {
                    return;
                }
            }

            // song items also get the listeners on their sub-container
            if (songF.getType().equalsIgnoreCase("songs") || songF.getType().equalsIgnoreCase("type tardis box")) {
                // Only song and tardis box rows also react on their sub-container.
                holder.optSubcontainer.setOnClickListener(mainClickListener);
                holder.optSubcontainer.setOnLongClickListener(longClickListenerImple);
            }

            // Tapping the icon acts the same as tapping the row.
            holder.icon.setOnClickListener(mainClickListener);

            // favourite button
            if (holder.icon2 != null) {
                holder.icon2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Favourites are keyed by the song's full path and store its JSON; the
                        // star icon is switched to match the new state.
                        if (app.getModel().getFavouriteSongs().containsKey(songF.getFullPath())) {
                            holder.icon2.setImageResource(R.drawable.ic_favorites_48);
                            app.getModel().getFavouriteSongs().remove(songF.getFullPath());
                        } else {
                            try {
                                app.getModel().getFavouriteSongs().put(songF.getFullPath(), songF.toJSONObject().toString());
                                holder.icon2.setImageResource(R.drawable.ic_favorites_active_48);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Set up favorite icon on each song model.
     * @param holder holder to copy favorite data to
     * @param songF {@link Song} to check for favorite value.
     */
    private void setFavoriteIcon(TextViewHolderListerView holder, Song songF) {
        if (holder.icon2 != null) {
            // Because the state is read from the favourites map on each bind, a star toggled by
            // the click handler stays correct after the row is rebound.
            if (app.getModel().getFavouriteSongs().containsKey(songF.getFullPath())) {
                holder.icon2.setImageResource(R.drawable.ic_favorites_active_48);
                L.d(TAG, "set active: " + songF.toString());
            } else {
                holder.icon2.setImageResource(R.drawable.ic_favorites_48);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the possibly filtered list, not allSongs.
        return songs.size();
    }

    public void setListener(SongItemClickedLsitener listener) {
        this.listener = listener;
    }

    protected void setTinLightFont(TextView textView) {
        // Loads the typeface from assets on every call.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "Raleway-Light.ttf");
        textView.setTypeface(myTypeface);
    }

    public ArrayList<Boolean> getActive() {
        return active;
    }

    public void setActive(int position){
        // Example: position 2 with four flags gives [false, false, true, false]; a position
        // outside the range sets all flags to false. Every row is then rebound.
        for (int i = 0; i < active.size(); i++) {
            if (i == position) {
                active.set(i, new Boolean(true));
            } else {
                active.set(i, new Boolean(false));
            }
        }
        notifyDataSetChanged();
    }

    public List<String> getSongs() {
        // Returns the live list, which is the filtered one while a filter is active.
        return songs;
    }

    /**
     * Replaces the song at position in the shown list and, while a filter is active, the same
     * song in allSongs, so the change is still there when the filter is cleared.
     */
    public void setSong(int position, String songAsText) {
        // The matching entry in allSongs is found with indexOf(old), so identical JSON strings
        // resolve to the first match; if old is not in allSongs, indexOf gives -1 and set throws.
        String old = songs.set(position, songAsText);
        if (!TextUtils.isEmpty(filter)) {
            allSongs.set(allSongs.indexOf(old), songAsText);
        }
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setLongClickListener(SongItemClickedLsitener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public void setFilter(String filter) {
        // Only records the text; filtering happens in filter(), which calls this at its end.
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Copy from on list t other.
     *
     * @param dest
     * @param org
     */
    void copy(List<String> dest, List<String> org) {
        // Appends to dest without clearing it.
        for (String e: org) {
            dest.add(e);
        }
    }

    /**
     * Filters the songs by name, keeping an unfiltered copy for resetting the list.
     */

    public void filter(String criteria) {
        L.i(TAG, "filter(): criteria: " + criteria + " filter: " + filter);
        // store copy of all values before doing any filtering
        if (TextUtils.isEmpty(filter)) { // first filtering
            allSongs = new ArrayList<>();
            copy(allSongs, songs);
        }
        if (TextUtils.isEmpty(criteria)) { // reset list
            // Empty criteria restore the full list and also clear filter, so the next filter takes
            // a fresh copy.
            songs = new ArrayList<>();
            copy(songs, allSongs);
        } else {
            songs = new ArrayList<>();
            for (String songText: allSongs) {
                try {
                    Song song = new Song(new JSONObject(songText));
                    // Matches the song name case-insensitively anywhere in the name, so "Rock
                    // Anthem" matches "ro"; entries that fail to parse are left out of the result
                    // but stay in allSongs.
                    if (song.getName().toLowerCase().contains(criteria.toLowerCase())) {
                        songs.add(songText);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        notifyDataSetChanged();
        setFilter(criteria);
    }

    public void setSongs(List<String> songs) {
        // Replaces the reference without refreshing the view or allSongs; if a filter is active,
        // allSongs still holds the earlier full list.
        this.songs = songs;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public View getEmptyView() {
        return emptyView;
    }
}
