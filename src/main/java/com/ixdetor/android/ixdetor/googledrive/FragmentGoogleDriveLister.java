/*
 * Shows a browsable list of Google Drive folders and files and starts playback of mp3 entries. A
 * stack of opened folders (folders) decides what MakeRequestTask lists. On a background thread it
 * queries Drive for the top folder's children, caches the result in foldersItems under that
 * folder's id and sorts folders first. Its onPostExecute then fills ItemsAdapter and the
 * activity's play button. Clicking a folder pushes it and calls refreshResults again, the back
 * button pops one, and mp3 clicks pass the current folder's cached list to the player.
 * refreshResults needs a selected account and a network connection; without an account it starts
 * the account picker instead.
 */
package com.ixdetor.android.ixdetor.googledrive;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.mp3.MusicService;
import com.ixdetor.android.ixdetor.mp3.TextViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import us.zaped.android.util.log.L;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentGoogleDriveLister.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragmentGoogleDriveLister#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentGoogleDriveLister extends Fragment
{


    /**
     * Binds a FileList's entries to rows, one per file, and reports clicks to the listener given
     * to setListener. A row click calls that listener without a null check, so setListener must
     * come before any click.
     */
    public class ItemsAdapter extends RecyclerView.Adapter<TextViewHolder> {

        /**
         * items may be null; getItemCount then reports 0 and no rows are bound.
         */
        public ItemsAdapter(FileList items, Context context) {
            this.items = items;
            this.context = context;
        }

        private Context context;

        private ObjectClickedListener listener;

        public void setListener(ObjectClickedListener listener) {
            this.listener = listener;
        }

        private FileList items;

        public FileList getItems() {
            return items;
        }

        /**
         * Replaces the whole list and redraws every row; the fragment calls it after each later
         * folder is fetched.
         */
        public void setItems(FileList items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.recycle_item_tardis_mp3_lister, parent, false);

            return new TextViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, final int position) {

                // Any failure while binding, such as a null file list or a missing name, is
                // printed and leaves the row's views as they were.
                try
                {
                    final File file = items.getFiles().get(position);

                    String songName = file.getName();
                    holder.textView.setText(songName);
                    // Rows are numbered from 1: position 0 shows "1".
                    holder.textViewNumber.setText(""+(position+1));

                    setTinLightFont(holder.textView);
                    // Folders are checked first, so a folder whose name ends in mp3 still gets the
                    // folder icon. Otherwise a name ending in mp3, in any case, gets the player
                    // icon and every other file the unknown icon.
                    if(GoogleDriveHelper.isFolder(file))
                    {
                        holder.icon.setImageResource(R.drawable.ic_mp3_folder);
                    }
                    else if (songName.toLowerCase().endsWith("mp3"))
                    {
                        holder.icon.setImageResource(R.drawable.ic_artist_player_icon);
                    }
                    else
                        holder.icon.setImageResource(R.drawable.ic_unknown_file_icon);


                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // file and position are captured at bind time, so the click reports
                            // the entry bound to this row; the whole list is redrawn afterwards.
                            listener.onItemClicked(file, position);
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
        }

        @Override
        public int getItemCount() {
            // A null FileList or a null file list throws inside the try and the count stays 0, so
            // the list shows no rows instead of failing.
            int size=0;
            try
            {
                size = items.getFiles().size();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return size;
        }

        /**
         * Empty here; it is called for each row's title, so overriding it changes how titles look.
         */
        protected void setTinLightFont(TextView textView)
        {
        }

        String getNameClean(String name)
        {
            return name;
        }

    }


    /**
     * Lists one Drive folder off the main thread. Each instance builds its own Drive client from
     * the credential, and refreshResults creates and executes a new instance for every listing.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, FileList> {

        private Drive mService = null;
        private Exception mLastError = null;


        public MakeRequestTask(GoogleAccountCredential credential) {
            L.d(TAG, "new MakeRequesttask");
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL is passed through TardisNetworkClient.host, and the credential
            // authorizes each request the client makes.
            mService = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Google Drive")
                    .setRootUrl(com.ixdetor.android.tardisboxnet.TardisNetworkClient.host("https://www.googleapis.com/"))
                    .build();
        }

        /**
         * Background task to call Drive Lister API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected FileList doInBackground(Void... params) {
            FileList dataFromApi = null;

            try {
                dataFromApi = getDataFromApi();

            } catch (Exception e) {
                // On any exception the error is kept and the task cancelled, so AsyncTask runs
                // onCancelled instead of onPostExecute and the error is reported there.
                L.e(TAG,"Exception: " + e.getMessage(), e);
                mLastError = e;
                cancel(true);

            }
            return dataFromApi;
        }

        /**
         * Fetches up to 100 files of the currently opened folder.
         * @return the file list of the current folder.
         * @throws IOException
         */
        private FileList getDataFromApi() throws IOException
        {
            L.d(TAG, "getDataFromAPI()");
            // The Drive client is shared through a static field of MusicService, replacing the one
            // set by any earlier listing.
            MusicService.mService = mService;
            FileList result = null;
            // The stack always starts with a root entry whose id is "0" and name "/". It is
            // created here on the first listing, or after the back button has popped the root.
            if(folders.size()==0)
            {
                File f = new File();
                f.setId("0");
                f.setName("/");
                folders.add(f);
            }

            // Written here on the background thread and read in onPostExecute on the main thread.
            hasMp3File = false;
            // Only the root entry means the top level: Drive's 'root' alias is queried, but the
            // result is cached under the root entry's own id, which is the key getCurrentFileList
            // looks up.
            if(folders.size()==1)
            {
                L.d(TAG, "refreshResults() getDataFromApi() folderId: /");
                result = mService.files().list()
                        .setQ("'root' in parents")
                        .setOrderBy("name")
                        .setPageSize(100).execute();
                hasMp3File = ActivityGoogleDriveRestApiTest2.hasMp3(result.getFiles());
                foldersItems.put(folders.get(0).getId(), result);
                // Sorted after caching, but the cache holds the same list object, so the cached
                // list and the shown list have the same order.
                GoogleDriveHelper.sortFoldersUp(result);
            }
            else if(folders.size()>1)
            {
                // Deeper levels list the children of the folder on top of the stack. pageToken
                // stays null, so this is always the first page of at most 100 entries by name,
                // each with only id, name and mimeType filled in.
                String folderId = folders.get(folders.size()-1).getId();
                L.d(TAG, "refreshResults() getDataFromApi() folderId: " + folderId);
                String pageToken = null;
                result = mService.files().list()
                        .setQ("'" + folderId + "' in parents")
                        .setSpaces("drive")
                        .setOrderBy("name")
                        .setPageSize(100)
                        .setFields("nextPageToken, files(id, name, mimeType)")
                        .setPageToken(pageToken)
                        .execute();
                hasMp3File = ActivityGoogleDriveRestApiTest2.hasMp3(result.getFiles());
                foldersItems.put(folderId, result);
                GoogleDriveHelper.sortFoldersUp(result);
            }
            return result;
        }


        @Override
        protected void onPreExecute() {
            // Clears any earlier message on the main thread before the request starts.
            mOutputText.setText("");
        }

        @Override
        protected void onPostExecute(FileList  output) {
            L.d(TAG, "onPostExecute()");
            // Left while loading: there is no view to show the result in.
            if (getView() == null) return;
            // The spinner shown by refreshResults is hidden whatever the result.
            getView().findViewById(R.id.progressBar3).setVisibility(View.GONE);

            // A null or empty result says so. An empty folder is then shown like any other: no
            // rows, no play button, and its way back up.
            if (output == null || output.getFiles() == null || output.getFiles().size() == 0)
            {
                if(mLastError!=null) {
                    mOutputText.setText("No results returned. " + mLastError.getMessage());
                }
                else
                    mOutputText.setText("No results returned. ");
            }
            // Any non-null file list, including an empty one, switches from the connect view to
            // the listing.
            if (output != null && output.getFiles() != null)
            {
                getView().findViewById(R.id.connectContainer).setVisibility(View.GONE);
                getView().findViewById(R.id.recycler).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.signout).setVisibility(View.VISIBLE);

                getView().findViewById(R.id.backButton).setVisibility(View.VISIBLE);
                Button backButton = (Button) getView().findViewById(R.id.backButton);

                backButton.setText("UP to " + ActivityGoogleDriveRestApiTest2.getFoldersAsString( folders, backButton ));


                // The adapter and the RecyclerView setup are made once, on the first successful
                // listing; later listings only swap the adapter's items.
                if (adapter == null) {
                    L.d(TAG, "new adapter");
                    adapter = new ItemsAdapter(output, getActivity().getApplicationContext());

                    adapter.setListener(new ObjectClickedListener() {
                        @Override
                        public void onItemClicked(Object s, int position) {
                            L.d(TAG, "ObjectitemClicked ... position: " + position);
                            // Folders are pushed and listed, mp3 files start playback with the
                            // current folder's cached list, and other files are only logged.
                            if(s instanceof File) {
                                final File f = (File)s;
                                if(GoogleDriveHelper.isFolder(f))
                                {
                                    L.d(TAG, "ObjectitemClicked ... refreshResults() isFolder: " + f.getId() + " position: " + position);
                                    // Pushing before refreshResults makes the clicked folder the
                                    // top of the stack, which getDataFromApi then lists.
                                    folders.add(f);
                                    refreshResults();
                                }
                                else if(GoogleDriveHelper.isMp3(f))
                                {
                                    L.d(TAG, "ObjectitemClicked ... play " + position);
                                    // mService here is the client of the task that created the
                                    // adapter, since this listener is made only once.
                                    ActivityGoogleDriveRestApiTest2.play(getActivity(), mService, f, getCurrentFileList());
                                }
                                else
                                {
                                    L.d(TAG, "ObjectitemClicked ... else " + position +" mimeType: " + f.getMimeType());
                                }
                            }
                            else
                            {
                                L.d(TAG, "ObjectitemClicked ... item is not a File" + position);
                            }
                        }

                        // String clicks are ignored.
                        @Override
                        public void onItemClicked(String s, int position) {

                        }
                    });

                    RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recycler);

                    // The RecyclerView's own size does not depend on its content, which lets it
                    // skip relayout when items change.
                    recyclerView.setHasFixedSize(true);

                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

                    recyclerView.setAdapter(adapter);
                }
                else
                {
                    L.d(TAG, "updating adapter");
                    adapter.setItems(output);
                }

                // The play button lives in the activity. It is shown only when the listed folder
                // holds an mp3, and it passes the current folder's cached list with no file
                // chosen.
                if(hasMp3File) {
                    FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                    fab.setImageResource(android.R.drawable.ic_media_play);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityGoogleDriveRestApiTest2.play(getActivity(), mService, null, getCurrentFileList());
                        }
                    });
                    getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
                }
                else
                    getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            // Request codes: 1001 here, 1002 in the Play Services dialog and 1000 in
            // chooseAccount. Like chooseAccount, this starts from the activity, so the result
            // arrives in the activity's onActivityResult.
            if (getView() == null) return;
            getView().findViewById(R.id.progressBar3).setVisibility(View.GONE);
            // Without a stored error the task was cancelled some other way, and only that is
            // reported.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // For authorization the user can grant, the consent screen is opened, and this
                    // task ends without listing.
                    getActivity().startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            ActivityGoogleDriveRestApiTest2.REQUEST_AUTHORIZATION);
                } else {
                    mOutputText.setText("The following error occurred:\n"
                            + mLastError.getMessage());
                }
            } else {
                mOutputText.setText("Request cancelled.");
            }
        }
    }

    private final String PLUS_ONE_URL = "http://developer.android.com";
    private static final int PLUS_ONE_REQUEST_CODE = 0;

    private TextView mOutputText;

    private ImageButton connectButton;

    /**
     * Read-only Drive scopes requested by the credential built in onCreate.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.metadata.readonly", "https://www.googleapis.com/auth/drive.readonly"};
    private GoogleAccountCredential mCredential;

    /**
     * Stack of opened folders, root first. The top entry is the folder that is listed and the one
     * getCurrentFileList reads.
     */
    private ArrayList<File>folders = new ArrayList<File>();
    /**
     * Cache of listings keyed by folder id. It is written on each fetch; entries are replaced,
     * never removed.
     */
    private HashMap<String,FileList> foldersItems = new HashMap<>();

    private ItemsAdapter adapter;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set by getDataFromApi for the folder just listed and read by onPostExecute to show or hide
     * the play button.
     */
    boolean hasMp3File = false;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public FragmentGoogleDriveLister() {
        // Required empty public constructor

    }

    /**
     * Preference key that the sign-out button removes.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentGoogleDriveLister.
     */
    public static FragmentGoogleDriveLister newInstance(String param1, String param2) {
        // Arguments go in a Bundle so they survive the fragment being recreated; onCreate reads
        // them back.
        FragmentGoogleDriveLister fragment = new FragmentGoogleDriveLister();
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
        // The credential starts with the account name stored for the activity and uses exponential
        // back-off when it retries.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(getGoogleAccountName());


        // getToken blocks on the network and Play Services, so it runs off the main thread. A
        // failure is only logged, and tokenObtained is then skipped.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String token = mCredential.getToken();
                    L.d(TAG, "token: account name: " + getGoogleAccountName() + " token obtained: " + (token != null));
                    ActivityGoogleDriveRestApiTest2.tokenObtained((App)getActivity().getApplication(), getActivity(), mCredential);
                } catch (Exception e) {
                    L.d(TAG, "token: " + e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }

        }.execute();


    }

    String getGoogleAccountName()
    {
        return ActivityGoogleDriveRestApiTest2.getGoogleAccountName(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_google_drive_lister, container, false);

        connectButton = (ImageButton) view.findViewById(R.id.connect);

        mOutputText = (TextView) view.findViewById(R.id.textView10);

        Button signout = (Button)view.findViewById(R.id.signout);
        Button backButton = (Button)view.findViewById(R.id.backButton);
        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar3);
        View connectContainer = view.findViewById(R.id.connectContainer);

        // Everything but the list starts hidden; the stored token below decides between the
        // connect view and the list.
        signout.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        connectContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // A null or empty stored token shows the connect view; otherwise the list area is shown
        // and waits for a listing.
        if(TextUtils.isEmpty(
                ActivityGoogleDriveRestApiTest2.getStoredToken(getActivity()))
            )
        {
            L.d(TAG, "token is null or empty");

            view.findViewById(R.id.recycler).setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            connectContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            L.d(TAG, "token is not null");
            connectContainer.setVisibility(View.GONE);
            view.findViewById(R.id.recycler).setVisibility(View.VISIBLE);
        }


        // Connect only lists; when no account is selected, refreshResults starts the account
        // picker instead.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshResults();

            }
        });

        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the stored account name and returns to the connect view; mCredential
                // keeps its selected account.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = settings.edit().remove(PREF_ACCOUNT_NAME);
                editor.apply();
                editor.commit();
                getView().findViewById(R.id.connectContainer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.recycler).setVisibility(View.GONE);
                getView().findViewById(R.id.backButton).setVisibility(View.GONE);
                getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    // Pops the current folder and lists its parent. Popping root empties the
                    // stack, so the next listing recreates root. On an already empty stack the
                    // removal throws, and the button is hidden instead.
                    folders.remove(folders.size()-1);
                    refreshResults();
                }
                catch (Exception ex)
                {
                    getView().findViewById(R.id.backButton).setVisibility(View.GONE);
                }

            }
        });


        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * Checks whether the device has an active network connection.
     *
     * @return whether the device is connected.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives null and so false.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    public boolean isGooglePlayServicesAvailable() {
        // A recoverable problem shows Google's dialog and reports false; any other failure reports
        // false without a dialog.
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                connectionStatusCode,
                getActivity(),
                ActivityGoogleDriveRestApiTest2.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Forwards to the host activity and does nothing while detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context fails at once.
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
        // Cleared on detach so that no callback reaches an activity the fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible to the user, the top folder is listed again.
        if (isVisibleToUser) {
            // When Play Services is not usable only a message is shown here; a recoverable problem
            // has already shown its dialog from the check.
            if (isGooglePlayServicesAvailable()) {
                refreshResults();

            } else {
                mOutputText.setText("Google Play Services required");
            }
        }
    }



    /**
     * Attempt to call the API, after verifying that an account was selected
     * and the device currently has online access. If no account is selected,
     * the user is asked to pick one.
     */
    private void refreshResults() {
        L.d(TAG, "refreshResults()");
        L.d(TAG, "refreshResults() isConnected");
        // With no selected account the picker is started and nothing is listed now.
        if (mCredential.getSelectedAccountName() == null) {
            L.d(TAG, "refreshResults() getSelectedAccountName is null");
            chooseAccount();
        } else {
            if (isDeviceOnline()) {
                L.d(TAG, "refreshResults() device iS Online");

                // Uses the fragment's view without a null check, so this needs the view to exist.
                getView().findViewById(R.id.connectContainer).setVisibility(View.GONE);
                getView().findViewById(R.id.progressBar3).setVisibility(View.VISIBLE);
                // Each call starts a new task. Earlier tasks that are still running are not
                // cancelled, and each task's result is shown when it arrives.
                new MakeRequestTask(mCredential).execute();
            } else {
                // Offline, nothing is requested and the connect view stays as it was.
                mOutputText.setText("No network connection available.");
            }
        }
    }

    /**
     * Starts an activity in Google Play Services so the user can pick an
     * account.
     */
    public void chooseAccount() {
        getActivity().startActivityForResult( mCredential.newChooseAccountIntent(), ActivityGoogleDriveRestApiTest2.REQUEST_ACCOUNT_PICKER);
    }

    private FileList getCurrentFileList()
    {
        // Returns the cached listing of the top folder, or null if it has not been fetched yet; an
        // empty stack throws.
        String folder = folders.get(folders.size()-1).getId();
        return foldersItems.get(folder);
    }

    public GoogleAccountCredential getmCredential() {
        return mCredential;
    }

    /**
     * Selects the account, fetches and stores its token off the main thread, and lists the current
     * folder right away.
     */
    public void setAccountName(String accountName)
    {
        // The account is set before listing, so refreshResults goes straight to the request
        // instead of the picker.
        getmCredential().setSelectedAccountName(accountName);
        // The App is captured on the main thread, so the background runnable does not call
        // getActivity.
        final App app = (App) getActivity().getApplication();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ActivityGoogleDriveRestApiTest2.tokenObtained(app, app, mCredential);
            }
        });
        // The credential fetches its own token when the request runs, so the listing does not wait
        // for the background task above.
        refreshResults();

    }

    private final static String TAG = "FragmentGoogleDriveLister";
    private String KEY_CONNECT_PRESSED = "connect pressed";
}
