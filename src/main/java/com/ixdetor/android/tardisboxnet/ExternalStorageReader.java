/*
 * Builds lists of storage volumes in two ways and picks between them. The raw way starts from the
 * default external storage and adds removable vold mounts read from the mounts table. The other
 * derives volume roots from the app's per-volume files directories. The compat method keeps
 * whichever list shows more top-level entries on disk.
 */
package com.ixdetor.android.tardisboxnet;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.ixdetor.android.tardisboxnet.model.util.StorageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class ExternalStorageReader {

    public static List<StorageInfo> getStorageListRaw() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        boolean def_path_available =
                def_path_state.equals(Environment.MEDIA_MOUNTED) ||
                        def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        HashSet<String> paths = new HashSet<String>();
        int cur_removable_number = 1;

        if (def_path_available) {
            paths.add(def_path);
            // The default volume is always first. It takes removable number 1 when removable,
            // otherwise -1, and later removable mounts continue from the counter.
            list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable, def_path_removable ? cur_removable_number++ : -1));
        }

        BufferedReader buf_reader = null;
        try {
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = buf_reader.readLine()) != null) {
                // Each mounts line is split on spaces into device, mount point, file system type
                // and comma-separated options; an "ro" option marks the entry read-only. Mount
                // points already in the set, including the default path, are skipped.
                if (line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String mount_point = tokens.nextToken(); //mount point
                    if (paths.contains(mount_point)) {
                        continue;
                    }
                    tokens.nextToken(); //file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                    boolean readonly = flags.contains("ro");

                    // Example: "/dev/block/vold/x /mnt/sdcard2 vfat rw 0 0" is added as removable,
                    // while any vold line mentioning secure, asec, obb, mapper or tmpfs is
                    // dropped.
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            paths.add(mount_point);
                            list.add(new StorageInfo(mount_point, readonly, true, cur_removable_number++));
                        }
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // On a missing or unreadable mounts file, the list built so far is returned, which
            // holds at most the default volume.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {}
            }
        }
        return list;
    }

    public static List<StorageInfo> getStorageList (final Context c){
        File[] externalDirs= ContextCompat.getExternalFilesDirs(c, null);
        List<StorageInfo> l=new ArrayList<>();

        int i = 0;
        for (File file : externalDirs) {
            // Entries can be null for unavailable volumes. Example:
            // "/storage/emulated/0/Android/data/pkg/files" is cut before "Android", and File drops
            // the trailing slash, leaving "/storage/emulated/0". Every entry is marked writable
            // and removable, numbered from 0.
            if (file == null || file.getAbsolutePath().indexOf("Android") < 0) continue;
            File f=new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("Android")));
            StorageInfo s=new StorageInfo(f.getAbsolutePath(), false, true, i++);
            s.setC(c);
            l.add(s);
        }

        return l;
    }

    public static List<StorageInfo> getStorageListCompat (final Context c) {
        List<StorageInfo> l1 = getStorageList(c);
        List<StorageInfo> l2 = getStorageListRaw();

        int a = getNumberFilesInStorageList(l1);
        int b = getNumberFilesInStorageList(l2);

        // The first list wins only when strictly larger, so a tie returns the raw list.
        return (a > b)?l1:l2;
    }

    private static int getNumberFilesInStorageList (List<StorageInfo> storageList) {
        int i=0;

        for (StorageInfo s:storageList) {
            try {
                File[] files=new File(s.path).listFiles();

                // Only top-level entries are counted. When listFiles returns null for an
                // unreadable or missing path, iterating it throws, and the catch makes that volume
                // add zero.
                for (File ignored : files) {
                    i++;
                }
            } catch (Exception ignored) {
            }
        }

        return i;
    }
}
