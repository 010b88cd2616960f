package com.ixdetor.android.ixdetor.util;

import android.os.Environment;

/**
 * The state is read again on every query, so results follow mount changes without a new instance.
 */
public class StorageHelper {
    private boolean externalStorageAvailable;
    private boolean externalStorageWriteable;

    private void checkStorage() {
        String state = Environment.getExternalStorageState();

        // Read-only media count as available but not writeable.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
    }

    public boolean isExternalStorageAvailable() {
        checkStorage();
        return externalStorageAvailable;
    }

    public boolean isExternalStorageWriteable() {
        checkStorage();
        return externalStorageWriteable;
    }

    /**
     * Gives the same answer as isExternalStorageWriteable, because writeable is only set when
     * available is.
     */
    public boolean isExternalStorageAvailableAndWriteable() {
        checkStorage();
        return externalStorageAvailable && externalStorageWriteable;
    }
}
