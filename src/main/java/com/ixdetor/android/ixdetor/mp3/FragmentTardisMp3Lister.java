/*
 * Browses a remote user's file tree one folder at a time and hands the MP3 files of the shown
 * folder to a player screen. The folders list works as a stack of folder ids: a folder click
 * pushes an id, the back button pops one, and either change calls refreshResults. That starts a
 * MakeRequestTask, which fetches the top folder's listing off the UI thread, caches it in
 * foldersItems, and in onPostExecute binds it to ItemsAdapter and shows or hides the back and play
 * buttons. play rebuilds a song list from the cached listing of the current folder and starts
 * ActivitySongPlayerLister2.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;
import com.ixdetor.android.ixdetor.googledrive.ObjectClickedListener;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragmentTardisMp3Lister#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FragmentTardisMp3Lister extends Fragment  {

    /**
     * Status line for the user; cleared before each load and filled with empty-result, error,
     * cancellation or offline messages.
     */
    private TextView mOutputText;
    private static final String TAG = FragmentTardisMp3Lister.class.getSimpleName();
    private static final int PLUS_ONE_REQUEST_CODE = 0;

    // The URL to +1.  Must be a valid URL.
    private final String PLUS_ONE_URL = "http://developer.android.com";

    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/drive.metadata.readonly", "https://www.googleapis.com/auth/drive.readonly" };



    /**
     * Folder ids from the root down to the folder on screen; the last element is what gets loaded,
     * and "0" is the root id that getDataFromApi pushes when the list is empty.
     */
    private ArrayList<String> folders = new ArrayList<>();

    /**
     * Listing cache keyed by folder id, written after every successful fetch and read by play to
     * find the current folder's files.
     */
    private HashMap<String, UserFiles> foldersItems = new HashMap<>();
    /**
     * File entries of folders the user has opened, keyed by id, used only to label the back
     * button; the root "0" is never put here.
     */
    private HashMap<String, File> folderDetails = new HashMap<>();
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created on the first load that returns a listing; later loads only swap its data.
     */
    private ItemsAdapter adapter;
    /**
     * Whether the last fetched folder holds at least one MP3; set on the background thread and
     * read in onPostExecute to show or hide the play button.
     */
    boolean hasMp3File = false;

    public FragmentTardisMp3Lister() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentTardisMp3Lister.
     */
    // TODO: Rename and change types and number of parameters
    public static FragmentTardisMp3Lister newInstance(String param1, String param2) {
        // Parameters go into the arguments bundle, which the framework keeps when it recreates the
        // fragment, and onCreate reads them back.
        FragmentTardisMp3Lister fragment = new FragmentTardisMp3Lister();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_fragment_tardis_mp3_lister, container, false);

        // Back stays hidden until a load shows a folder below the root.
        root.findViewById(R.id.backButton).setVisibility(View.GONE);
        mOutputText = (TextView) root.findViewById(R.id.textView10);
        final Button backButton = (Button) root.findViewById(R.id.backButton);

        // Hidden until MakeRequestTask.onPreExecute shows it for a running load.
        root.findViewById(R.id.progressBar3).setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Dropping the last id makes its parent the current folder, e.g. ["0","a","b"]
                    // becomes ["0","a"] and "a" is reloaded. From ["0"] the list becomes empty,
                    // and getDataFromApi pushes "0" again; on an already empty list remove(-1)
                    // throws and the catch only hides the button.
                    folders.remove(folders.size() - 1);
                    refreshResults();
                }catch(Exception e){
                    getView().findViewById(R.id.backButton).setVisibility(View.GONE);
                }
            }
        });

        return root;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Checks whether the device currently has a network connection.
     * @return true if an active network is connected; false otherwise.
     */
    private boolean isDeviceOnline() {
        // Needs an attached activity for the system service lookup.
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * An asynchronous task that loads the files of the current folder.
     * Placing the network calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, UserFiles> {
        private Drive mService = null;
        /**
         * Exception caught in doInBackground, read by onPostExecute and onCancelled to build the
         * message.
         */
        private Exception mLastError = null;

        public MakeRequestTask() {
        }

        /**
         * Background task to fetch the folder listing.
         * @param params no parameters needed for this task.
         */
        @Override
        protected UserFiles doInBackground(Void... params) {
            UserFiles result = null;
            try {
                result = getDataFromApi();
            } catch (Exception e) {
                // Keeping the error and cancelling makes AsyncTask call onCancelled instead of
                // onPostExecute, so the error is reported there.
                mLastError = e;
                cancel(true);
            }
            return result;
        }

        /**
         * Fetch the files of the current folder, sorted with folders first.
         * @return the files of the current folder.
         * @throws IOException
         */
        private UserFiles getDataFromApi() throws JSONException, ClientProtocolException, IOException {
            // Hands the task's Drive field to MusicService before each fetch.
            MusicService.mService=mService;
            TardisNetworkClient client = new TardisNetworkClient();

            String folderId = null;

            UserFiles res = null;
            // Puts the root on the stack for the first load and after back has popped every entry.
            if(folders.size()==0){
                folders.add("0");
            }
            // Cleared before scanning so the flag from a previous folder does not carry over.
            hasMp3File = false;
            if(folders.size()==1){

                    L.d(TAG, "refreshResults() getDataFromApi() folderId: /");
                    folderId = "0";
                    // The second argument is "true" only for folder id "0", which is always the
                    // case in this root branch.
                    String filesArray = client.getUserFiles(((App)getActivity().getApplication()).getUserUUID(), (("0".equals(folderId))?"true":"false"), folderId);
                    // A malformed response throws JSONException, which doInBackground turns into a
                    // cancellation.
                    res = new UserFiles(folderId, new JSONObject(filesArray));
                for(File f: res.getFiles()){
                    if(f.isMp3()){
                        hasMp3File =true;
                    }
                }

                // With one entry on the stack that entry is "0", so the root listing is cached
                // under the root id.
                foldersItems.put(folders.get(0), res);

                File.sortFoldersUp(res);

            }else if(folders.size()>1){
                // The top of the stack is the folder to load; folder clicks put real folder ids
                // here.
                folderId = folders.get(folders.size()-1);

                L.d(TAG, "refreshResults() getDataFromApi() folderId: " + folderId);
                String filesArray = client.getUserFiles(((App)getActivity().getApplication()).getUserUUID(), (("0".equals(folderId))?"true":"false"), folderId);
                res = new UserFiles(folderId, new JSONObject(filesArray));
                for(File f: res.getFiles()){
                    if(f.isMp3()){
                        hasMp3File =true;
                    }
                }

                // Cached under its own id so play can look it up while this folder is on screen.
                foldersItems.put(folderId, res);
                File.sortFoldersUp(res);
            }

            return res;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch, clearing the old message and showing
            // progress.
            mOutputText.setText("");
            getView().findViewById(R.id.progressBar3).setVisibility(View.VISIBLE);
        }

        /**
         * Returns the name of the folder now on screen, taken from folderDetails, e.g. a folder
         * opened by a click on an entry named "Rock" yields "Rock". The root has no entry there,
         * so the lookup gives null, getName throws, and the catch hides back and returns "UPPER
         * LEVEL".
         */
        String getFoldersAsString(){
            String res = "";
            try{
                String folderId = folders.get(folders.size()-1);
                File folder = folderDetails.get(folderId);
                res = folder.getName();
            }catch(Exception e){
                getView().findViewById(R.id.backButton).setVisibility(View.GONE);
                res = "UPPER LEVEL";
            }
            return res;
        }
        @Override
        protected void onPostExecute(UserFiles output) {
            // Left while loading: there is no view to show the result in.
            if (getView() == null) return;
            getView().findViewById(R.id.progressBar3).setVisibility(View.GONE);
            // An empty folder says so, and is then shown like any other: no rows, no play
            // button, and its way back up.
            if (output == null||output.getFiles()==null||output.getFiles().size()==0) {
                if(mLastError != null){
                    mOutputText.setText("No results returned. " + mLastError.getMessage());
                }else {
                    mOutputText.setText("No results returned. ");
                }
            }
            // Any listing that is not null is shown, even an empty one, so the user can still go
            // back up.
            if (output != null && output.getFiles() != null) {
                getView().findViewById(R.id.recycler).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.backButton).setVisibility(View.VISIBLE);

                // Back is offered only below the root, where the stack has more than one id.
                if(folders.size()<=1){
                    getView().findViewById(R.id.backButton).setVisibility(View.GONE);
                }

                Button backButton = (Button) getView().findViewById(R.id.backButton);
                // Called after the visibility lines above, so the fallback in getFoldersAsString
                // that hides back has the last word.
                backButton.setText("UP to "+getFoldersAsString());


                // First load wires the adapter, its click listener and the RecyclerView; later
                // loads reuse them.
                if (adapter == null) {
                    adapter = new ItemsAdapter(output, getActivity().getApplicationContext());
                    adapter.setListener(new ObjectClickedListener() {
                        @Override
                        public void onItemClicked(String itemName, int position) { }

                        @Override
                        public void onItemClicked(Object o, int position) {
                            L.d(TAG, "ObjectitemClicked ... " + position);
                            if (o instanceof File) {
                                File f = (File) o;
                                if (f.isFolder()) {
                                    L.d(TAG, "ObjectitemClicked ... refreshResults() isFolder: " + f.getId() + " position: " + position);
                                    // Pushing the id makes the folder current, and storing its
                                    // File lets the back button show its name after the reload.
                                    folders.add(f.getId());
                                    folderDetails.put(f.getId(), f);
                                    refreshResults();
                                } else if (f.isMp3()) {
                                    L.d(TAG, "ObjectitemClicked ... play " + position);
                                    // Passes the clicked file so the player opens at that song
                                    // instead of the first one.
                                    play(mService, f);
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
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                } else {
                    adapter.setItems(output);
                }

                // The play button sits in the host activity's layout, not in this fragment's view.
                if(hasMp3File) {
                    FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                    fab.setImageResource(android.R.drawable.ic_media_play);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A null selection makes play start at the first MP3 of the folder.
                            play(mService, null);
                        }
                    });
                    getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
                }else{
                    getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The fragment may have lost its view while the task was running.
            if (getView() != null) {
                getView().findViewById(R.id.progressBar3).setVisibility(View.GONE);
            }
            if (mLastError != null) {
                // A recoverable auth error carries an intent that lets the user grant access; it
                // is started with the Drive test activity's request code.
                if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            ActivityGoogleDriveRestApiTest2.REQUEST_AUTHORIZATION);
                } else {
                    mOutputText.setText("The following error occurred:\n"
                            + mLastError.getMessage());
                }
            } else {
                // Cancelled without a stored error.
                mOutputText.setText("Request cancelled.");
            }
        }
    }

    /**
     * Builds the playlist from the cached listing of the current folder in listing order, keeping
     * only MP3 files. Song ids and songPosition count playlist entries, not folder entries: for
     * [dirA, a.mp3, notes.txt, b.mp3] with b.mp3 selected, the list is a(0), b(1) and songPosition
     * is 1. With no selection or no match the position stays 0.
     */
    private void play(Drive service, File selectedFile) {
        L.d(TAG, "play() playAll ");
        // Does nothing until the current folder has been fetched, since foldersItems is filled
        // only by getDataFromApi.
        String folderId = folders.get(folders.size()-1);
        UserFiles folder = foldersItems.get(folderId);
        if (folder == null) return;


        ArrayList<Song> songsArrayList = new ArrayList<>();

        int songPosition = 0;
        int i = 0;
        int folderSize = folder.getFiles().size();
        for(i = 0; i<folderSize; i++){
            File file = folder.getFiles().get(i);
            L.v(TAG, "play() playAll " + file.toString());
            String userId = ((App)getActivity().getApplication()).getUserUUID();
            if(file.isMp3()){

                Song s = new Song();
                s.setId(songsArrayList.size());
                s.setName(file.getName());
                // Each song streams from a URL built with the signed-in user's UUID; the full path
                // is the same URL.
                s.setPath(file.getMediaSoundMp3StreamingUrl(userId));
                s.setFullPath(s.getPath());
                s.setType("type tardis box");
                s.setAttachment(file.getId());
                songsArrayList.add(s);

                // Matching is by file id, so the selected file must come from this same folder to
                // set the position.
                if(selectedFile!=null&&selectedFile.getId().equals(file.getId())){
                    songPosition = songsArrayList.size()-1;
                }

                L.v(TAG, "play() playAll adding to the current play list: " + file.toString());
                L.v(TAG, "play() playAll adding to the current play list: " + s.toString());
            }
        }

        L.d(TAG, "play() try to play: songPosition: " + songPosition + " from size:" + songsArrayList.size() + " playing: " + (songsArrayList.size()>0?songsArrayList.get(0):"empty song list"));
        Intent mainIntent = null;
        mainIntent = new Intent(getActivity(), ActivitySongPlayerLister2.class);
        // Songs travel to the player as a string list from Song.toStringArrayList, with the start
        // index and a flag to begin playing at once.
        mainIntent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(songsArrayList));
        mainIntent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
        mainIntent.putExtra("com.ixdetor.android.FORCETOPLAY", true);

        startActivity(mainIntent);
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards to the host only while attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback fails at attach time with a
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }



    /**
     * Loads the current folder whenever the fragment becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Every time the fragment becomes visible the current folder is fetched again, so
        // returning to it shows fresh contents.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isDeviceOnline()) {
                refreshResults();
            } else {
                mOutputText.setText("No internet connection!");
            }
        }
    }


    /**
     * Starts loading the current folder if the device is online, otherwise
     * shows a message.
     */
    private void refreshResults() {
        L.d(TAG, "refreshResults()");
        if (isDeviceOnline()) {
            // A new task per call, since an AsyncTask instance can only be executed once.
            new MakeRequestTask().execute();
        } else {
            mOutputText.setText("No network connection available.");
        }
    }



    /**
     * Shows the files of one UserFiles listing as numbered rows with an icon by kind, and reports
     * row clicks with the File and its position to the listener.
     */
    public class ItemsAdapter extends RecyclerView.Adapter<TextViewHolder> {

        private UserFiles items;
        private ObjectClickedListener listener;
        private Context context;

        public ItemsAdapter(UserFiles items, Context context) {
            super();
            this.items = items;
            this.context = context;
        }

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = null;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            v = inflater.inflate(R.layout.recycle_item_tardis_mp3_lister, viewGroup, false);

            return new TextViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TextViewHolder viewHolder, final int i) {//technically called position
            // Any failure while binding is printed and the row keeps whatever it showed before.
            try {

                final File file = items.getFiles().get(i);
                String text = file.getName();
                viewHolder.textView.setText(text);
                viewHolder.textViewNumber.setText(""+(i+1));

                setTinLightFont(viewHolder.textView);

                // Folders are checked first, then MP3 files; anything else gets the unknown-file
                // icon.
                if (file.isFolder()) {
                    viewHolder.icon.setImageResource(R.drawable.ic_mp3_folder);
                } else if (file.isMp3()) {
                    viewHolder.icon.setImageResource(R.drawable.ic_artist_player_icon);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.ic_unknown_file_icon);
                }



                viewHolder.container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The listener must be set before rows are clicked; onPostExecute sets it
                        // right after building the adapter.
                        listener.onItemClicked(file, i);
                        notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        public void setListener(ObjectClickedListener listener) {
            this.listener = listener;
        }

        public UserFiles getItems() {
            return items;
        }

        @Override
        public int getItemCount() {
            // A missing listing or file list throws inside the try, so the count falls back to 0.
            int res = 0;
            try {
                res = items.getFiles().size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        String getNameClean(String name) {
            return name;
        }

        public void setItems(UserFiles items) {
            // Replacing the listing redraws every row at once.
            this.items = items;
            notifyDataSetChanged();
        }

        protected void setTinLightFont(TextView textView) {

        }

    }





}
