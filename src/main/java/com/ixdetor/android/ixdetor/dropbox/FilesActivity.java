package com.ixdetor.android.ixdetor.dropbox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

import us.zaped.android.util.log.L;

/**
 * The Dropbox file helpers the music and Drive screens use: the stored sign-in token, the
 * folders-first sort of a listing, and opening a downloaded file in another app.
 */
public class FilesActivity extends AppCompatActivity {
    private static final String TAG = "FilesActivity";

    /**
     * The token UserActivity stored after signing in, or null.
     */
    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(UserActivity.PREFS, Context.MODE_PRIVATE)
                .getString(UserActivity.KEY_ACCESS_TOKEN, null);
    }

    public static boolean isConnected(Context context) {
        return !TextUtils.isEmpty(getAccessToken(context));
    }

    /**
     * Sorts the listing in place: folders first, then files, each by name without regard to case.
     */
    public static void sort(ListFolderResult result) {
        Collections.sort(result.getEntries(), new Comparator<Metadata>() {
            @Override
            public int compare(Metadata lhs, Metadata rhs) {
                boolean lhsFolder = lhs instanceof FolderMetadata;
                if (lhsFolder != rhs instanceof FolderMetadata) {
                    return lhsFolder ? -1 : 1;
                }
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

    /**
     * Opens the file in an app that views its type (from the extension); with no such app
     * nothing opens.
     */
    public static void viewFileInExternalApp(Context context, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.d(TAG, "no app to open " + file.getName());
        }
    }
}
