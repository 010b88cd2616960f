package rocks.itsme.cloudsync;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;

import java.io.File;
import java.util.List;

import rocks.itsme.cloudsync.model.ItemPath;
import rocks.itsme.cloudsync.model.ItemToSend;
import rocks.itsme.cloudsync.services.ServiceFileObserver;
import rocks.itsme.cloudsync.services.ServiceWorker;

import us.zaped.android.util.log.L;

/**
 * Debug screen. It logs queued items, stores the photo folder in preferences, and shows observer
 * and service flags, observed paths and battery state.
 */
public class DebugSyncCloudAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_debug_cloudsync);
        L.d("Device Name: ", ((App) getApplication()).getControllerSyncwithCloud().getDeviceName());
        DatabaseSendItem db = new DatabaseSendItem(this);
        List<ItemToSend> items = db.getItemsToSendAll();
        for (ItemToSend i : items) {
            L.d("Name: ", i.toString());
        }
        items = db.getItemsToSendToProcess();
        L.d(this.toString(), "db.getAllTodoItemsToProcess() " + items.size());
        for (ItemToSend i : items) {
            L.d("Name: ", i.toString());
        }

        // Stored under "dcim_location", and may be null if no image path contains "DCIM".
        String locationPhotos = getDevicePhotosLocation();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dcim_location", locationPhotos).commit();

        TextView textView = (TextView)findViewById(R.id.textView1);
        // "started" is set by PhotosVideosObserver.startWatching and cleared by stopWatching.
        textView.setText("observer started: " + PreferenceManager.getDefaultSharedPreferences(this).getBoolean("started", false));

        textView = (TextView)findViewById(R.id.service);
        textView.setText("service started: " + PreferenceManager.getDefaultSharedPreferences(this).getBoolean("service_started", false));

        textView = (TextView)findViewById(R.id.photosLocation);
        textView.setText("locationhotos: " + locationPhotos  );

        StringBuilder sb = new StringBuilder();
        List<ItemPath> pitems = db.getItemPaths();
        sb.append("Path Observers: \n");
        for (ItemPath ti : pitems)
        {
            sb.append("").append(ti.getId()).append(" ").append(ti.getPath()) .append(" ").append(ti.getActive())
                    .append("\n");
        }
        ((TextView)findViewById(R.id.fileObservers)).setText(sb.toString() +
                "\nBattery: " + ((App) getApplication()).getControllerSyncwithCloud().getBatteryDetails(this));
    }

    /**
     * Scans all external images newest first. Every path containing "DCIM" overwrites location, so
     * the oldest match wins. Example: "/storage/emulated/0/DCIM/Camera/a.jpg" gives
     * "/storage/emulated/0/DCIM/Camera". Returns null when nothing matches.
     */
    public String getDevicePhotosLocation() {
        String seaarchKey = "DCIM";
        String location = null;
        String[] projection = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE
        };
        // managedQuery leaves the cursor's lifecycle to the activity, so it is not closed here.
        final Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String temp = cursor.getString(1);
                if (temp.contains(seaarchKey)) {
                    location =
                            temp.substring(0, temp.lastIndexOf(File.separator));
                }
                L.d(toString(), cursor.getInt(0) + " " +
                                temp + " " +
                                cursor.getString(2) + " " +
                                cursor.getLong(3) + " " +
                                cursor.getString(4)
                );
            } while (cursor.moveToNext());
        }
        return location;
    }

    public void cloudSyncActivity(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void start(View v) {
        startService(new Intent(this, ServiceFileObserver.class));
    }

    public void stop(View v) {
        stopService(new Intent(this, ServiceFileObserver.class));
    }

    public void startObserver(View v) {
        Toast.makeText(this, "add a file object", Toast.LENGTH_LONG).show();

    }

    public void showDb(View v) {
        Intent i = new Intent(this, ListerActivity.class);
        // Sends mode 1. showDebugStartStop opens the same activity without this extra.
        i.putExtra("mode", 1);
        startActivity(i);
    }

    public void showDebugStartStop(View v) {
        Intent i = new Intent(this, ListerActivity.class);
        startActivity(i);
    }

    public void startWorker(View v) {
        L.d(this.toString(), "start ServiceWorker");
        this.startService(new Intent(DebugSyncCloudAppActivity.this, ServiceWorker.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
