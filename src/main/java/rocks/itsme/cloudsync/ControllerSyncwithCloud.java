package rocks.itsme.cloudsync;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import rocks.itsme.cloudsync.model.BatteryDetails;
import rocks.itsme.cloudsync.model.ItemToSend;
import rocks.itsme.cloudsync.services.ServiceFileObserver;
import rocks.itsme.cloudsync.services.ServiceWorker;
import rocks.itsme.cloudsync.wifidetector.SupplicantConnectivityChangeReceiver;

import us.zaped.android.util.log.L;

/**
 * Holds the sync on/off switch, mirrored to default shared preferences under KEY_SYNCED_ENABLED,
 * plus device-name and battery helpers.
 */
public class ControllerSyncwithCloud {
    public final static String remoteFolderNamePrefix = "remote_device_";
    public final static String KEY_SYNCED_ENABLED = "sync_enabled";
    public static boolean DEBUG = true;
    private static final String TAG = "ControllerSyncwithCloud";
    private boolean enable;
    private String userUUID;

    public ControllerSyncwithCloud() {
    }

    /**
     * Restores the switch from preferences, where a missing key reads as false, then writes the
     * same value back.
     */
    public ControllerSyncwithCloud(Context c) {
        setEnable(c, PreferenceManager.getDefaultSharedPreferences(c).getBoolean(KEY_SYNCED_ENABLED, false));
    }

    public boolean isEnable() {
        return this.enable;
    }

    /**
     * With a null context only the in-memory flag changes. commit() writes synchronously before
     * returning.
     */
    public void setEnable(Context context, boolean enable) {
        this.enable = enable;
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_SYNCED_ENABLED, enable).commit();
            Intent observer = new Intent(context, ServiceFileObserver.class);
            if (enable) context.startService(observer); else context.stopService(observer);
        }
    }

    public String getPhoneNameBluetooth() {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter( );
        return myDevice.getName();
    }



    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker, e.g. "Acme" with model "Acme X1" gives "Acme X1", and with
        // model "X1" also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public String getUserUUID() {
        return this.userUUID;
    }

    public BatteryDetails getBatteryDetails(Context context) {
        // A null receiver returns the sticky last battery broadcast without registering anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Example: level 45 on scale 100 gives 45.0. If both extras are missing, -1 / -1 gives
        // 100.0.
        float batteryLevel = level / (float) scale * 100.0f;

        // Are we charging / charged?
        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;


        BatteryDetails bd = new BatteryDetails();
        bd.setAcCharge(acCharge);
        bd.setBatteryLevel(batteryLevel);
        bd.setCharging(isCharging);
        bd.setUsbCharge(usbCharge);
        return bd;
    }

    /**
     * Queues the path with priority 1 and status 0, the status getItemsToSendToProcess selects.
     * ServiceWorker is started only on Wi-Fi and only if it is not already running.
     */
    public static void handleNewImageVideoItemItem(Context c, String path) {
        L.d(TAG, "handleNewImageVideoItemItem() " + path);
        //1. insert into db
        // 2. check if wifi , if connected start service
        DatabaseSendItem db = new DatabaseSendItem(c);
        // The body is the action prefix "CREATE:" followed by the path.
        db.addItemToSend(new ItemToSend("CREATE:" + path,
                1, 0));

        if (new SupplicantConnectivityChangeReceiver().isWifiConnectedAndActive(c) &&
                !new SupplicantConnectivityChangeReceiver().isMyServiceRunning(c, ServiceWorker.class)) {
            Intent intent = new Intent(c, ServiceWorker.class);
            c.startService(intent);
        }

    }

}
