/*
 * Checks photo and video syncing from file event to upload. ControllerSyncwithCloud starts and
 * stops ServiceFileObserver, and PhotosVideosObserver queues a new file in DatabaseSendItem and
 * starts ServiceWorker only on Wi-Fi. ServiceWorker then uploads queued files into a folder for
 * this device on CloudServer. Before each test a new user is stored under App.PREF_UID and a new
 * temp folder under dcim_location. Most tests call the observer's onEvent directly; one writes a
 * real file into the camera folder and waits for the service to react.
 */
package rocks.itsme.cloudsync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.StubRunner;
import com.ixdetor.android.ixdetor.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import rocks.itsme.cloudsync.ControllerSyncwithCloud;
import rocks.itsme.cloudsync.DatabaseSendItem;
import rocks.itsme.cloudsync.DebugSyncCloudAppActivity;
import rocks.itsme.cloudsync.ListerActivity;
import rocks.itsme.cloudsync.PhotosVideosObserver;
import rocks.itsme.cloudsync.model.ItemDebugStartStop;
import rocks.itsme.cloudsync.wifidetector.SupplicantConnectivityChangeReceiver;
import stubs.server.CloudServer;

/** Photo and video sync: switching it, queueing new photos and sending them on Wi-Fi. */
@RunWith(StubRunner.class)
public class SyncTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Robolectric's record of what the app started and stopped; the tests take the next started or
     * stopped service from it.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    private final CloudServer server = CloudServer.get();
    private String user;
    private File dcim;

    @Before
    public void signIn() throws Exception {
        // A random email gives each test its own CloudServer user.
        user = server.addUser(UUID.randomUUID() + "@mail.example", "pw");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(App.PREF_UID, user).commit();
        // A new temp folder per test, so files from earlier tests never appear; its path is stored
        // as dcim_location.
        dcim = Files.createTempDirectory("DCIM").toFile();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dcim_location", dcim.getPath()).commit();
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network is always reported and only its type changes; Wi-Fi decides whether
        // a photo is sent now or stays queued.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File newPhoto(String name) throws Exception {
        File photo = new File(dcim, name);
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The observer is told about a CREATE event by a name relative to dcim, just as a file
        // event would report it.
        new PhotosVideosObserver(app, dcim).onEvent(FileObserver.CREATE, name);
        return photo;
    }

    @Test
    public void switchingSyncStartsAndStopsTheObserver() {
        ControllerSyncwithCloud controller = app.getControllerSyncwithCloud();
        controller.setEnable(app, true);
        assertEquals(ServiceFileObserver.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // A second controller built from the app reads the enabled state back, so the setting
        // outlives the instance that set it.
        assertTrue(new ControllerSyncwithCloud(app).isEnable());
        controller.setEnable(app, false);
        assertEquals(ServiceFileObserver.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // The controller's user uuid is the one signIn stored under App.PREF_UID.
        assertEquals(user, controller.getUserUUID());
    }

    @Test
    public void theObserverServiceWatchesThePhotoFolderAndLogsStartAndStop() {
        // startCommand(0, 1) passes no flags and start id 1; after it, the service has set both
        // the service_started and the started preferences.
        ServiceFileObserver service = Robolectric.buildService(ServiceFileObserver.class).create().startCommand(0, 1).get();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service_started", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("started", false));
        service.onDestroy();
        // The default is true here, so the check proves that onDestroy wrote false rather than
        // that the key is missing.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service_started", true));
        List<ItemDebugStartStop> log = new DatabaseSendItem(app).getItemsDebugStartStop();
        // The debug log keeps one row for the start and one for the stop, in that order, as 1 then
        // 0.
        assertEquals("[1, 0]", "[" + log.get(0).getStart() + ", " + log.get(1).getStart() + "]");
    }

    @Test
    public void onWifiANewPhotoGoesToTheDeviceFolderAndLeavesTheQueue() throws Exception {
        wifi(true);
        newPhoto("a.jpg");
        assertEquals(ServiceWorker.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // onHandleIntent is called directly on the built service, so the upload runs on the test
        // thread before the checks.
        Robolectric.buildService(ServiceWorker.class).create().get().onHandleIntent(new Intent());

        // The remote folder name is remoteFolderNamePrefix followed by the device name, and it is
        // looked up under the parent "0".
        String folder = ControllerSyncwithCloud.remoteFolderNamePrefix + app.getControllerSyncwithCloud().getDeviceName();
        String folderId = server.id(user, "0", folder);
        assertEquals("[a.jpg]", server.names(user, folderId).toString());
        // After the upload, the send queue is empty.
        assertTrue(new DatabaseSendItem(app).getItemsToSendAll().isEmpty());
    }

    @Test
    public void withNoDcimLocationAPhotoSavedInTheCameraFolderIsSentOnWifi() throws Exception {
        // With dcim_location removed, the service watches DCIM/Camera on external storage, so the
        // photo is written there and no onEvent call is made by hand.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("dcim_location").commit();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        wifi(true);
        app.getControllerSyncwithCloud().setEnable(app, true);
        // The service is built from the intent that setEnable started, before the file is written.
        ServiceFileObserver service = Robolectric.buildService(ServiceFileObserver.class, shadowApp.getNextStartedService()).create().startCommand(0, 1).get();
        Files.write(new File(camera, "d.jpg").toPath(), new byte[]{1, 2, 3});
        // The write is noticed by the service only after it happens, so the test waits until a
        // service start has been recorded.
        Wait.until(() -> shadowApp.peekNextStartedService() != null);
        service.onDestroy();

        Robolectric.buildService(ServiceWorker.class).create().get().onHandleIntent(new Intent());
        String folder = ControllerSyncwithCloud.remoteFolderNamePrefix + app.getControllerSyncwithCloud().getDeviceName();
        assertEquals("[d.jpg]", server.names(user, server.id(user, "0", folder)).toString());
    }

    @Test
    public void offWifiThePhotoStaysQueuedUntilWifiComesUp() throws Exception {
        wifi(false);
        newPhoto("b.jpg");
        // Off Wi-Fi nothing is started, and the photo stays in the to-process queue.
        assertNull(shadowApp.getNextStartedService());
        assertEquals(1, new DatabaseSendItem(app).getItemsToSendToProcess().size());

        wifi(true);
        // The connectivity receiver sees Wi-Fi up and starts ServiceWorker for the waiting item.
        new SupplicantConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ServiceWorker.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aStoppedObserverQueuesAPhotoStillInFlightAndCanStartAgain() throws Exception {
        wifi(false);
        PhotosVideosObserver old = new PhotosVideosObserver(app, dcim);
        old.startWatching();
        old.stopWatching();
        // An event that arrives after stopWatching is still queued, so a photo still in flight is
        // not lost.
        old.onEvent(FileObserver.CREATE, "e.jpg");
        assertEquals(1, new DatabaseSendItem(app).getItemsToSendToProcess().size());

        PhotosVideosObserver next = new PhotosVideosObserver(app, dcim);
        next.startWatching();
        // The old observer stopping late must leave the started flag set while the new observer is
        // running.
        old.stopWatching(); // as its finalizer does
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("started", false));
        next.stopWatching();
        // The old observer can also start again after the other one has stopped.
        old.startWatching();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("started", false));
        old.stopWatching();
    }

    @Test
    public void theDebugScreenShowsTheStateAndItsButtonsDriveTheServices() throws Exception {
        wifi(false);
        newPhoto("c.jpg");
        // The broadcast is sticky, so the debug screen gets this battery state of 50 out of 100 as
        // soon as it registers for it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        DebugSyncCloudAppActivity debug = Robolectric.setupActivity(DebugSyncCloudAppActivity.class);
        // No observer service has run yet in this test, so the screen shows it as not started.
        assertEquals("service started: false", ((TextView) debug.findViewById(R.id.service)).getText().toString());
        debug.findViewById(R.id.buttonStart).performClick();
        assertEquals(ServiceFileObserver.class.getName(), shadowOf(debug).getNextStartedService().getComponent().getClassName());
        debug.findViewById(R.id.buttonStop).performClick();
        assertEquals(ServiceFileObserver.class.getName(), shadowOf(debug).getNextStoppedService().getComponent().getClassName());

        debug.findViewById(R.id.buttonShowDb).performClick();
        Intent queue = shadowOf(debug).getNextStartedActivity();
        // The intent from the Show DB button opens ListerActivity; its only row is the queued
        // CREATE event for c.jpg with its full path.
        ListerActivity lister = Robolectric.buildActivity(ListerActivity.class, queue).setup().get();
        ListView list = lister.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("CREATE:" + dcim.getPath() + "/c.jpg"));

        // A service started here writes a start entry, so the start and stop list opened next ends
        // its first row with started.
        Robolectric.buildService(ServiceFileObserver.class).create().startCommand(0, 1);
        debug.findViewById(R.id.buttonStartStop).performClick();
        lister = Robolectric.buildActivity(ListerActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get();
        assertTrue(lister.getListView().getAdapter().getItem(0).toString().endsWith("started"));
    }
}
