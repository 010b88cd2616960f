/*
 * Runs the network client classes against CloudServer: TardisNetworkClient, Users, Playlists,
 * Contacts and GoogleDriveApi. Each test covers one job: sign-up and login, listing and downloads,
 * folder and file edits, sharing, upload progress, encrypted downloads, playlists, profile,
 * payments, contacts and the Drive proxy. Each test seeds the server directly, calls the client,
 * and parses its JSON string reply into a model class or JSONObject. It then checks the parsed
 * fields or the server's own state. JUnit creates a new instance for every test, so each test gets
 * its own random user from the field initialisers.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdetor.android.tardisboxnet.GoogleDriveApi;
import com.ixdetor.android.tardisboxnet.Playlists;
import com.ixdetor.android.tardisboxnet.ProgressListener;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.Users;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.PlaylistData;
import com.ixdetor.android.tardisboxnet.model.UserData;
import com.ixdetor.android.tardisboxnet.model.UserFiles;
import com.ixdetor.android.tardisboxnet.model.googledrive.Files;

import net.galsatia.Contacts;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import stubs.server.CloudServer;

/** The client's server calls, each job against the stand-in. */
@RunWith(StubRunner.class)
public class CloudClientTest {

    private final CloudServer server = CloudServer.get();
    private final TardisNetworkClient client = new TardisNetworkClient();
    /**
     * Field initialisers run in textual order, so server must be declared above this line.
     */
    private final String user = server.addUser(UUID.randomUUID() + "@mail.example", "pw");

    private UserFiles list(String dir) throws Exception {
        // The second argument is "true" only for "0", the id used as the root; every other
        // directory sends "false".
        return new UserFiles(dir, new JSONObject(client.getUserFiles(user, "0".equals(dir) ? "true" : "false", dir)));
    }

    private File entry(String dir, String name) throws Exception {
        // Linear search by name; the first match wins, and a missing name fails the test with that
        // name as the message.
        for (File f : list(dir).getUserFiles()) if (f.getName().equals(name)) return f;
        throw new AssertionError(name);
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole body from the URL the client returned, closing the stream even when the
        // read fails.
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void registerActivateAndSignIn() throws Exception {
        Users users = new Users();
        String email = UUID.randomUUID() + "@mail.example";
        // A freshly registered account reports success but stays unverified until activate is
        // called.
        UserData registered = new UserData(users.register(email, "secret", "phone", "true", Users.PLAN_ID_5GB_FREE));
        assertTrue(registered.isSuccess());
        assertFalse(registered.isVerified());
        // Registering the same email again is flagged as existingUser, even with a different
        // password.
        assertTrue(new JSONObject(users.register(email, "other", "phone", "true")).getBoolean("existingUser"));

        users.activate(registered.getUserUUID());
        String reply = users.login(email, "secret");
        // Checks the raw reply text, so it depends on the server writing "success":true without
        // spaces.
        assertTrue(reply.contains("\"success\":true"));
        UserData signedIn = new UserData(reply);
        assertTrue(signedIn.isVerified());
        assertTrue(signedIn.isPlanEternal());
        assertEquals(registered.getUserUUID(), signedIn.getUserUUID());
        assertFalse(new UserData(users.login(email, "wrong")).isSuccess());
    }

    @Test
    public void listFilterDownloadAndStream() throws Exception {
        String docs = server.addFolder(user, "0", "Docs");
        server.addFile(user, "0", "a.txt", "text/plain", "abc".getBytes(), null);
        server.addFile(user, docs, "song.mp3", "audio/mpeg", new byte[]{1, 2, 3, 4}, null);

        UserFiles root = list("0");
        // Only the two entries directly under the root are counted; song.mp3 sits inside Docs.
        assertEquals(2, root.getUserFiles().size());
        File folder = entry("0", "Docs");
        assertTrue(folder.isFolder());
        assertEquals(docs, folder.getDirectoryId());
        // The folder's size, sent as a string, is the 4 bytes of the MP3 inside it; files carry an
        // empty directory id.
        assertEquals("4", folder.getDirectorySize());
        File text = entry("0", "a.txt");
        assertFalse(text.isFolder());
        assertEquals("", text.getDirectoryId());
        assertEquals("3", text.getFileSize());
        assertEquals("abc", new String(get(text.getFileURL()), StandardCharsets.UTF_8));

        // The MUSIC filter with an empty directory finds song.mp3 even though it lives inside Docs
        // rather than at the root.
        UserFiles music = new UserFiles("", new JSONObject(client.getUserFilesFiltered(user, "MUSIC", "")));
        assertEquals(1, music.getUserFiles().size());
        File song = music.getUserFiles().get(0);
        assertTrue(song.isStreaming());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, get(song.getMediaSoundMp3StreamingUrl(user)));
        // Listing a directory id the user does not have answers success false instead of throwing.
        assertFalse(new JSONObject(client.getUserFiles(user, "false", "404")).getBoolean("success"));
    }

