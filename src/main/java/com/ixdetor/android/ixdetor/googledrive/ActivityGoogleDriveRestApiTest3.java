/*
 * Shows a browsable list of the user's Google Drive entries, fetched through GoogleDriveApi with
 * the user UUID held by App. directoryIds works as a navigation stack whose last entry is the
 * directory on screen. onCreate seeds it, and onResume and folder taps call refreshResults, which
 * starts a MakeRequestTask for that last id. The task parses the JSON reply into drive File
 * objects, puts folders before files, and gives the list to a new ItemsAdapter on the
 * RecyclerView. Each row's more button passes the row's raw data to moreClicked, which opens an
 * options dialog whose Open entry reads the file's stream on a worker thread.
 */
package com.ixdetor.android.ixdetor.googledrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.ixdetor.android.ixdetor.ActivityHome;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.ButtonListener;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.tardisboxnet.GoogleDriveApi;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.googledrive.Files;
import com.ixdetor.android.tardisboxnet.model.util.StorageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * Lists the user's Google Drive files and lets the user browse into folders.
 */
public class ActivityGoogleDriveRestApiTest3 extends Activity {

    private static String TAG = "ActivityGoogleDriveRestApiTest3";
    private GoogleAccountCredential mCredential;
    private TextView mOutputText;
    private ProgressDialog mProgress;
    /**
     * Stack of directory ids; the last element is the one refreshResults lists. Entries are only
     * ever added, by onCreate and by folder taps in ItemsAdapter.
     */
    private ArrayList<String> directoryIds = new ArrayList<>();
    /**
     * Replaced by a new adapter each time a non-empty listing arrives in onPostExecute.
     */
    private ItemsAdapter adapter;

    /**
     * Create the main activity.
     * @param savedInstanceState previously saved instance data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_rest_api_test2);

        mOutputText = (TextView) findViewById(R.id.textView);
        // Stays hidden until a no-connection, empty-result or error message has to be shown.
        mOutputText.setVisibility(View.GONE);

        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.inf_calling_drive_api));
        setTitle(R.string.lbl_google_drive);
        // Seeds the stack so the first request made by onResume lists the directory id "root".
        directoryIds.add("root");

    }

    /**
     * Called whenever this activity is pushed to the foreground, such as after
     * a call to onCreate().
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the current directory is fetched again each
        // time, not only on first start.
        refreshResults();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch(requestCode) {

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void refreshResults() {
        if (isDeviceOnline()) {
            // The size minus one picks the top of the stack: after onCreate the size is 1 and
            // index 0 gives "root"; after tapping a folder with id X the size is 2 and index 1
            // gives X.
            new MakeRequestTask(mCredential).execute(directoryIds.get(directoryIds.size() -1));
        } else {
            // With no network no task is started, so any list already in the RecyclerView stays on
            // screen under the message.
            mOutputText.setVisibility(View.VISIBLE);
            mOutputText.setText(R.string.inf_no_connection_available);
        }
    }

    /**
     * Checks whether the device has an active network connection.
     * @return true if a network is connected; false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * An asynchronous task that handles the Drive API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<String, Void, List<com.ixdetor.android.tardisboxnet.model.googledrive.File>> {
        private Drive mService = null;
        /**
         * Set on the worker thread when the fetch fails and read in onCancelled to pick the
         * message shown.
         */
        private Exception mLastError = null;

        public MakeRequestTask(GoogleAccountCredential credential) {
        }

