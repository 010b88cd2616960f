package com.ixdetor.android.tardisboxnet.model.util;

import android.content.Context;

import java.text.DecimalFormat;

/**
 * One storage root (internal or removable) that the file chooser offers.
 */
public class StorageInfo {

    public final String path;
    public final boolean readonly;
    public final boolean removable;
    public final int number;
    private Context c;

    public StorageInfo(String path, boolean readonly, boolean removable, int number) {
        this.path = path;
        this.readonly = readonly;
        this.removable = removable;
        this.number = number;
    }

    public void setC(Context c) {
        this.c = c;
    }

    /**
     * "empty" for a size of 0 or less, else the size in B, KB, MB, GB or TB.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "empty";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(removable ? "SD card" : "Internal storage");
        if (number > 1) sb.append(" ").append(number);
        if (readonly) sb.append(" (read only)");
        return sb.append(": ").append(path).toString();
    }
}
