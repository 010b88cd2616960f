/*
 * An IntentService job that runs on its worker thread. It finds or creates the remote folder named
 * remoteFolderNamePrefix plus the device name. It then walks the items waiting to be processed,
 * marks each as being sent, and uploads the file whose path follows the colon in the item's body;
 * the item is deleted on success or set back to waiting on failure. Any exception ends the run and
 * resets every queued item to waiting, so a later run can pick them up again.
 */
package rocks.itsme.cloudsync.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import org.json.JSONObject;

import rocks.itsme.cloudsync.ControllerSyncwithCloud;
import rocks.itsme.cloudsync.DatabaseSendItem;
import rocks.itsme.cloudsync.model.ItemToSend;
import us.zaped.android.util.log.L;

/**
 * Works the send queue: uploads each waiting photo or video into this device's folder of the
 * user's cloud, and removes it from the queue once the server has it.
 */
public class ServiceWorker extends IntentService {
    private static final String TAG = "ServiceWorker";

    public ServiceWorker() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ControllerSyncwithCloud controller = ((App) getApplication()).getControllerSyncwithCloud();
        String uuid = controller.getUserUUID();
        // With no signed-in user the run ends before the queue is touched, so every item stays
        // queued.
        if (TextUtils.isEmpty(uuid)) {
            L.d(TAG, "nobody is signed in");
            return;
        }
        DatabaseSendItem db = new DatabaseSendItem(this);
        TardisNetworkClient client = new TardisNetworkClient();
        try {
            String folderName = ControllerSyncwithCloud.remoteFolderNamePrefix + controller.getDeviceName();
            String folderId = findFolder(client, uuid, folderName);
            // The folder is found by listing the top level; after createDirectory the top level is
            // listed again to learn the new folder's id.
            if (folderId == null) {
                client.createDirectory(folderName, folderName, uuid, "true", "0", "");
                folderId = findFolder(client, uuid, folderName);
            }
            for (ItemToSend item : db.getItemsToSendToProcess()) {
                // The item is marked as being sent and saved before the upload starts.
                item.setStatus(1);
                db.updateItemToSend(item);
                // The path is the text after the first colon: "CREATE:/a/b.jpg" gives "/a/b.jpg".
                // With no colon, indexOf gives -1 and the whole body is used.
                String path = item.getBody().substring(item.getBody().indexOf(':') + 1);
                // A path that is missing or is a folder is treated as a success, so its item
                // leaves the queue instead of staying there.
                String result = new java.io.File(path).isFile() ? client.streamUpload2(path, uuid, folderId, "", null) : "{\"success\":true}";
                // Only a JSON reply with success true removes the item; a reply that is not JSON
                // throws and goes to the catch below.
                if (new JSONObject(result).optBoolean("success")) {
                    db.deleteItemSend(item);
                } else {
                    item.setStatus(0);
                    db.updateItemToSend(item);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "sync failed", e);
            // Every item is reset, not only the one in flight, so no item is left at status 1
            // after the failure.
            for (ItemToSend item : db.getItemsToSendAll()) {
                item.setStatus(0);
                db.updateItemToSend(item);
            }
        }
    }

    private String findFolder(TardisNetworkClient client, String uuid, String name) throws Exception {
        // Lists only the root level ("true" with parent "0"). The first folder with a matching
        // name wins, and null means no such folder exists.
        UserFiles root = new UserFiles("0", new JSONObject(client.getUserFiles(uuid, "true", "0")));
        for (File f : root.getUserFiles()) {
            if (f.isFolder() && name.equals(f.getDirectoryName())) return f.getDirectoryId();
        }
        return null;
    }
}