    @Test
    public void createRenameAndDeleteFolder() throws Exception {
        // The non-ASCII name must round-trip unchanged, and a second folder with the same name
        // under the same parent is refused.
        assertTrue(new JSONObject(client.createDirectory("Café", "", user, "true", "0", "")).getBoolean("success"));
        assertEquals(Arrays.asList("Café"), server.names(user, "0"));
        assertFalse(new JSONObject(client.createDirectory("Café", "", user, "true", "0", "")).getBoolean("success"));

        // Renaming takes the parent and the old name; the folder's id is then looked up under its
        // new name.
        assertTrue(new JSONObject(client.changeDirectoryName(user, "0", "Café", "Fotos", "")).getBoolean("success"));
        String fotos = server.id(user, "0", "Fotos");
        server.addFile(user, fotos, "p.png", "image/png", new byte[]{9}, null);

        // Deleting the folder also removes its contents, so both the root and the old folder list
        // nothing.
        assertTrue(new JSONObject(client.deleteFolder(user, fotos, "")).getBoolean("success"));
        assertTrue(server.names(user, "0").isEmpty());
        assertTrue(server.names(user, fotos).isEmpty());

        // The ampersand must survive the request encoding so the stored name matches exactly.
        assertTrue(new JSONObject(client.createNewMediaType("Rock & Roll", user, "true", "0", "")).getBoolean("success"));
        assertEquals(Arrays.asList("Rock & Roll"), server.names(user, "0"));
    }

    @Test
    public void moveCopyAndDeleteFile() throws Exception {
        String target = server.addFolder(user, "0", "Target");
        String file = server.addFile(user, "0", "note.txt", "text/plain", "n".getBytes(), null);

        // Arguments run user, source folder, target folder, file id; the file then lists only
        // under Target.
        assertTrue(new JSONObject(client.moveFile(user, "0", target, file, "")).getBoolean("success"));
        assertEquals(Arrays.asList("note.txt"), server.names(user, target));
        // Copying into the root adds a second note.txt beside Target, holding the same bytes as
        // the moved original.
        assertTrue(new JSONObject(client.copyFile(user, "0", file, "")).getBoolean("success"));
        assertEquals(Arrays.asList("Target", "note.txt"), server.names(user, "0"));
        assertArrayEquals("n".getBytes(), server.bytes(server.id(user, "0", "note.txt")));

        // Deleting by the original id empties Target.
        assertTrue(new JSONObject(client.deleteFile(user, file, "")).getBoolean("success"));
        assertTrue(server.names(user, target).isEmpty());
    }

    @Test
    public void shareAFile() throws Exception {
        server.addFile(user, "0", "s.txt", "text/plain", "s".getBytes(), null);
        // The listing entry supplies the JSON that describes the object to share; the reply
        // carries the share's UUID, used to read it back.
        JSONObject shared = new JSONObject(client.shareObject(user, "", entry("0", "s.txt").getSharedJSON()));
        String sharedUUID = shared.getString("sharedFileUUID");
        JSONArray files = new JSONObject(client.getShareObject(user, sharedUUID, "")).getJSONArray("files");
        assertEquals("s.txt", files.getJSONObject(0).getString("fileName"));
        // A share naming object id "0" is refused.
        assertFalse(new JSONObject(client.shareObject(user, "", "[{\"dataType\":\"FILE\",\"objectId\":\"0\"}]")).getBoolean("success"));
    }

