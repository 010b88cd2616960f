/*
 * Browses a Google Drive account one folder at a time, sending MP3 files to a player activity and
 * downloading other files to the device. onCreate builds an OAuth2 credential from the account
 * name saved in the default shared preferences and stores a token in the background. Each onResume
 * then calls refreshResults, which opens the account picker or runs MakeRequestTask. That task
 * lists the folder at the top of the folders stack, caches the listing in foldersItems, and shows
 * it through ItemsAdapter. Clicking a folder pushes it and refreshes, backButton pops and
 * refreshes, and play builds a song list from the cached listing of the current folder.
 */
package com.ixdetor.android.ixdetor.googledrive;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.dropbox.FilesActivity;
import com.ixdetor.android.ixdetor.mp3.ActivitySongPlayerLister2;
import com.ixdetor.android.ixdetor.mp3.MusicService;
import com.ixdetor.android.ixdetor.mp3.Song;
import com.ixdetor.android.ixdetor.mp3.TextViewHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import us.zaped.android.util.log.L;

public class ActivityGoogleDriveRestApiTest2 extends AppCompatActivity {
    private static String TAG = ActivityGoogleDriveRestApiTest2.class.getSimpleName();
    /**
     * Shared by every MakeRequestTask's Drive client and by token storage; whether it holds an
     * account name decides if refreshResults lists files or opens the account picker.
     */
    GoogleAccountCredential mCredential;
    private TextView mOutputText;
    ProgressDialog mProgress;
    /**
     * Null until the first MakeRequestTask is built, then replaced by a new Drive client on each
     * request; play, downloadFile and MusicService use the client built most recently.
     */
    private Drive mService = null;
    /**
     * Navigation stack: index 0 is a made-up root entry with id "0" and name "/", added by the
     * first request, and the last element is the folder being shown.
     */
    private ArrayList<File> folders = new ArrayList<>();
    /**
     * Last listing fetched for each folder id; the root listing is kept under "0", its made-up id,
     * so getCurrentFileList finds it as it finds any other folder.
     */
    private HashMap<String, FileList> foldersItems = new HashMap<>();
    private ItemsAdapter adapter;
    /**
     * Set by each request from the listing it fetched and read in onPostExecute to show or hide
     * the play button.
     */
    boolean hasMp3File = false;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    public static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Derived key: "gd.token." + "accountName" gives "gd.token.accountName".
     */
    public static final String PREF_TOKEN = "gd.token." + PREF_ACCOUNT_NAME;
    /**
     * Read-only Drive scopes, so the credential can list and download but not change files.
     */
    public static final String[] SCOPES = {DriveScopes.DRIVE_METADATA_READONLY, DriveScopes.DRIVE_READONLY};

