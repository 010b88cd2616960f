// A stand-in for Dropbox's v2 API, as much as the app calls: files/list_folder and
// files/download, on the same local server as CloudServer.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Each access token has its own file tree of paths like "/Music/a.mp3" (folders follow from the
 * paths; as in Dropbox, paths match without regard to case). A request with a token that holds no
 * files is refused with 401, as Dropbox refuses an invalid token.
 */
public class DropboxServer implements HttpHandler {

    private final Map<String, Map<String, byte[]>> trees = new LinkedHashMap<>();

    /** A file at path ("/folder/name") in the tree of the given access token; "/folder/" alone is an empty folder. */
    public synchronized void addFile(String accessToken, String path, byte[] bytes) {
        trees.computeIfAbsent(accessToken, t -> new LinkedHashMap<>()).put(path, bytes);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Map<String, byte[]> tree = auth == null ? null : trees.get(auth.replaceFirst("^Bearer ", ""));
            String path = ex.getRequestURI().getPath();
            if (tree == null) {
                DriveServer.send(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}"
                        .getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/2/files/list_folder")) {
                String folder = new JSONObject(body(ex)).optString("path");
                DriveServer.send(ex, 200, list(tree, folder).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/2/files/download")) {
                String file = new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path");
                byte[] bytes = null;
                for (Map.Entry<String, byte[]> f : tree.entrySet()) if (f.getKey().equalsIgnoreCase(file)) bytes = f.getValue();
                if (bytes == null) {
                    DriveServer.send(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}"
                            .getBytes(StandardCharsets.UTF_8), "application/json");
                } else {
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file, bytes).toString());
                    DriveServer.send(ex, 200, bytes, "application/octet-stream");
                }
            } else {
                DriveServer.send(ex, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DriveServer.send(ex, 500, new byte[0], "text/plain");
        } finally {
            ex.close();
        }
    }

    /** The direct children of folder ("" is the top): sub-folders, then files. */
    private static JSONObject list(Map<String, byte[]> tree, String folder) throws Exception {
        TreeSet<String> folders = new TreeSet<>();
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, byte[]> f : tree.entrySet()) {
            String path = f.getKey();
            if (!path.toLowerCase().startsWith(folder.toLowerCase() + "/")) continue;
            String rest = path.substring(folder.length() + 1);
            if (rest.isEmpty()) continue;
            if (rest.contains("/")) {
                folders.add(folder + "/" + rest.substring(0, rest.indexOf('/')));
            } else {
                entries.put(metadata(path, f.getValue()));
            }
        }
        JSONArray all = new JSONArray();
        for (String f : folders) {
            all.put(new JSONObject().put(".tag", "folder").put("name", f.substring(f.lastIndexOf('/') + 1))
                    .put("id", "id:" + Math.abs(f.hashCode())).put("path_lower", f.toLowerCase()).put("path_display", f));
        }
        for (int i = 0; i < entries.length(); i++) all.put(entries.get(i));
        return new JSONObject().put("entries", all).put("cursor", "end").put("has_more", false);
    }

    private static JSONObject metadata(String path, byte[] bytes) throws Exception {
        return new JSONObject().put(".tag", "file").put("name", path.substring(path.lastIndexOf('/') + 1))
                .put("id", "id:" + Math.abs(path.hashCode())).put("path_lower", path.toLowerCase()).put("path_display", path)
                .put("client_modified", "2026-01-01T00:00:00Z").put("server_modified", "2026-01-01T00:00:00Z")
                .put("rev", "0123456789abcdef").put("size", bytes.length);
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
