/*
 * Static helpers that classify Drive files by MIME type or name, order a listing with folders
 * first, and log a file's fields.
 */
package com.ixdetor.android.ixdetor.googledrive;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.Collections;
import java.util.Comparator;

import us.zaped.android.util.log.L;

public class GoogleDriveHelper {

    public static boolean isFolder(File file)
    {
        try
        {
            // Either of two folder MIME types counts. A null MIME type fails the first test, makes
            // the second throw, and ends up as false.
            return "application/vnd.google-apps.folder".equals(file.getMimeType())
                    || file.getMimeType().equals("application/vnd.google-apps.filelister_folder");
        }
        catch(Exception ex)
        {}

        return false;
    }

    public static boolean isMp3(File file)
    {
        try
        {
            // Case-insensitive ".mp3" suffix; a null name is caught and gives false.
            return file.getName().toLowerCase().endsWith(".mp3");
        }
        catch(Exception ex)
        {}

        return false;
    }

    // Folders first, then files; each group ordered by name
    public static void sortFoldersUp(FileList result)
    {
        // Sorts the list in place. Example: [b.mp3, folder z, folder a] becomes [a, z, b.mp3].
        // Names compare with String.compareTo, so uppercase sorts before lowercase.
        Collections.sort(result.getFiles(),new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                if (!isFolder(lhs) && !isFolder(rhs))
                    return lhs.getName().compareTo(rhs.getName());
                else if (isFolder(lhs) && isFolder(rhs))
                    return lhs.getName().compareTo(rhs.getName());
                else if (isFolder(lhs) && !isFolder(rhs))
                    return -1;
                else
                    return 1;

            }

        });
    }

    public static void debug(String TAG, File file){
        L.d(TAG, String.format("Found file: name: %s id: (%s) mime: %s wcl: %s, wvl: %s fullextension: %s\n",
                file.getName(), file.getId(), file.getMimeType(), file.getWebContentLink(), file.getWebViewLink(), file.getFullFileExtension()));
    }

}
