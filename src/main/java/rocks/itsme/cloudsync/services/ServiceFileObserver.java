/*
 * A started service that, on its first start command, builds one PhotosVideosObserver per folder
 * to watch and stops them all when it is destroyed. The observer list also serves as the started
 * flag: a later start command that finds observers already present only returns START_STICKY. Each
 * start and each stop sets the "service_started" preference and adds a timestamped row to the
 * start/stop log in DatabaseSendItem.
 */
package rocks.itsme.cloudsync.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rocks.itsme.cloudsync.DatabaseSendItem;
import rocks.itsme.cloudsync.PhotosVideosObserver;
import rocks.itsme.cloudsync.model.ItemDebugStartStop;
import rocks.itsme.cloudsync.model.ItemPath;
import us.zaped.android.util.log.L;

/**
 * Watches the photo folders while sync is on: the "dcim_location" folder (the camera folder when
 * it is not known yet) and every active observed path. Its starts and stops are logged.
 */
public class ServiceFileObserver extends Service {
    private static final String TAG = "ServiceFileObserver";
    /**
     * Kept in a field so that onDestroy can stop every observer that was started.
     */
    private final List<PhotosVideosObserver> observers = new ArrayList<PhotosVideosObserver>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands also arrive here; building observers only while the list is
        // empty keeps a folder from being watched twice.
        if (observers.isEmpty()) {
            String dcim = PreferenceManager.getDefaultSharedPreferences(this).getString("dcim_location", null);
            List<String> paths = new ArrayList<String>();
            // The camera folder goes first. Database paths are added only when active and not
            // already listed, so each folder gets exactly one observer.
            paths.add(dcim != null ? dcim : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").getAbsolutePath());
            DatabaseSendItem db = new DatabaseSendItem(this);
            for (ItemPath p : db.getItemPaths()) {
                if (p.getActive() == 1 && !paths.contains(p.getPath())) paths.add(p.getPath());
            }
            for (String path : paths) {
                PhotosVideosObserver observer = new PhotosVideosObserver(this, new File(path));
                observer.startWatching();
                observers.add(observer);
            }
            log(db, 1);
            L.d(TAG, "watching " + paths);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with an empty list and so builds the observers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (PhotosVideosObserver observer : observers) {
            observer.stopWatching();
        }
        observers.clear();
        log(new DatabaseSendItem(this), 0);
        super.onDestroy();
    }

    private void log(DatabaseSendItem db, int start) {
        // commit writes synchronously, so the flag is stored before the log row is added.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("service_started", start == 1).commit();
        // Id 0 is passed for the new row. The date uses a fixed pattern with Locale.US, so log
        // rows read the same on any device locale.
        db.add(new ItemDebugStartStop(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), start));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
