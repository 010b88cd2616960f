package rocks.itsme.cloudsync;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import rocks.itsme.cloudsync.model.ItemToSend;
import rocks.itsme.cloudsync.services.ServiceWorker;
import rocks.itsme.cloudsync.wifidetector.SupplicantConnectivityChangeReceiver;

/**
 * Watches one directory, since FileObserver is not recursive. Files created in it or moved into it
 * are queued for sending.
 */
public class PhotosVideosObserver extends FileObserver {
    static final int mask = CREATE | DELETE | DELETE_SELF | MODIFY | MOVED_FROM | MOVED_TO | MOVE_SELF;
    private String root;
    private Context c;
    private boolean watching;

    public PhotosVideosObserver(Context c, File f) {
        super(f.getAbsolutePath(), mask);
        root = f.getAbsolutePath();
        this.c = c;
        // A trailing separator lets root + name form a full path, e.g. "/x/DCIM" + "a.jpg" gives
        // "/x/DCIM/a.jpg".
        if (!root.endsWith(File.separator))
            root += File.separator;
    }

    @Override
    public void onEvent(int event, String path) {
        switch (event) {
            case FileObserver.MODIFY:
                Log.d(this.toString(), "MODIFY:" + root + path);
                break;
            case FileObserver.CREATE:
                Log.d(this.toString(), "CREATE:" + root + path);
                handleNewItem(path);
                break;
            case DELETE:
                Log.d(this.toString(), "DELETE:" + root + path);
                break;
            case DELETE_SELF:
                Log.d(this.toString(), "DELETE_SELF:" + root + path);
                break;
            case MOVED_FROM:
                Log.d(this.toString(), "MOVED_FROM:" + root + path);
                break;
            case MOVED_TO:
                Log.d(this.toString(), "MOVED_TO:" + root + path);
                handleNewItem(path);
                break;
            case MOVE_SELF:
                Log.d(this.toString(), "MOVE_SELF:" + path);
                break;
        }
    }

    /**
     * Queues the full path as "CREATE:" + path with priority 1 and status 0, then starts
     * ServiceWorker on Wi-Fi if it is not running.
     */
    public void handleNewItem(String path) {
        DatabaseSendItem db = new DatabaseSendItem(c);
        db.addItemToSend(new ItemToSend("CREATE:" + root + path,
                1, 0));

        if (new SupplicantConnectivityChangeReceiver().isWifiConnectedAndActive(c) &&
                !new SupplicantConnectivityChangeReceiver().isMyServiceRunning(c, ServiceWorker.class)) {
            Intent intent = new Intent(c, ServiceWorker.class);
            c.startService(intent);
        }

    }


    @Override
    public void stopWatching() {
        // Only a watching observer clears the flag, so a second stop (the finalizer's too) leaves a
        // later observer's flag alone. c stays set: startWatching and handleNewItem need it.
        if (!watching) return;
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("started", false).commit();
        watching = false;
        super.stopWatching();
        Log.d(this.toString(), "MyPhotosObserver: stopped " + root);
    }

    @Override
    public void startWatching() {
        // The flag is set before watching begins. The debug screen displays it.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("started", true).commit();
        watching = true;
        super.startWatching();
        Log.d(this.toString(), "MyPhotosObserver: started" + root);
    }


}
