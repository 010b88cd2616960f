/*
 * Runs as an IntentService, so intents are handled one at a time on a worker thread. It expands
 * the given paths into a flat file list and uploads each file with
 * TardisNetworkClient.streamUpload2, while a progress listener updates a single notification. It
 * counts the uploads whose JSON reply reports success and ends with a summary notification and a
 * refresh broadcast.
 */
package com.ixdetor.android.ixdetor.components.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.tardisboxnet.ProgressListener;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.zaped.android.util.log.L;

/**
 * Uploads the chosen files (extra "imageFilePath": a path, a folder whose files all go, or an
 * array of paths) into the cloud folder "parentDirectory" of user "uuid", encrypted when a
 * "passphrase" is given. Progress shows in a notification; at the end the "tardis-box.refresh"
 * broadcast tells the home screen to reload that folder.
 */
public class VideoUploadServiceTardisCloud extends IntentService {
    /**
     * All updates go to this id, so each file's progress and the final summary replace one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1928;

    public VideoUploadServiceTardisCloud() {
        super("VideoUploadServiceTardisCloud");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uuid = intent.getStringExtra("uuid");
        final String parentDirectory = intent.getStringExtra("parentDirectory");
        final String passphrase = intent.getStringExtra("passphrase");
        String[] paths = intent.getStringArrayExtra("imageFilePath");
        if (paths == null) {
            paths = new String[]{intent.getStringExtra("imageFilePath")};
        }
        List<File> files = new ArrayList<File>();
        for (String path : paths) {
            File f = new File(path);
            // listFiles returns null for anything that is not a readable directory, so such a path
            // is uploaded as it is; for a folder only its direct files go, not its subfolders.
            File[] children = f.listFiles();
            if (children == null) {
                files.add(f);
            } else {
                for (File child : children) {
                    if (child.isFile()) files.add(child);
                }
            }
        }

        final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_ixdetor2)
                .setContentTitle(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis());
        int sent = 0;
        TardisNetworkClient client = new TardisNetworkClient();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // This text is shown with the next notify, which happens on the file's first progress
            // callback.
            builder.setContentText("(" + (i + 1) + "/" + files.size() + ") Uploading " + file.getName() + "...");
            try {
                String result = client.streamUpload2(file.getAbsolutePath(), uuid, parentDirectory, passphrase, new ProgressListener() {
                    // Starts at -1 so the first callback, even at 0%, posts the notification; a
                    // new listener per file resets it.
                    private int percent = -1;

                    @Override
                    public void write(byte[] b, int off, int len, long total) {
                    }

                    @Override
                    public void transferred(long num, long total) {
                        // E.g. 512 of 2048 bytes gives 25; an unknown or zero total shows 0. Only
                        // a change of whole percent reposts, which keeps notify calls to about 101
                        // per file.
                        int p = total > 0 ? (int) (num * 100 / total) : 0;
                        if (p != percent) {
                            percent = p;
                            builder.setProgress(100, p, false);
                            mNotifyManager.notify(NOTIFICATION_ID, builder.build());
                        }
                    }
                });
                // A reply without "success": true is not counted and nothing is logged; an
                // exception is logged, the file is skipped and the loop goes on.
                if (new JSONObject(result).optBoolean("success")) sent++;
            } catch (Exception e) {
                L.e(toString(), "upload failed: " + file, e);
            }
        }
        builder.setProgress(0, 0, false).setContentText("Uploaded " + sent + " of " + files.size());
        mNotifyManager.notify(NOTIFICATION_ID, builder.build());
        // Sent even when nothing was uploaded, so the home screen reloads the folder in every
        // case.
        sendBroadcast(new Intent("tardis-box.refresh").putExtra("parentDirectory", parentDirectory));
    }
}
