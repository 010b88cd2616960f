/*
 * Starts ServiceWorker on a connectivity broadcast, but only when three checks pass: the active
 * network is a connected Wi-Fi network, no ServiceWorker is already running, and DatabaseSendItem
 * has items to process. Because && stops at the first false check, the database is read only after
 * both system checks pass.
 */
package rocks.itsme.cloudsync.wifidetector;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rocks.itsme.cloudsync.DatabaseSendItem;
import rocks.itsme.cloudsync.services.ServiceWorker;
import us.zaped.android.util.log.L;

/**
 * When Wi-Fi comes up and photos or videos wait in the queue, starts the worker that sends them.
 */
public class SupplicantConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "SupplicantConnectivity";

    @Override
    public void onReceive(Context context, Intent intent) {
        L.d(TAG, "onReceive " + intent.getAction());
        if (isWifiConnectedAndActive(context) && !isMyServiceRunning(context, ServiceWorker.class)
                && !new DatabaseSendItem(context).getItemsToSendToProcess().isEmpty()) {
            context.startService(new Intent(context, ServiceWorker.class));
        }
    }

    public boolean isWifiConnectedAndActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network counts. No network (null), a network that is not connected, or a
        // non-Wi-Fi network all give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
