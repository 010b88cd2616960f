// A stand-in for Google Drive's v3 REST API, as much as the app calls: files.list and files.get
// with alt=media, on the same local server as CloudServer.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each Google account has its own tree ("root" is the top). A request must carry the token the
 * sign-in stand-in hands out for an account held here ("token-" + the account name); any other is
 * refused with 401. A "fields" parameter like "nextPageToken, files(id, name)" limits each file to
 * the fields it names, as Drive does.
 */
public class DriveServer implements HttpHandler {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("kind", "id", "name", "mimeType");

    static class Entry {
        String id, account, parent, name, mimeType;
        byte[] bytes;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private long nextId = 1;

    /** An entry of the account's Drive ("root" is the top); returns its id. */
    public synchronized String addFile(String account, String parent, String name, String mimeType, byte[] bytes) {
        Entry e = new Entry();
        e.id = "drive" + nextId++;
        e.account = account;
        e.parent = parent;
        e.name = name;
        e.mimeType = mimeType;
        e.bytes = bytes;
        entries.put(e.id, e);
        return e.id;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String account = account(ex.getRequestHeaders().getFirst("Authorization"));
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath().substring("/drive/v3/files".length());
            if (account == null) {
                send(ex, 401, error(401, "Invalid Credentials"), "application/json; charset=UTF-8");
            } else if (path.isEmpty()) {
                send(ex, 200, list(account, q).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
            } else {
                Entry e = entries.get(path.substring(1));
                if (e == null || !e.account.equals(account)) {
                    send(ex, 404, error(404, "File not found"), "application/json; charset=UTF-8");
                } else if ("media".equals(q.get("alt"))) {
                    send(ex, 200, e.bytes, e.mimeType);
                } else {
                    // files.get here ignores the fields parameter, unlike Drive, which limits the
                    // response to the fields named.
                    send(ex, 200, json(e, DEFAULT_FIELDS).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        } finally {
            ex.close();
        }
    }

    private String account(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer token-")) return null;
        String account = authorization.substring("Bearer token-".length());
        for (Entry e : entries.values()) if (e.account.equals(account)) return account;
        return null;
    }

    /** q is "'<id>' in parents"; orderBy "name" sorts by name; pageSize caps the list. */
    private JSONObject list(String account, Map<String, String> q) throws Exception {
        // Only a "'<id>' in parents" clause of q is read and the rest of the query is ignored;
        // with no such clause the root is listed, whereas Drive searches all of the user's files.
        Matcher m = Pattern.compile("'([^']*)' in parents").matcher(q.getOrDefault("q", "'root' in parents"));
        String parent = m.find() ? m.group(1) : "root";
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries.values()) if (e.account.equals(account) && e.parent.equals(parent)) found.add(e);
        // Any orderBy other than exactly "name" keeps the order of addition, unlike Drive, which
        // accepts other keys and directions.
        if ("name".equals(q.get("orderBy"))) found.sort((a, b) -> a.name.compareTo(b.name));
        // Entries past pageSize are dropped, pageToken is never read and no nextPageToken is
        // returned, unlike Drive, which pages the rest.
        int pageSize = Integer.parseInt(q.getOrDefault("pageSize", "100"));
        List<String> fields = DEFAULT_FIELDS;
        Matcher f = Pattern.compile("files\\(([^)]*)\\)").matcher(q.getOrDefault("fields", ""));
        if (f.find()) fields = Arrays.asList(f.group(1).replace(" ", "").split(","));
        JSONArray files = new JSONArray();
        for (Entry e : found.subList(0, Math.min(pageSize, found.size()))) files.put(json(e, fields));
        return new JSONObject().put("kind", "drive#fileList").put("files", files);
    }

    private static JSONObject json(Entry e, List<String> fields) throws Exception {
        JSONObject all = new JSONObject().put("kind", "drive#file").put("id", e.id).put("name", e.name)
                .put("mimeType", e.mimeType).put("size", String.valueOf(e.bytes == null ? 0 : e.bytes.length));
        JSONObject o = new JSONObject();
        for (String field : fields) if (all.has(field)) o.put(field, all.get(field));
        return o;
    }

    private static byte[] error(int code, String message) {
        return ("{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