    /**
     * Create the main activity.
     *
     * @param savedInstanceState previously saved instance data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_rest_api_test2);


        mOutputText = (TextView) findViewById(R.id.textView);
        mProgress = new ProgressDialog(this);
        mProgress.setMessage("Loading ...");
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // When no account name is saved, the credential starts with none, and the refreshResults
        // call in onResume opens the picker.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));

        // Getting a token can do network work, so it runs off the main thread; a failure is only
        // logged, and the connected flag stays unset.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    L.d(TAG, "token: " +
                            "account name: " +
                            ActivityGoogleDriveRestApiTest2.getGoogleAccountName(ActivityGoogleDriveRestApiTest2.this));

                    // tokenObtained catches its own exceptions, so this catch mainly covers the
                    // logging call above it.
                    ActivityGoogleDriveRestApiTest2.tokenObtained((App) getApplication(), ActivityGoogleDriveRestApiTest2.this, mCredential);
                } catch (Exception e) {
                    L.d(TAG, "token: " + e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null file, playback starts at the first MP3. Until the current folder's
                // listing is cached, nothing plays.
                ActivityGoogleDriveRestApiTest2.play(ActivityGoogleDriveRestApiTest2.this, mService, null, getCurrentFileList());
            }
        });
    }


    /**
     * Saves the credential's current token under PREF_TOKEN, then marks the app model as
     * connected. getToken runs first, so if it throws, neither the preference nor the flag
     * changes. Both callers run this on a background thread because getToken may do network work.
     */
    public static void tokenObtained(final App application, final Context context, GoogleAccountCredential credential) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_TOKEN,
                            credential.getToken())
                    .apply();
            application.getModel().setGoogleDriveConnected(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until an account has been picked and saved in onActivityResult.
     */
    public static String getGoogleAccountName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACCOUNT_NAME, null);
    }

    /**
     * Null until tokenObtained has succeeded at least once.
     */
    public static String getStoredToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TOKEN, null);
    }


    /**
     * Called whenever this activity is pushed to the foreground, such as after
     * a call to onCreate().
     */
    @Override
    protected void onResume() {
        // Android delivers onActivityResult before onResume, so an account picked just now is
        // already on the credential when refreshResults runs here.
        super.onResume();
        // Runs on every resume, so coming back from the picker, the player or another app relists
        // the current folder.
        if (isGooglePlayServicesAvailable()) {
            refreshResults();
        } else {
            mOutputText.setText("Google Play Services required");
        }
    }

    /**
     * Called when an activity launched here (specifically, AccountPicker
     * and authorization) exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode  code indicating the result of the incoming
     *                    activity result.
     * @param data        Intent (containing result data) returned by incoming
     *                    activity result.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    // Checking again shows the error dialog once more while the problem is still
                    // one the user can fix.
                    isGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {

                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    L.d(TAG, data.toString() + " " + data.getExtras().toString());

                    if (accountName != null) {
                        // The name is put on the credential before the onResume that follows, so
                        // the next refresh lists files instead of reopening the picker.
                        mCredential.setSelectedAccountName(accountName);
                        SharedPreferences settings =
                                PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                        // The token for the new account is fetched off the main thread, like the
                        // one in onCreate.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                ActivityGoogleDriveRestApiTest2.tokenObtained((App) getApplication(), ActivityGoogleDriveRestApiTest2.this, mCredential);
                            }
                        });
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    mOutputText.setText("Account unspecified.");
                }
                break;
            case REQUEST_AUTHORIZATION:
                // If the user refuses access, they are sent back to pick an account, possibly a
                // different one.
                if (resultCode != RESULT_OK) {
                    chooseAccount();
                }
                break;
        }
    }


    /**
     * Asks for an account if none is selected, otherwise lists the current
     * folder from the Google Drive API when the device is online.
     */
    private void refreshResults() {
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            if (isDeviceOnline()) {
                // Each refresh builds a new task, and that task builds a new Drive client.
                new MakeRequestTask(mCredential).execute();
            } else {
                mOutputText.setText("No network connection available.");
            }
        }
    }


    /**
     * The picker's answer comes back through onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    private void chooseAccount() {
        startActivityForResult(
                mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }


    /**
     * False when there is no active network at all, or when the active one is not connected.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * True only on SUCCESS. A recoverable error shows a dialog whose result returns as
     * REQUEST_GOOGLE_PLAY_SERVICES; any other error returns false without showing anything.
     */
    public boolean isGooglePlayServicesAvailable() {
        boolean r = false;
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        } else if (connectionStatusCode == ConnectionResult.SUCCESS) {
            r = true;
        }
        return r;
    }

    /**
     * Static variant for callers that have only a Context: it shows a toast instead of the
     * resolution dialog, and returns the same result.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        boolean r = false;
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            Toast.makeText(context, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
        } else if (connectionStatusCode == ConnectionResult.SUCCESS) {
            r = true;
        }
        return r;
    }


    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                connectionStatusCode,
                this,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    /**
     * An asynchronous task that handles the Drive API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, FileList> {

        private Exception mLastError = null;

        /**
         * The constructor runs on the thread that creates the task, the UI thread here, so
         * mService is replaced before doInBackground starts.
         */
        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Drive API Android")
                    .setRootUrl(com.ixdetor.android.tardisboxnet.TardisNetworkClient.host("https://www.googleapis.com/"))
                    .build();
        }

        @Override
        protected FileList doInBackground(Void... params) {
            FileList result = null;
            // On any exception the error is kept and the task is cancelled; AsyncTask then calls
            // onCancelled instead of onPostExecute, and onCancelled decides how to recover.
            try {
                result = getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
            }
            return result;
        }

        /**
         * Fetch up to 100 entries of the current folder and cache them.
         *
         * @return the files of the current folder, or null if there is no current folder.
         * @throws IOException
         */
        private FileList getDataFromApi() throws IOException {
            // Publishes the current client through MusicService's static field.
            MusicService.mService = mService;
            // The first request seeds the stack with the made-up root, so the stack always has at
            // least one entry from here on.
            if (folders.size() == 0) {
                File f = new File();
                f.setId("0");
                f.setName("/");
                folders.add(f);
            }
            FileList fileList = null;

            hasMp3File = false;
            // The root is listed with Drive's 'root' alias sorted by name. Subfolders are listed
            // by real id, with only id, name and mimeType fields. Either way only the first page
            // of at most 100 entries is fetched.
            if (folders.size() == 1) {
                L.d(TAG, "refreshResults() getDataFromApi() folderId: /");
                fileList = mService.files().list()
                        .setQ("'root' in parents")
                        .setOrderBy("name")
                        .setPageSize(100)
                        .execute();
                // hasMp3File and the cache entry both come from this one listing, which is also
                // the value returned to onPostExecute.
                hasMp3File = ActivityGoogleDriveRestApiTest2.hasMp3(fileList.getFiles());
                foldersItems.put(folders.get(0).getId(), fileList);
                GoogleDriveHelper.sortFoldersUp(fileList);
            } else if (folders.size() > 1) {
                String folderId = folders.get(folders.size() - 1).getId();
                L.d(TAG, "refreshResults() getDataFromApi() folderId: " + folderId);
                String pageToken = null;
                fileList = mService.files().list()
                        .setQ("'" + folderId + "' in parents")
                        .setSpaces("drive")
                        .setPageSize(100)
                        .setFields("nextPageToken, files(id, name, mimeType)")
                        .setPageToken(pageToken)
                        .execute();

                hasMp3File = ActivityGoogleDriveRestApiTest2.hasMp3(fileList.getFiles());
                foldersItems.put(folderId, fileList);
                GoogleDriveHelper.sortFoldersUp(fileList);
            }

            return fileList;
        }


        @Override
        protected void onPreExecute() {
            mOutputText.setText("");
            mProgress.show();
        }

        @Override
        protected void onPostExecute(FileList output) {
            mProgress.hide();
            // An empty folder says so, and is then shown like any other: no rows, no play button,
            // and its way back up.
            if (output == null || output.getFiles() == null || output.getFiles().size() == 0) {
                if (mLastError != null) {

                    mOutputText.setText("No results returned. " + mLastError.getMessage());
                } else {
                    mOutputText.setText("No results returned. ");

                }
            }
            // getFoldersAsString hides the button again at the root. For example, folders [/,
            // Music, Rock] give the label "Rock" with the button shown, and [/] gives "/" with it
            // hidden.
            if (output != null && output.getFiles() != null) {
                findViewById(R.id.backButton).setVisibility(View.VISIBLE);
                Button backButton = (Button) findViewById(R.id.backButton);
                backButton.setText(ActivityGoogleDriveRestApiTest2.getFoldersAsString(folders, backButton));
                // The adapter and its listener are created once; later listings are swapped in
                // through setItems, so the listener and the RecyclerView setup are not rebuilt.
                if (adapter == null) {
                    adapter = new ItemsAdapter(output, getApplicationContext());
                    adapter.setListener(new ObjectClickedListener() {
                        @Override
                        public void onItemClicked(String aModelItem, int position) {

                        }

                        @Override
                        public void onItemClicked(Object aModelItem, int position) {

                            L.d(TAG, "ObjectitemClicked ... " + position);

                            if (aModelItem instanceof File) {
                                final File f = (File) aModelItem;

                                // A folder is pushed onto the stack and listed from the API, so
                                // the next onPostExecute shows its contents.
                                if (GoogleDriveHelper.isFolder(f)) {
                                    L.d(TAG, "ObjectitemClicked ... refreshResults() isFolder id: " + f.getId() + " position: " + position);
                                    folders.add(f);
                                    refreshResults();
                                } else if (GoogleDriveHelper.isMp3(f)) {
                                    L.d(TAG, "ObjectitemClicked ... play " + position);
                                    // Plays from the cached listing of the current folder,
                                    // starting at the clicked file.
                                    play(ActivityGoogleDriveRestApiTest2.this, mService, f, getCurrentFileList());

                                } else {
                                    L.d(TAG, "ObjectitemClicked ... else " + position + " mime: " + f.getMimeType());
                                    Toast.makeText(ActivityGoogleDriveRestApiTest2.this, "TODO DOWNLOAD " + f.getName() + " " + f.getId(), Toast.LENGTH_SHORT).show();
                                    // Any file that is neither a folder nor an MP3 is downloaded
                                    // and then opened in another app.
                                    downloadFile(f);
                                }


                            } else {
                                L.d(TAG, "ObjectitemClicked ... item is not a File" + position);
                            }
                        }
                    });
                    RecyclerView rv = (RecyclerView) findViewById(R.id.recycler);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(ActivityGoogleDriveRestApiTest2.this));
                    rv.setAdapter(adapter);
                } else {
                    adapter.setItems(output);
                }

                // The play button follows hasMp3File from this request, so it appears only when
                // the shown folder holds at least one MP3.
                if (ActivityGoogleDriveRestApiTest2.this.hasMp3File) {
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fab).setVisibility(View.GONE);

                }

            }
        }

        @Override
        protected void onCancelled() {
            // Chooses a recovery by error type: a Play Services problem shows its dialog; a
            // consent request starts Google's intent, whose refusal leads to chooseAccount through
            // REQUEST_AUTHORIZATION; anything else shows its message.
            mProgress.hide();
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            ActivityGoogleDriveRestApiTest2.REQUEST_AUTHORIZATION);
                } else {
                    mOutputText.setText("The following error occurred:\n"
                            + mLastError.getMessage());
                }
            } else {
                // Reached when the task was cancelled without an error being stored.
                mOutputText.setText("Request cancelled.");
            }
        }
    }

    /**
     * Pops the current folder and lists the new top from the API, not from the cache. Example: [/,
     * Music] becomes [/], and the root is listed. Popping the root leaves an empty stack, which
     * getDataFromApi seeds again; if the stack is already empty, remove throws, and the button is
     * hidden.
     */
    public void backButton(View v) {
        try {
            folders.remove(folders.size() - 1);
            refreshResults();
        } catch (Exception e) {
            findViewById(R.id.backButton).setVisibility(View.GONE);
        }

    }


    /**
     * Builds a play list from the MP3 entries of currentFileList only, numbering songs 0, 1, 2 in
     * listing order. songPosition indexes this filtered list, not the listing. For example, with
     * [folder, a.mp3, notes.txt, b.mp3] and f = b.mp3, songs are [a, b] and songPosition is 1.
     * With f null, or f not in the list, playback starts at 0. A null currentFileList (a folder not
     * listed yet) plays nothing; its file list must not be null.
     */
    public static void play(final Context context, final Drive service, final File f, final FileList currentFileList) {


        L.d(TAG, "playAll ");
        // A folder whose listing is not cached yet gives null here, and nothing is started.
        if (currentFileList == null) return;

        int songPosition = 0;
        int counter = 0;
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0, len = currentFileList.getFiles().size(); i < len; i++) {

            File item = currentFileList.getFiles().get(i);
            L.d(TAG, "playAll " + item.toString());

            if (GoogleDriveHelper.isMp3(item)) {
                Song s = new Song();
                // Because the counter only goes up for MP3 entries, each song's id equals its
                // index in songs.
                s.setId(counter);
                counter++;
                s.setName(item.getName());
                s.setType("type google drive");
                // The attachment carries the Drive file id, which is what a later download of the
                // song needs.
                s.setAttachment(item.getId());
                songs.add(s);


                // Position of the selected file within the play list
                if (f != null && f.getId().equals(item.getId())) {
                    // This is the index of the song just added; if two entries had the same id,
                    // the later one wins.
                    songPosition = songs.size() - 1;
                }

                L.d(TAG, "playAll adding to the current play list: " + item.toString());


            }


        }


        L.d(TAG, "try to play: songPosition: " + songPosition + " " + (songs.size() > 0 ? songs.get(0) : "empty song list"));
        Intent intent = new Intent(context, ActivitySongPlayerLister2.class);
        // Songs are sent as the strings made by Song.toStringArrayList, together with the start
        // index and a flag set to true under the FORCETOPLAY key.
        intent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(songs));

        intent.putExtra("com.ixdetor.android.SONG_POSITION", songPosition);
        intent.putExtra("com.ixdetor.android.FORCETOPLAY", true);
        context.startActivity(intent);


    }


    /**
     * Needs at least one entry in folders, which holds after the first request; returns null while
     * the current folder's listing is not cached.
     */
    private FileList getCurrentFileList() {
        final String folder = folders.get(folders.size() - 1).getId();
        return foldersItems.get(folder);
    }

    /**
     * Stops at the first MP3 it finds; an empty list gives false.
     */
    public static boolean hasMp3(List<File> files) {
        boolean hasMp3File = false;
        for (File item : files) {
            if (GoogleDriveHelper.isMp3(item)) {
                hasMp3File = true;
                break;
            }
        }
        return hasMp3File;
    }

    /**
     * Hides the button at the root or on an empty stack and labels it with the current folder's
     * name. If the stack is empty, get throws, and the label becomes the fixed upper-level text.
     */
    public static String getFoldersAsString(ArrayList<File> folders, View backButton) {
        String s = "";
        try {

            if (backButton != null && folders.size() <= 1) {
                backButton.setVisibility(View.GONE);
            }
            s = folders.get(folders.size() - 1).getName();
        } catch (Exception e) {
            if (backButton != null)
                backButton.setVisibility(View.GONE);
            s = "GO TO AN UPPER LEVEL";
        }
        return s;
    }



    /**
     * Shows a spinner that cannot be dismissed, downloads on a background thread, and reports
     * through a Callback on the UI thread, which always dismisses the spinner.
     */
    private void downloadFile(final File f) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Downloading");
        dialog.show();
        Callback mCallback = new Callback() {
            @Override
            public void onDownloadComplete(java.io.File f) {
                dialog.dismiss();
                if (f != null) {
                    FilesActivity.viewFileInExternalApp(ActivityGoogleDriveRestApiTest2.this, f);
                }
            }

            @Override
            public void onError(final Exception e) {

                dialog.dismiss();
                L.d(TAG, "Failed to download file." + e.getMessage());
                Toast.makeText(ActivityGoogleDriveRestApiTest2.this, "An error has occurred", Toast.LENGTH_SHORT).show();


            }
        };


        new AsyncTask<Void, Void, java.io.File>() {
            private Exception mException;

            // The target is the public Downloads folder, with the file's Drive name as its file
            // name.
            @Override
            protected java.io.File doInBackground(Void... params) {
                String fileId = f.getId();
                java.io.File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                final java.io.File file = new java.io.File(downloadFolder, f.getName());
                // The folder is created when it is missing; a path that exists but is not a
                // directory stops the download with an error.
                if (!downloadFolder.exists()) {
                    if (!downloadFolder.mkdirs()) {
                        mException = new RuntimeException("Unable to create directory: " + downloadFolder);
                    }
                } else if (!downloadFolder.isDirectory()) {
                    mException = new IllegalStateException(
                            "Download path is not a directory: " + downloadFolder);
                    return null;
                }

                try {
                    // Drive names may contain separators or "..", so the resolved path must lie
                    // inside the Downloads folder. For example, "../x.mp3" resolves outside it and
                    // is rejected.
                    if (!isInsideFolder(downloadFolder, file)) {
                        mException = new IllegalArgumentException("Invalid file name: " + f.getName());
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // Create an output stream for the file.
                OutputStream dest;
                try {
                    dest = new FileOutputStream(file);
                } catch (IOException e) {
                    // File cannot be written for some reason.
                    e.printStackTrace();
                    return null;
                }
                // Download the file content from Drive.
                try (OutputStream out = dest) {
                    // The file's content bytes are written straight into the stream.
                    mService.files().get(fileId).executeMediaAndDownloadTo(dest);

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                return file;
            }


            @Override
            protected void onPostExecute(java.io.File result) {
                if (mException != null) {
                    mCallback.onError(mException);
                } else {
                    mCallback.onDownloadComplete(result);
                }
            }
        }.execute();
    }


    /**
     * Canonical paths resolve ".." and symbolic links before the two are compared.
     */
    private static boolean isInsideFolder(java.io.File folder, java.io.File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Adding the separator stops a sibling from matching on its prefix alone. For example,
        // with folder /sdcard/Download, /sdcard/Downloads2/a matches only "/sdcard/Download" and
        // is rejected, and so is the folder itself.
        return filePath.startsWith(folderPath + java.io.File.separator);
    }


    /**
     * Results of downloadFile, delivered on the UI thread from onPostExecute.
     */
    public interface Callback {
        void onDownloadComplete(java.io.File file);

        void onError(Exception exception);
    }

    /**
     * Shows the entries of one FileList, one row each, and passes row clicks to the activity's
     * listener.
     */
    public class ItemsAdapter extends RecyclerView.Adapter<TextViewHolder> {

        private Context context;
        private FileList items;


        private ObjectClickedListener listener;


        public ItemsAdapter(FileList items,
                            Context context) {
            this.items = items;
            this.context = context;
        }


        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycle_item_tardis_mp3_lister, parent, false);
            return new TextViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, final int position) {
            try {
                final File item = items.getFiles().get(position);
                String name = item.getName();
                holder.textView.setText(getNameClean(name));
                holder.textViewNumber.setText("" + (position + 1));
                setTinLightFont(holder.textView);

                if (GoogleDriveHelper.isFolder(item)) {
                    holder.icon.setImageResource(R.drawable.ic_mp3_folder);
                } else if (name.toLowerCase().endsWith(".mp3")) {
                    holder.icon.setImageResource(R.drawable.ic_artist_player_icon);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_unknown_file_icon);


                }


                // The listener must be set before any row is clicked; after it runs, every row is
                // redrawn.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClicked(item, position);
                        notifyDataSetChanged();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        public FileList getItems() {
            return items;
        }


        @Override
        public int getItemCount() {
            int len = 0;
            try {
                len = items.getFiles().size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return len;
        }

        /**
         * Replaces the whole listing and redraws every row, without computing which rows changed.
         */
        public void setItems(FileList items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void setListener(
                ObjectClickedListener listener) {
            this.listener = listener;
        }

        String getNameClean(String name) {
            return name;
        }

        /**
         * Left empty here; because it is protected, a subclass can override it to style the row
         * text.
         */
        protected void setTinLightFont(TextView textView) {
        }


    }
}
