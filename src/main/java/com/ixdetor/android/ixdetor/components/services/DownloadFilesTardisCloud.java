/*
 * Downloads every file under one cloud directory to local storage, from a background intent
 * service that holds a partial wake lock and a foreground notification for the whole run.
 * onHandleIntent reads the target paths and a serialized directory from the intent, asks
 * TardisNetworkClient for the directory's file tree and calls downloadFile for each file entry.
 * downloadFile reports progress through a listener, which redraws the same notification. Failures
 * are collected as strings rather than thrown, and a final notification reports success or the
 * first failure. hasParentReference screens each relative path before it is joined to the storage
 * root.
 */
package com.ixdetor.android.ixdetor.components.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.ActivityHome;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.util.StorageHelper;
import com.ixdetor.android.ixdetor.util.Util;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

import us.zaped.android.util.log.L;

/**
 * Each intent is handled on the IntentService worker thread, so downloads run one intent at a time
 * and the blocking network and disk calls below stay off the main thread.
 */
public class DownloadFilesTardisCloud extends IntentService {
    public static final String EXTRA_USERUUID = "com.ixdetor.android.ixdetor.components.services.DownloadFiles.UserUUID";
    public static final String EXTRA_LOCAL_FULL_DIR_PATH = "com.ixdetor.android.ixdetor.components.services.DownloadFiles.LocalFullDirPath";
    public static final String EXTRA_LOCAL_STORAGE_PATH = "com.ixdetor.android.ixdetor.components.services.DownloadFiles.LocalStoragePath";
    public static final String EXTRA_USER_FILE_AS_STRING = "com.ixdetor.android.ixdetor.components.services.DownloadFiles.UserFile";
    public static final String EXTRA_DIRECTORY_PATH = "com.ixdetor.android.ixdetor.components.services.DownloadFiles.DirectoryPath";