        /**
         * Background task to call Drive API.
         * @param params the id of the directory to list.
         */
        @Override
        protected List<com.ixdetor.android.tardisboxnet.model.googledrive.File> doInBackground(String... params) {
            try {
                // Any exception is stored, and cancel(true) makes AsyncTask call onCancelled
                // instead of onPostExecute, so failures reach the error branch.
                return getDataFromApi(params);
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Fetches the contents of a directory, folders first, each group sorted by name.
         * @return the files of the directory, or null if the response could not be parsed.
         * @throws IOException
         */
        private List<com.ixdetor.android.tardisboxnet.model.googledrive.File> getDataFromApi(String... params)
                throws IOException {
            List<com.ixdetor.android.tardisboxnet.model.googledrive.File> files = new ArrayList<>();
            GoogleDriveApi api = new GoogleDriveApi();
            // Blocking network call, which is why it runs inside doInBackground; params[0] is the
            // directory id chosen in refreshResults.
            String result = api.getUserFileSystem(((App)getApplication()).getUserUUID(), params[0], "");

            try {
                Files userFiles = new Files("0", new JSONObject(result));
                for (com.ixdetor.android.tardisboxnet.model.File f : userFiles.getUserFiles()) {
                    // Each generic model File is rebuilt as a drive File from its row data, which
                    // gives access to isFolder, getName and getFileSize.
                    com.ixdetor.android.tardisboxnet.model.googledrive.File dirOrFile = new com.ixdetor.android.tardisboxnet.model.googledrive.File(f.getRowData());
                    files.add(dirOrFile);
                }
                // Orders folders before files, each group by name. For example, file "b.txt",
                // folder "z", file "a.txt" and folder "c" sort to c, z, a.txt, b.txt.
                // String.compareTo is case-sensitive, so "Z" sorts before "a".
                Collections.sort(files, new Comparator<com.ixdetor.android.tardisboxnet.model.googledrive.File>() {
                    @Override
                    public int compare(com.ixdetor.android.tardisboxnet.model.googledrive.File file, com.ixdetor.android.tardisboxnet.model.googledrive.File t1) {
                        if (file.isFolder() && t1.isFolder()) {
                            return file.getName().compareTo(t1.getName());
                        }
                        // Mixed case: a folder first returns -1 and a folder second returns 1;
                        // when neither is a folder, the names decide.
                        return file.isFolder() ? -1 : t1.isFolder() ? 1 : file.getName().compareTo(t1.getName());
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                mLastError = e;
                // The task is not cancelled here, so onPostExecute gets null and shows the
                // no-results text rather than the error text.
                return null;
            }
            return files;
        }


        @Override
        protected void onPreExecute() {
            // Clears any earlier message text before the progress dialog appears on the UI thread.
            mOutputText.setText("");
            mProgress.show();
        }

        @Override
        protected void onPostExecute(List<com.ixdetor.android.tardisboxnet.model.googledrive.File> output) {
            mProgress.hide();
            // Null covers a JSON parse failure; size 0 covers a directory with no entries.
            if (output == null || output.size() == 0) {
                mOutputText.setVisibility(View.VISIBLE);
                mOutputText.setText(R.string.inf_no_drive_results);
            } else {
                adapter = new ItemsAdapter(output.size(), output, ActivityGoogleDriveRestApiTest3.this.getApplicationContext());
                adapter.setListener(new ItemClickedListener() {
                    @Override
                    public void onItemClicked(String data, int position) {
                        Toast.makeText(getApplicationContext(), data, Toast.LENGTH_LONG).show();
                    }
                });
                // Routes each row's more button to moreClicked with that row's raw data string.
                adapter.setMoreButtonListener(new ButtonListener() {
                    @Override
                    public void buttonClicked(String data) {
                        moreClicked(data);
                    }
                });
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(ActivityGoogleDriveRestApiTest3.this));
                recyclerView.setAdapter(adapter);
            }
        }

        @Override
        protected void onCancelled() {
            mProgress.hide();
            // A null error means the task was cancelled without a caught exception.
            if (mLastError != null) {
                // No message is shown for Play Services and authorization errors
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                } else {
                    mOutputText.setVisibility(View.VISIBLE);
                    mOutputText.setText("The following error occurred:\n"
                            + mLastError.getMessage());
                }
            } else {
                mOutputText.setVisibility(View.VISIBLE);
                mOutputText.setText("Request cancelled.");
            }
        }
    }

    public void moreClicked(String tag) {
        // The tag is the row data string from onBindViewHolder. A non-empty directory id marks the
        // entry as a folder below.
        final File file = new File(tag);
        ArrayList<String> operations = new ArrayList<>();

        operations.add("Open");
        operations.add("Delete");

        // Folder menu, traced: [Open, Delete], then inserting Rename at 1 gives [Open, Rename,
        // Delete], then appending gives [Open, Rename, Delete, Download Folder].
        if (!TextUtils.isEmpty(file.getDirectoryId())) {
            operations.add(1, "Rename");
            operations.add("Download Folder");

            // When the parent directory is "0", the filter keeps every label except Delete, Move,
            // Rename and Download Folder, so the folder menu shrinks to [Open].
            if ("0".equals(file.getParentDirectory())) {
                L.d(this.toString(), "match root_folder_id");
                ArrayList<String> newOps = new ArrayList<>();
                for (int i = 0; i < operations.size(); i++) {
                    if (!"Delete".equals(operations.get(i)) && !"Move".equals(operations.get(i)) && !"Rename".equals(operations.get(i)) && !"Download Folder".equals(operations.get(i))) {
                        newOps.add(operations.get(i));
                    }
                }
                operations = newOps;
            } else {
                L.d(this.toString(), "no match root_filder_id: " + file.getParentDirectory());
            }
        } else {
            // File menu, traced: [Open, Delete] becomes [Open, Download, Copy, Move, Share,
            // Delete] after the four indexed inserts.
            operations.add(1, "Download");
            operations.add(2, "Copy");
            operations.add(3, "Move");
            operations.add(4, "Share");
        }
        // Holds the labels in the same order as the adapter rows, so the clicked index maps to its
        // label.
        final CharSequence[] cs = operations.toArray(new String[operations.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(file.getDirectoryName() != null ? file.getDirectoryName() : "");
        builder.setAdapter(new ActivityHome.MenuAdapterItem(this, R.layout.listitem_menu, operations), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                L.d(TAG, tag);
                // Rebuilt as a drive File to read the download URL and MIME type that Open needs.
                final com.ixdetor.android.tardisboxnet.model.googledrive.File driveFile = new com.ixdetor.android.tardisboxnet.model.googledrive.File(file.getRowData());
                // Only Open does any work; every other label falls through to the Coming Soon
                // snackbar.
                if (cs[item].equals("Open")) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                GoogleDriveApi googleDriveApi = new GoogleDriveApi();

                                // Blocking network call, so it runs inside this anonymous
                                // AsyncTask and not on the UI thread.
                                InputStream is = googleDriveApi.openGoogleFilepath(((App) getApplication()).getUserUUID(), driveFile.getDownload_url(), driveFile.getMime_type());
                                int c;
                                // Reads one byte at a time until read() returns -1 (end of
                                // stream), logging each byte, then closes the stream.
                                try (InputStream in = is) {
                                    while ((c = in.read()) > -1) {
                                        L.d(TAG, c+"");
                                    }
                                }
                                return null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                } else {


                    Snackbar.make(findViewById(R.id.toolbar), "Coming Soon...", Snackbar.LENGTH_LONG)
                            .setAction("Coming Soon!", null).show();

                }
            }

        });
        builder.show();
    }



    /**
     * Binds drive File rows. A tap on a folder pushes its id onto directoryIds and fetches again,
     * so each folder entered grows the stack by one.
     */
    public class ItemsAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private List<com.ixdetor.android.tardisboxnet.model.googledrive.File> items;
        private ItemClickedListener listener;
        private ButtonListener moreButtonListener;
        private Context context;

        public ItemsAdapter(int total, List<com.ixdetor.android.tardisboxnet.model.googledrive.File> items, Context context) {
            // Keeps the given list itself; getItemCount and both bind and click lookups read from
            // it by position.
            this.items = items;
            this.context = context;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.listitem_filelister2, parent, false);
            ItemViewHolder ivh = new ItemViewHolder(view);
            ivh.setmItemClickListener(new ItemViewHolder.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    final com.ixdetor.android.tardisboxnet.model.googledrive.File f = items.get(position);
                    // A folder tap pushes its id, and refreshResults then lists it, because it
                    // reads the new top of the stack.
                    if (f.isFolder()) {
                        directoryIds.add(f.getId());
                        refreshResults();
                    } else {
                        Snackbar.make(findViewById(R.id.toolbar), "Coming Soon...", Snackbar.LENGTH_LONG)
                                .setAction("Coming Soon!", null).show();
                    }
                }
            });
            return (ivh);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final com.ixdetor.android.tardisboxnet.model.googledrive.File f = items.get(position);
            // Both branches hide the thumbnail and set the row's icon image.
            if (!f.isFolder()) {
                holder.thumbnail.setVisibility(View.GONE);

                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_unknown_big);
            } else {
                holder.thumbnail.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_folder_big);

            }
            holder.textTitle.setText(f.getName());

            // Set on every bind so a recycled holder sends the current row's data.
            // moreButtonListener must be set before a tap, as onPostExecute does.
            holder.more_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreButtonListener.buttonClicked(f.getRowData());
                }
            });

            // Cleared first so a recycled row does not keep the previous row's size when parsing
            // fails below.
            holder.textDetails.setText("");
            holder.textDescription.setText("");
            try {
                // Long.parseLong throws NumberFormatException for a null or non-numeric size; it
                // is caught, and the details text stays empty.
                holder.textDetails.setText(StorageInfo.readableFileSize(Long.parseLong(f.getFileSize())));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        public void setMoreButtonListener(ButtonListener moreButtonListener) {
            this.moreButtonListener = moreButtonListener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setListener(ItemClickedListener listener) {
            this.listener = listener;
        }

        String getNameClean(String name) {
            return name;
        }

        protected void setTinLightFont(TextView textView) {
            // Loads the font from assets on each call, so every use creates a new Typeface.
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "Raleway-Light.ttf");
            textView.setTypeface(myTypeface);
        }

    }
}
