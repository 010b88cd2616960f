/*
 * Browses a Dropbox account folder by folder inside a fragment and hands the mp3 files of the
 * current folder to the song player as a playlist. A stack of folder IDs marks where the user is:
 * tapping a folder row pushes its ID and metadata, the back button pops one, and each change calls
 * refreshResults, which lists the top folder on a background task. That task caches every listing
 * by its lower-case path, so play can rebuild the playlist from the cache without another request.
 * onPostExecute fills one adapter, created for the first listing with entries and refreshed after
 * that, and shows the activity's floating play button when the listing holds a name ending in
 * .mp3. Listing starts when the fragment becomes visible, the device is online,
 * FilesActivity.isConnected agrees and an access token is present.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.dropbox.DropboxClientFactory;
import com.ixdetor.android.ixdetor.dropbox.FilesActivity;
import com.ixdetor.android.ixdetor.dropbox.PicassoClient;
import com.ixdetor.android.ixdetor.dropbox.UserActivity;
import com.ixdetor.android.ixdetor.googledrive.ObjectClickedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import us.zaped.android.util.log.L;

public class FragmentDropboxMp3Lister extends Fragment {
    /**
     * Set by each listing in getDataFromApi and read in onPostExecute: true when any entry, folder
     * or file, has a name ending in ".mp3" in any letter case. AsyncTask runs onPostExecute after
     * doInBackground returns, so the read sees the flag from the same listing.
     */
    boolean hasMp3File = false;


    private static final String TAG = FragmentDropboxMp3Lister.class.getSimpleName();

    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/drive.metadata.readonly",
            "https://www.googleapis.com/auth/drive.readonly"
    };

    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards to it only
     * while it is set.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private TextView mOutputText;
    /**
     * Stack of folder IDs whose last element is the folder being shown; folder taps push and the
     * back button pops. getDataFromApi pushes the empty path when the top cannot be resolved, so
     * not every entry here is a key of folderDetails.
     */
    private ArrayList<String> folders = new ArrayList<>();
    // hashmap: folder path - files in the folder
    private HashMap<String, ListFolderResult> foldersItems = new HashMap<>();
    // hashmap: folderId - FolderMetadata
    private HashMap<String, FolderMetadata> folderDetails = new HashMap<>();


    public FragmentDropboxMp3Lister() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle, which the framework keeps when it recreates the
     * fragment through the empty constructor; onCreate reads them back.
     */
    public static FragmentDropboxMp3Lister newInstance(String param1, String param2) {
        FragmentDropboxMp3Lister fragment = new FragmentDropboxMp3Lister();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_dropbox_mp3_lister, container, false);

        // The back button stays hidden until the first listing arrives.
        view.findViewById(R.id.backButton).setVisibility(View.GONE);

        // Status line for errors and empty results; setUserVisibleHint and the task write to it,
        // so they rely on this view already existing.
        mOutputText = (TextView) view.findViewById(R.id.textView10);

        String accessToken = FilesActivity.getAccessToken(getActivity());
        L.d(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "empty" : "present"));
        // Shows the not-connected panel when no Dropbox access token is stored; onPreExecute hides
        // it again once a listing starts.
        if (TextUtils.isEmpty(accessToken)) {
            view.findViewById(R.id.notConnected).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.notConnected).setVisibility(View.GONE);
        }
        Button backButton = (Button) view.findViewById(R.id.backButton);
        Button connectButton = (Button) view.findViewById(R.id.connectButton);

        view.findViewById(R.id.progressBar3).setVisibility(View.GONE);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens UserActivity to sign in, tagging the intent so that activity can tell
                // where it was opened from.
                Intent i = new Intent(getActivity(), UserActivity.class);
                i.putExtra("referal", "mp3 fragment");
                getActivity().startActivity(i);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    L.v(TAG, "backButtonClicked " + folders.size() + " " + folders.toString());
                    // With an empty stack, remove(-1) throws and the catch below hides the back
                    // button instead of listing. Otherwise popping makes the previous folder
                    // current; for example, stack [A, B] becomes [A] and refreshResults lists A
                    // again.
                    folders.remove(folders.size() - 1);

                    L.v(TAG, "backButtonClicked folder removed" + folders.size() + " " + folders.toString());
                    refreshResults();
                } catch (Exception ex) {
                    getView().findViewById(R.id.backButton).setVisibility(View.GONE);
                }
            }
        });
        return view;
    }


    /**
     * Built by the first onPostExecute that has entries and reused afterwards, so the click
     * listener and RecyclerView setup happen once.
     */
    private ItemsAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();


    }


    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        // Online means an active network exists and reports itself connected; with no active
        // network getActiveNetworkInfo returns null and the result is false.
        ConnectivityManager connMgr =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts must implement the interface; attaching to any other context fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Lists only when the page becomes visible. Being offline shows a message, while being
        // online but not connected to Dropbox leaves the screen unchanged.
        if (isVisibleToUser) {
            if (isDeviceOnline()) {
                if (FilesActivity.isConnected(getActivity())) {
                    refreshResults();
                }
            } else {
                mOutputText.setText("No internet connection!");
            }
        }
    }

    /**
     * Entry point for every listing: the first view, each folder tap and each back press.
     */
    public void refreshResults() {
        L.d(TAG,"refreshResults()");

        if (isDeviceOnline()) {

            // The client is initialised again from the stored token on each call before the task
            // starts; with an empty token nothing is listed and no message is shown.
            String accessToken = FilesActivity.getAccessToken(getActivity());
            if (!TextUtils.isEmpty(accessToken)) {
                // Initialize Dropbox
                DropboxClientFactory.init(accessToken);
                PicassoClient.init(getActivity().getApplicationContext(), DropboxClientFactory.getClient());
                // A new task is created for each call because an AsyncTask can be executed only
                // once.
                new MakeRequestTask().execute();
            }


        } else {
            mOutputText.setText("No network connection available.");
        }
    }

    /**
     * One listing request: onPreExecute shows the spinner, doInBackground lists the top folder,
     * then either onPostExecute shows the entries or, after an exception, onCancelled shows the
     * error.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, ListFolderResult> {
        private Drive mService = null;
        private Exception mLastError = null;

        public MakeRequestTask() {
        }

        /**
         * Background task to call the Dropbox API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected ListFolderResult doInBackground(Void... params) {
            // Any exception is kept in mLastError and the task cancels itself, so the framework
            // calls onCancelled instead of onPostExecute and the error is reported there.
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Lists the entries of the current Dropbox folder.
         *
         * @return the folder listing.
         * @throws IOException
         */
        private ListFolderResult getDataFromApi() throws JSONException, ClientProtocolException, IOException, DbxException {
            // The path stays empty unless the top folder ID has stored metadata. An empty stack
            // makes get(-1) throw, and an ID without details gives null metadata; in both cases
            // the catch pushes the empty path onto the stack and that path is listed.
            String folder ="";
            try {
                String folderID = folders.get(folders.size() - 1);


                FolderMetadata metadata = folderDetails.get(folderID);

                folder = metadata.getPathLower();
            }catch (Exception ignored){
                folders.add(folder);
            }
            L.d(TAG, "getting details for path " + folder);
            // Get files and folder metadata from the current Dropbox directory
            ListFolderResult result = DropboxClientFactory.getClient().files().listFolder(folder);

            List<Metadata> entries = result.getEntries();
            // Reset before the scan so the flag from the previous folder does not carry over.
            hasMp3File = false;
            for(Metadata m : entries){
                // Entries without a name are only logged and never set the flag.
                if (TextUtils.isEmpty(m.getName()))
                L.d(TAG, "m.getName() is null");
                else{
                    if (m.getName().toLowerCase().endsWith(".mp3")){
                        hasMp3File = true;
                        L.v(TAG, "hasMp3" + hasMp3File + " " + m.getName() + " " + m.getPathDisplay());
                    }else{
                        L.v(TAG, "hasMp3" + hasMp3File + " " + m.getName() + " " + m.getPathDisplay());
                    }
                }
            }

            // Cached under the same lower-case path that play looks up, so the player can be fed
            // from this listing without another request.
            foldersItems.put(folder, result);
            return result;

        }

        @Override
        protected void onPreExecute() {
            // Clears the previous message and hides the not-connected panel before the spinner
            // appears.
            mOutputText.setText("");
            getView().findViewById(R.id.notConnected).setVisibility(View.GONE);
            getView().findViewById(R.id.progressBar3).setVisibility(View.VISIBLE);
        }

        /**
         * Label for the back button: the name of the folder on top of the stack. When that cannot
         * be resolved, because the stack is empty or its top is the empty path pushed by
         * getDataFromApi, it hides the back button and returns a fixed prompt.
         */
        String getFoldersAsString() {
            String s;
            try {
                String folderID = folders.get(folders.size() - 1);

                FolderMetadata folderMetadata = folderDetails.get(folderID);
                s = folderMetadata.getName();
            } catch (Exception ignored) {
                getView().findViewById(R.id.backButton).setVisibility(View.GONE);
                s = "GO TO AN UPPER LEVEL";
            }

            return s;
        }

        @Override
        protected void onPostExecute(ListFolderResult output) {
            // Left while loading: there is no view to show the result in.
            if (getView() == null) return;
            getView().findViewById(R.id.progressBar3).setVisibility(View.GONE);

            // Null output and a listing with no entries both show this message, with the stored
            // error text added when there is one.
            if (output == null || output.getEntries() == null || output.getEntries().size() == 0) {
                if (mLastError != null) {
                    mOutputText.setText("No results returned. " + mLastError.getMessage());
                } else {
                    mOutputText.setText("No results returned. ");
                }
            }
            // An empty folder is shown like any other: no rows, no play button, its way back up.
            if (output != null && output.getEntries() != null) {

                getView().findViewById(R.id.recycler).setVisibility(View.VISIBLE);
                // Made visible before getFoldersAsString runs, so that method can still hide the
                // button when the current folder has no stored details.
                getView().findViewById(R.id.backButton).setVisibility(View.VISIBLE);

                // The listing goes through FilesActivity.sort before the adapter receives it.
                FilesActivity.sort(output);
                ((Button) getView().findViewById(R.id.backButton)).setText("UP to " + getFoldersAsString());
                if (adapter == null) {
                    adapter = new ItemsAdapter(output, getActivity().getApplicationContext());

                    // Folder taps push the folder's ID and store its metadata so getDataFromApi
                    // and getFoldersAsString can resolve its path and name, then list it; tapped
                    // mp3 files play with that file as the starting song; other entries are only
                    // logged.
                    adapter.setListener(new ObjectClickedListener() {

                        @Override
                        public void onItemClicked(String s, int position) {


                        }

                        @Override
                        public void onItemClicked(Object s, int position) {
                            L.d(TAG, "ObjectitemClicked ... " + position);
                            if (s instanceof Metadata) {
                                Metadata f = (Metadata) s;
                                if (f instanceof FolderMetadata) {
                                    L.d(TAG, "ObjectitemClicked ... refreshResults() isFolder: " + ((FolderMetadata)f).getId() + " position: " + position);
                                    folders.add(((FolderMetadata)f).getId());
                                    L.d(TAG, "ObjectitemClicked ... added new folder " + ((FolderMetadata)f).getId() + " " + folders.toString());
                                    folderDetails.put(((FolderMetadata)f).getId(), (FolderMetadata)f);
                                    refreshResults();
                                } else if (f.getName().toLowerCase().endsWith(".mp3")) {
                                    L.d(TAG, "ObjectitemClicked ... play " + position);
                                    play((FileMetadata) f);
                                } else {
                                    L.d(TAG, "ObjectitemClicked ... else " + position);
                                }
                            } else {
                                L.d(TAG, "ObjectitemClicked ... item is not a File" + position);
                            }


                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recycler);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                    recyclerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                } else {
                    // Later listings keep the adapter and its listener and only swap the entries.
                    adapter.setItems(output);
                }
                // The button lives in the host activity's layout, not in this fragment; it plays
                // the current folder from its first song because play receives null.
                if (hasMp3File) {
                    FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                    fab.setImageResource(android.R.drawable.ic_media_play);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            play(null);
                        }
                    });
                    getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
                } else {
                    getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
                }

            }
        }

        @Override
        protected void onCancelled() {
            // As in onPostExecute, the fragment's view may already be gone, so the spinner is
            // hidden only when the view exists.
            if (getView() != null) {
                getView().findViewById(R.id.progressBar3).setVisibility(View.GONE);
            }
            if (mLastError != null) {
                // A recoverable Google auth error launches its own resolution screen under
                // REQUEST_AUTHORIZATION; every other error shows its message.
                if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    mOutputText.setText("The following error occurred:\n"
                            + mLastError.getMessage());
                }
            } else {
                mOutputText.setText("Request cancelled.");
            }
        }
    }


    /**
     * Builds a playlist from the mp3 files of the cached listing for the current folder and starts
     * the player at the chosen song. With an empty folder stack, or before the current folder's
     * listing has arrived, nothing is played.
     */
    private void play(FileMetadata file) {

        L.d(TAG, "play() playAll " + folders.size() + " " + foldersItems.size());
        if (folders.size() == 0) {
            L.d(TAG, "play() playAll " + folders.size() + "!!! folder size == 0");
        } else {
            ListFolderResult result;
            try {
                // The top folder's metadata gives the cache key; when the ID has no stored
                // details, the lookup throws and the listing cached under the empty path is used
                // instead.
                String folderID = folders.get(folders.size() - 1);


                FolderMetadata metadata = folderDetails.get(folderID);

                String folder = metadata.getPathLower();
                result = foldersItems.get(folder);
            } catch (Exception ignored) {
                result = foldersItems.get("");
            }
            if (result == null) return;


            // Only file entries whose name ends in ".mp3" in any case join the playlist, in
            // listing order. Example: entries [folder A, x.mp3, notes.txt, y.mp3] with file y.mp3
            // give songs x (id 0) and y (id 1) and songPosition 1; with file null, or an ID that
            // is not found, songPosition stays 0.
            ArrayList<Song> playList = new ArrayList<>();
            int position = 0;
            int count = 0;
            int songPosition = 0;
            L.v(TAG, "play() loading:  " + result.getEntries().size());
            for (int i = 0; i < result.getEntries().size(); i++) {
                Metadata f = result.getEntries().get(i);
                L.v(TAG, "play() playAll cheking " + f.toString());
                if (f instanceof FileMetadata && f.getName().toLowerCase().endsWith(".mp3")) {
                    Song s = new Song();
                    s.setId(position);
                    position++;

                    s.setName(f.getName());
                    s.setPath(((FileMetadata) f).getPathLower());
                    s.setFullPath(s.getPath());
                    s.setType("type dropbox");
                    // The attachment holds the Dropbox file ID, while path and full path both hold
                    // the lower-case path.
                    s.setAttachment(((FileMetadata) f).getId());

                    playList.add(s);
                    if (file != null && file.getId().equals((((FileMetadata) f).getId()))) {
                        songPosition = count;
                    }
                    count++;
                    L.v(TAG, "play() playAll adding to the current play list: " + f.toString());
                    L.v(TAG, "play() playAll adding to the current play list: " + s.toString());
                }

            }
            L.d(TAG, "play() try to play: songPosition: " + songPosition + " from size:" + playList.size()
                    + " playing: " + ((playList.size() > 0) ? playList.get(0) : "empty song list"));

            Intent intent = new Intent(getActivity(), ActivitySongPlayerLister2.class);
            // The songs travel as strings made by Song.toStringArrayList, together with the start
            // index and a flag set to true under the FORCETOPLAY key.
            intent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(playList));
            intent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
            intent.putExtra("com.ixdetor.android.FORCETOPLAY", true);
            startActivity(intent);
        }
    }
    private void dbPlay(Context context, String path) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String accessToken = FilesActivity.getAccessToken(getActivity());
        headers.put("Authorization", "Bearer " + accessToken);

        // Dropbox-API-Arg carries the JSON-serialized path of the file to download
        headers.put("Dropbox-API-Arg", "{\"path\": \"/01-jay-z-all_black_everything_(intro).mp3\"}");
        MediaPlayer player;
        player = new MediaPlayer();
        player.setDataSource(context, Uri.parse("https://content.dropboxapi.com/2/files/download"), headers);
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                player.start();
            }
        });
    }

    /**
     * Shows one row per entry of a ListFolderResult and reports row taps to the listener given
     * through setListener.
     */
    public class ItemsAdapter extends RecyclerView.Adapter<TextViewHolder> {

        private Context context;
        private ListFolderResult items;
        private ObjectClickedListener listener;

        public ItemsAdapter(ListFolderResult items, Context context) {
            //set the items and context here
            this.items = items;
            this.context = context;
        }

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycle_item_tardis_mp3_lister, viewGroup, false);
            return new TextViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, final int position) {
            // Any failure while binding, such as a position past the entries, is printed and the
            // row keeps whatever it showed before.
            try {
                final Metadata file = items.getEntries().get(position);
                String songName = file.getName();

                holder.textView.setText(songName);
                // Row numbers are one-based: position 0 shows "1".
                holder.textViewNumber.setText("" + (position + 1));
                setTinLightFont(holder.textView);
                // The icon is chosen by type first, then by a ".mp3" name ending in any case, with
                // a generic icon for everything else.
                if (file instanceof FolderMetadata) {
                    holder.icon.setImageResource(R.drawable.ic_mp3_folder);
                } else if (file.getName().toLowerCase().endsWith(".mp3")){
                    holder.icon.setImageResource(R.drawable.ic_artist_player_icon);
                }else{
                    holder.icon.setImageResource(R.drawable.ic_unknown_file_icon);
                }
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped entry and its position go to the listener, and then every row
                        // is rebound.
                        listener.onItemClicked(file, position);
                        notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ListFolderResult getItems() {
            return items;
        }

        @Override
        public int getItemCount() {
            int size = 0;
            try {
                // With no listing set, the exception is printed and the count stays 0, so the list
                // shows no rows.
                size = items.getEntries().size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return size;
        }

        public void setItems(ListFolderResult items) {
            // Replaces the whole listing and redraws every row.
            this.items = items;
            notifyDataSetChanged();
        }

        public void setListener(ObjectClickedListener listener) {
            this.listener = listener;
        }

        protected void setTinLightFont(TextView textView) {
        }

        String getNameClean(String songName) {
            return songName;
        }
    }


    /**
     * Contract the host activity must implement; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Request code sent with the auth resolution intent in onCancelled.
     */
    private static final int REQUEST_AUTHORIZATION = 1001;

    private static final String PREF_ACCOUNT_NAME = "accountName";
    private final String PLUS_ONE_URL = "http://developer.android.com";
    private static final int PLUS_ONE_REQUEST_CODE = 0;
}