    @Test
    public void uploadReportsProgress() throws Exception {
        // A fixed seed makes the 300000 bytes identical on every run.
        byte[] bytes = new byte[300000];
        new java.util.Random(1).nextBytes(bytes);
        java.io.File local = java.io.File.createTempFile("upload", ".bin");
        java.nio.file.Files.write(local.toPath(), bytes);
        // An array lets the anonymous listener record values, since it can only capture
        // effectively final locals.
        final long[] seen = new long[2];
        String reply = client.streamUpload2(local.getPath(), user, "0", null, new ProgressListener() {
            public void write(byte[] b, int off, int len, long total) {
            }

            public void transferred(long num, long total) {
                seen[0] = num;
                seen[1] = total;
            }
        });
        assertTrue(new JSONObject(reply).getBoolean("success"));
        // The reported total exceeds the file's 300000 bytes, and the last count equals that
        // total, so the progress reached the end.
        assertTrue(seen[1] > bytes.length);
        assertEquals(seen[1], seen[0]);
        File uploaded = entry("0", local.getName());
        // Uploading without a passphrase stores the file with encryption type NONE and the exact
        // bytes sent.
        assertEquals("NONE", uploaded.getEncType());
        assertArrayEquals(bytes, server.bytes(uploaded.getFileId()));
    }