    public DownloadFilesTardisCloud() {
        super("DownloadFilesTardisCloud");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        L.d(this.toString(), "DownloadFilesTardisCloud intent: " + workIntent);

        // The wake lock is taken before any work and released on both exit paths, the early return
        // for an empty name and the normal end.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // This will make the app stays on even if the screen dims
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadFilesTardisCloud");
        wl.acquire();

        Intent nIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, 0);
        final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_ixdetor2)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText("Downloading ...")
                .setTicker("Downloading filelister_folder ...")
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());


        // Id 1927 is reused by the progress callback, so progress updates replace this foreground
        // notification instead of adding new ones.
        this.startForeground(1927, builder.build());


        String userUUID = workIntent.getStringExtra(DownloadFilesTardisCloud.EXTRA_USERUUID);
        String localFullDirPath = workIntent.getStringExtra(DownloadFilesTardisCloud.EXTRA_LOCAL_FULL_DIR_PATH);
        String localStoragePath = workIntent.getStringExtra(DownloadFilesTardisCloud.EXTRA_LOCAL_STORAGE_PATH);
        String dirPath = workIntent.getStringExtra(DownloadFilesTardisCloud.EXTRA_DIRECTORY_PATH);
        // The cloud directory model is rebuilt from its string form, then its path is overwritten
        // with the separate directory-path extra.
        File cloudDirectory = new File(workIntent.getStringExtra(DownloadFilesTardisCloud.EXTRA_USER_FILE_AS_STRING));
        cloudDirectory.setDirectoryPath(dirPath);

        // Any exception while reading the name here only leaves the default "Downloading ..."
        // text; the same call is checked again inside the main try block below.
        try {
            if (!TextUtils.isEmpty(cloudDirectory.getDirectoryName())) {
                builder.setContentText("Downloading " + cloudDirectory.getDirectoryName() + "...");
            }
        } catch (Exception e) {
        }

        if (cloudDirectory != null) {
            ArrayList<String> errorMsgs = new ArrayList<String>();
            TardisNetworkClient tardisNetworkClient = new TardisNetworkClient();
            try {
                // An empty name stops the service right away with a toast, so no local folder is
                // created and no listing is requested.
                if (TextUtils.isEmpty(cloudDirectory.getDirectoryName())) {
                    // toast invalid directory name
                    Toast.makeText(this, "Directory name is empty!",
                            Toast.LENGTH_SHORT).show();
                    wl.release();
                    this.stopForeground(true);
                    return;
                }

                java.io.File path = new java.io.File(localFullDirPath);
                path.mkdirs();

                // The listing uses the user UUID held by the application object. Each entry is
                // either a file, with an empty directory name, or a directory, which is only
                // logged.
                Collection<File> fileList = tardisNetworkClient.listFileTreeTB(((App) this.getApplication()).getUserUUID(), cloudDirectory);
                // Counts file entries only, while the total shown is the size of the whole
                // listing, directories included. With 3 files and 2 folders, the text runs "(1/5)"
                // to "(3/5)".
                int i = 0;
                for (final File ftb : fileList) {

                    if (TextUtils.isEmpty(ftb.getDirectoryName())) {
                        // is a file
                        L.d(this.toString(), "FileLister: " + ftb.getDirectoryPath() + "/" + ftb.getOriginalName());
                        builder.setContentText("(" + (i + 1) + "/" + fileList.size() + ") Downloading " + ftb.getOriginalName()
                                + "...");
                        final String fileURL = ftb.getFileURL();
                        String fileSize = "" + ftb.getFileSize();
                        String mimeType = cloudDirectory.getFileType();
                        String relativePath = ftb.getDirectoryPath() + "/" + ftb.getOriginalName();
                        // A path with a ".." segment is recorded as an error and skipped, so
                        // nothing is written outside localStoragePath; the counter still advances.
                        if (hasParentReference(relativePath)) {
                            L.d(this.toString(), "download error: invalid file path " + relativePath);
                            errorMsgs.add("Invalid file path: " + relativePath);
                            i++;
                            continue;
                        }
                        // The storage root and relative path are joined with no separator added
                        // between them.
                        String storagePath = localStoragePath + relativePath;

                        // The varargs are passed in the order downloadFile indexes them: URL [0],
                        // target path [1], mime type [2], expected size [3]. A null return means
                        // the file was downloaded or was already complete.
                        String errorMsg = this.downloadFile(new ActivityHome.FileDownloadListener() {
                            @Override
                            public void publishTaskProgress(int progress) {
                                builder.setProgress(100, progress, false);
                                mNotifyManager.notify(1927, builder.build());
                            }
                        }, null, fileURL, storagePath, mimeType, fileSize);

                        if (!TextUtils.isEmpty(errorMsg)) {
                            L.d(this.toString(), "download error: " + errorMsg);
                            errorMsgs.add(errorMsg);
                        }
                        i++;
                    } else {
                        // is a directory
                        L.d(this.toString(), "FileLister: " + ftb.getDirectoryPath() + "/" + ftb.getDirectoryName());
                    }
                }
            } catch (JSONException e) {
                // Listing failures end the loop early; files already written stay on disk.
                e.printStackTrace();
                String msg = e == null ? "" : e.getMessage();
                errorMsgs.add(msg);
            } catch (IOException e) {
                e.printStackTrace();
                String msg = e == null ? "" : e.getMessage();
                errorMsgs.add(msg);
            } catch (RuntimeException e) {
                // a listing the server refuses, e.g. of a folder removed since
                e.printStackTrace();
                errorMsgs.add(e.getMessage());
            }

            // Only the first collected error is shown, even when several files failed.
            if (errorMsgs.size() == 0) {
                Util.postNotification(this, "Download " + cloudDirectory.getDirectoryName() + " succeeded!");
            } else {
                Util.postNotification(this, "Download " + cloudDirectory.getDirectoryName() + " failed! " + errorMsgs.get(0));
            }
        }


        if (wl != null) {
            wl.release();
        }
        L.d(this.toString(), "Stopping foreground service");
        this.stopForeground(true);
    }

    /**
     * Returns null on success, on skip or on cancel, and an error string otherwise. Any exception,
     * including a size string that is not a number, is caught and returned through e.toString().
     */
    public String downloadFile(ActivityHome.FileDownloadListener fileDownloadListener, AsyncTask asyncTask, String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            Long size_remaining;
            boolean isSDPresent = new StorageHelper().isExternalStorageAvailableAndWriteable();
            // The free-space check reads the external storage root when it is writable, else the
            // data directory, whatever path sUrl[1] names.
            if (isSDPresent) {
                // yes SD-card is present
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // Casting to long before multiplying keeps the product from overflowing int. With
                // 1000 free blocks of 4096 bytes, 4,096,000 bytes are free, so a 5,000,000-byte
                // file returns the message.
                long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
                size_remaining = bytesAvailable;
                if (size_remaining < Long.parseLong(sUrl[3])) {
                    // you haven't enough space on sd card.
                    return "You haven't enough space on your sd card.";
                }
            } else {
                java.io.File file = Environment.getDataDirectory();
                StatFs stat = new StatFs(file.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                long bytesAvailable = blockSize * availableBlocks;
                size_remaining = bytesAvailable;
                if (size_remaining < Long.parseLong(sUrl[3])) {
                    // you haven't enough space on your device.
                    return "You haven't enough space on your device.";
                }
            }
            java.io.File file = new java.io.File(sUrl[1]);
            // A file that exists with the exact expected byte length is treated as done, so
            // running the same directory again skips completed files but downloads partial ones
            // again.
            if (file != null && file.exists() && String.valueOf(file.length()).equals(sUrl[3])) {
                //The file has been downloaded.. return
                L.d(this.toString(), "DownloadTask.doInbackground() " + sUrl[1] + " file downloaded returning");
                return null;
            }

            if (file != null && !file.exists()) {
                // Creates the parent folder by cutting the path at its last separator. A path with
                // no separator throws, and that exception is returned as the error string.
                java.io.File path = new java.io.File(file.toString().substring(0, file.toString().lastIndexOf(java.io.File.separator)));
                path.mkdirs();
            }


            L.d(this.toString(), "DownloadTask.doInbackground() downloading url: " + sUrl[0] + " to file: " + sUrl[1]);
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            if (isSDPresent) {
                output = new FileOutputStream(sUrl[1]);
            } else {
                output = new FileOutputStream(sUrl[1]);
            }


            // Copies in 4096-byte chunks, writing each chunk after its progress is published.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling through the task
                if (asyncTask != null && asyncTask.isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) {// only if total length is known
                    // Percent is integer math on bytes read so far: 2048 of 8192 bytes gives 25. A
                    // null listener would fail here once the length is known.
                    fileDownloadListener.publishTaskProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            // Streams are closed before the connection is disconnected, and close failures are
            // ignored so they cannot replace the result being returned.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Matches ".." only as a whole segment: "a/../b" is rejected, while "a/..b" and "a/b.." pass.
     */
    private static boolean hasParentReference(String relativePath) {
        for (String segment : relativePath.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536, log10(1536)/log10(1024) is about
     * 1.06, which truncates to 1, giving 1536/1024 = "1.5 KB". Zero or negative sizes return "0"
     * with no unit.
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