    @Test
    public void encryptedDownloadNeedsThePassphrase() throws Exception {
        // A non-null passphrase as the last argument stores the file encrypted, and the listing
        // reports type DEFAULT.
        server.addFile(user, "0", "secret.txt", "text/plain", "hidden".getBytes(), "sesame");
        File f = entry("0", "secret.txt");
        assertEquals("DEFAULT", f.getEncType());
        byte[] got = EntityUtils.toByteArray(client.getEnryptedFile("sesame", user, f.getFileUUID(), f.getFileId()));
        assertEquals("hidden", new String(got, StandardCharsets.UTF_8));
        try {
            // A wrong passphrase must throw IllegalArgumentException whose message names the
            // cause; returning normally fails the test.
            client.getEnryptedFile("guess", user, f.getFileUUID(), f.getFileId());
            fail("a wrong passphrase was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Wrong passphrase"));
        }
    }

    @Test
    public void playlists() throws Exception {
        server.addFile(user, "0", "tune.mp3", "audio/mpeg", new byte[]{7}, null);
        Playlists playlists = new Playlists();
        // Playlists are created and fetched per media type.
        assertTrue(new JSONObject(playlists.playlistAdd(user, "Road", "MUSIC", "")).getBoolean("success"));
        PlaylistData data = new PlaylistData(playlists.getPlaylist(user, "MUSIC", ""));
        assertEquals("Road", data.getPlaylists().get(0).getListName());
        String list = data.getPlaylists().get(0).getListUUID();

        File tune = entry("0", "tune.mp3");
        // The file is added by its UUID and name to the playlist's UUID, and the playlist's
        // listing then shows it.
        assertTrue(new JSONObject(playlists.addFile(user, tune.getUUID(), list, tune.getFileName(), "false", "", "")).getBoolean("success"));
        UserFiles files = new UserFiles(list, new JSONObject(playlists.getPlaylistFiles(user, list, "")));
        assertEquals("tune.mp3", files.getUserFiles().get(0).getFileName());
        // The MUSIC playlist is absent from the MOVIES list.
        assertTrue(new PlaylistData(playlists.getPlaylist(user, "MOVIES", "")).getPlaylists().isEmpty());
    }

    @Test
    public void profileReadAndSave() throws Exception {
        Users users = new Users();
        // The profile fields are positional, so their order must match the method's parameters.
        String reply = users.addPersonalData(user, "ann", "Ann", "Lee", "annie", "hi", "DE", "Germany", "Berlin",
                "BE", "Street 1", "", "10115", "");
        assertTrue(new JSONObject(reply).getBoolean("success"));
        UserData u = new UserData(users.getUserData(user, ""));
        assertEquals("Ann", u.getFirstname());
        assertEquals("Berlin", u.getCity());
        assertEquals("10115", u.getZipCode());
        assertEquals("0", u.getTotalStorage());
    }

    @Test
    public void paymentRecordsPlanAndPeriod() throws Exception {
        Users users = new Users();
        // Recording a payment with plan "1" and period "2" succeeds, and the server keeps the
        // transaction id.
        assertTrue(new JSONObject(users.addPaymentInformation(user, "1", "TX-1", "2", "")).getBoolean("success"));
        assertEquals("TX-1", server.payments(user).get(0).get("transactionID"));
        UserData u = new UserData(users.getUserData(user, ""));
        // After payment the plan is no longer eternal but still lets the user into the app, and an
        // end date is set.
        assertFalse(u.isPlanEternal());
        assertTrue(u.isUserGoodToUseTheApp());
        assertFalse(server.user(user).get("planEndDate").isEmpty());
        // Plan id "5" is refused.
        assertFalse(new JSONObject(users.addPaymentInformation(user, "5", "TX-2", "2", "")).getBoolean("success"));
    }

    @Test
    public void contactsAndGroups() throws Exception {
        // A new user already has a group named Default before any contacts exist.
        JSONArray groups = new JSONObject(Contacts.getUserContactGroups(user, "")).getJSONArray("contactGroups");
        assertEquals("Default", groups.getJSONObject(0).getString("contactGroup"));
        String imported = "[{\"email\":\"bo@mail.example\",\"firstName\":\"Bo\",\"lastName\":\"Berg\"}]";
        assertTrue(new JSONObject(Contacts.createContactList(user, "1", imported, "")).getBoolean("success"));
        // Creating the Work type returns its id, which later links and unlinks it to the contact.
        String work = new JSONObject(Contacts.addNewContactTypePost(user, "Work", "")).getString("id");

        JSONObject bo = new JSONObject(Contacts.getUserContacts(user, "")).getJSONArray("contacts").getJSONObject(0);
        assertEquals("Bo", bo.getString("firstName"));
        String id = bo.getString("contactModelId");
        assertTrue(new JSONObject(Contacts.addTypeToContact(work, id, "")).getBoolean("success"));
        assertTrue(Contacts.getUserContacts(user, "").contains("\"Work\""));
        // Removing the type succeeds once; removing it again reports failure because the link is
        // gone.
        assertTrue(new JSONObject(Contacts.removeTypeFromContact(user, id, work, "")).getBoolean("success"));
        assertFalse(Contacts.getUserContacts(user, "").contains("\"Work\""));
        assertFalse(new JSONObject(Contacts.removeTypeFromContact(user, id, work, "")).getBoolean("success"));
    }

    @Test
    public void driveProxyListsAndOpens() throws Exception {
        // Google's folder MIME type makes this a folder under "root"; its returned id is then used
        // as a parent.
        String music = server.addDriveFile(user, "root", "Music", "application/vnd.google-apps.folder", null);
        server.addDriveFile(user, music, "a.mp3", "audio/mpeg", new byte[]{5, 6});
        GoogleDriveApi api = new GoogleDriveApi();
        Files root = new Files("root", new JSONObject(api.getUserFileSystem(user, "root", "")));
        assertTrue(root.getUserFiles().get(0).isFolder());
        // The Drive File class is fully qualified because the tardisbox model File is already
        // imported.
        com.ixdetor.android.tardisboxnet.model.googledrive.File song = (com.ixdetor.android.tardisboxnet.model.googledrive.File)
                new Files(music, new JSONObject(api.getUserFileSystem(user, music, ""))).getUserFiles().get(0);
        assertEquals("a.mp3", song.getName());
        // The file opens by its download URL and MIME type, and the stream yields the seeded
        // bytes.
        assertArrayEquals(new byte[]{5, 6}, IOUtils.toByteArray(api.openGoogleFilepath(user, song.getDownload_url(), song.getMime_type())));
    }
}
