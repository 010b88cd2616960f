/*
 * Wraps the server's enterprise endpoints as static calls. Each call sends a fixed set of named
 * fields to one "/enterprise/..." path through the inherited post or post2 and returns the
 * response text unparsed. createNewEnterprise alone builds a query string and calls post. The
 * other wrappers build a NameValuePair list, call post2, and return "" when post2 throws
 * IOException or IllegalStateException. The private suites chain these calls with ZeusClient:
 * register, read user_data.userUUID, activate, create an enterprise, read its folderId, tag that
 * folder, change the tags and read the directory again, each step using an id from the one before.
 * getMainUserEnterpriseFolder, the one instance method, takes the first folder id from a login
 * response.
 */
package net.galsatia;

import android.net.Uri;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In this class are defined the Enterprise operations performed against the Zeus-Server.
 */
public class ZeusEnterpriseClient extends BasicHTTPClient {
    /**
     * Prints the raw main-directory response for a placeholder enterprise id and hashtag with an
     * empty lang. If post2 failed inside the wrapper, the printed line is empty.
     */
    public static void main(String[] args) {
        String enterpriseUUID                       = "<ENTERPRISE_UUID>";
        String hashtag                              = "<HASHTAG>";
        PrintStream out = System.out;
        new ZeusEnterpriseClient();

        out.println(ZeusEnterpriseClient.getEnterpriseMainDirectory(enterpriseUUID, hashtag, ""));
    }

    /**
     * Runs only when BasicHTTPClient.isLive() returns false; otherwise it throws
     * IllegalArgumentException before any request is made.
     */
    private static void testEnterpriseSuite2() throws JSONException {
        if (BasicHTTPClient.isLive()) throw new IllegalArgumentException("This is not a live server. Change the environment");

        String email = "test.user@mail.example";
        String password = "<PASSWORD>";
        String details = "testuser01_20140307_testing_with_enterprise";
        String enterpriseName = "testEnterprise";

        String userUUID;
        String enterpriseUUID = "";

        //Register test
        new ZeusClient();
        // The registration response must be JSON holding a "user_data" object with a "userUUID"
        // string. Otherwise the parse below throws JSONException and the suite ends before
        // activation.
        String regRes = ZeusClient.register(email, password, details);

        //Activate test
        JSONObject userData = new JSONObject(regRes).getJSONObject("user_data");
        userUUID = userData.getString("userUUID");
        System.out.println("userUUID: " + userUUID);
        new ZeusClient();
        // The activate result is not read; the suite goes on to create the enterprise whatever the
        // server answered.
        ZeusClient.activate(userUUID);

        //Create enterprise test
        String uuid                                 = userUUID;
        int maxNumOfClients                         = 0;
        String domain                               = enterpriseName;
        String lang                                 = "";
        String shouldCreateDirectory                = "true";
        // The same user id is sent as both userUUID and uuid, and the enterprise name doubles as
        // its domain. shouldCreateDirectory is the text "true" rather than a boolean, and
        // maxNumOfClients 0 is sent as "maxNumOfClients=0".
        String createRes                            = ZeusEnterpriseClient.createNewEnterprise(userUUID, uuid, enterpriseName, maxNumOfClients, domain, lang, shouldCreateDirectory);

        // If the create response is not JSON or lacks "enterpriseUUID", the trace is printed and
        // the suite stops with the JSONException.
        try {
            JSONObject enterpriseCreateObj          = new JSONObject(createRes);
            enterpriseUUID                          = enterpriseCreateObj.getString("enterpriseUUID");
            System.out.println("enterpriseUUID: " + enterpriseUUID);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        String hashtag                              = "";
        // The "folderId" read from this response becomes entityId. Every tag object built below
        // points at that folder, so this call must succeed before any tagging.
        String foldersRes                           = ZeusEnterpriseClient.getEnterpriseMainDirectory(enterpriseUUID, hashtag, "");

        //getEntityID
        String entityId                             = new JSONObject(foldersRes).getString("folderId");
        System.out.println("entityId: " + entityId);

        String categoryId                           = "0";
        String subCategoryId                        = "0";
        String notes                                = "a_test_tag";
        lang                                        = "";
        String entityType                           = "DIRECTORY";

        //Add tags...
        JSONArray ja                                = new JSONArray();
        JSONObject jo                               = new JSONObject();
        try {
            jo.put("tag_key", "startappid");
            jo.put("tag_value", "123456789");
            jo.put("tag_type", "DIRECTORY");
            jo.put("entityId", entityId);
            ja.put(jo);

            JSONObject jo1                          = new JSONObject();
            jo1.put("tag_key", "startdevid");
            jo1.put("tag_value", "44444444");
            jo1.put("tag_type", "DIRECTORY");
            jo1.put("entityId", entityId);
            ja.put(jo1);

            JSONObject jo2                          = new JSONObject();
            jo2.put("tag_key", "url");
            jo2.put("tag_value", "http://google.com");
            jo2.put("tag_type", "DIRECTORY");
            jo2.put("entityId", entityId);
            ja.put(jo2);

            JSONObject jo3                          = new JSONObject();
            // Hand-built JSON object text with six radioid entries, three videoid entries, one
            // message entry, an id holding the current time in milliseconds, and other. Because of
            // that id, each run sends a different tag_value. It is stored as a plain string, so
            // after ja.toString() its quotes come out escaped, e.g. {"radioid.0": becomes
            // "{\"radioid.0\": inside the array.
            String tagValue = "{"+
            "\"radioid.0\"" + ":" + "\"" + "http://203.0.113.10:8000/" + "\","+
            "\"radioid.1\"" + ":" + "\"" + "http://203.0.113.10:8002/" + "\","+
            "\"radioid.2\"" + ":" + "\"" + "http://203.0.113.10:8006/" + "\","+
            "\"radioid.3\"" + ":" + "\"" + "http://203.0.113.10:8030/" + "\","+
            "\"radioid.4\"" + ":" + "\"" + "http://203.0.113.10:8034/" + "\","+
            "\"radioid.5\"" + ":" + "\"" + "http://203.0.113.10:8032/" + "\","+

            "\"videoid.0\"" + ":" + "\"" + "kKiw0yoTbmA" + "\","+
            "\"videoid.1\"" + ":" + "\"" + "Vl33gbStUqs" + "\","+
            "\"videoid.2\"" + ":" + "\"" + "ghWft6mL_lc" + "\","+

            "\"message.0\"" + ":" + "\"" + "EMPTY" + "\","+

            "\"id\"" + ":" + "\"" + "Fri Oct " + System.currentTimeMillis() + " GMT+0300 (FLE Standard Time)" + "\","+
           "\"other\"" + ":" + "\"" +  "EMPTY" + "\""+
            "}";
            // The key datav12 carries the whole object text above as one string value, not as a
            // nested JSON object.
            jo3.put("tag_key", "datav12");
            jo3.put("tag_value", tagValue);
            jo3.put("tag_type", "DIRECTORY");
            jo3.put("entityId", entityId);
            ja.put(jo3);
        } catch (JSONException e) {
            // A JSONException here is only printed. ja keeps the objects appended before the
            // failure, and the suite still sends that array.
            e.printStackTrace();
        }

        // The array is serialized once, and the same text goes to both addLibraryTags and
        // changeLibraryTags.
        String tags                                 = ja.toString();

        // The name sent is the enterprise name and notes is a fixed test string. The return values
        // of this call and of changeLibraryTags are not read.
        ZeusEnterpriseClient.addLibraryTags(userUUID, entityId, categoryId, subCategoryId, tags, enterpriseName, notes, lang, entityType);

        //change tags
        ZeusEnterpriseClient.changeLibraryTags(userUUID, tags, lang);

        //Read tags
        hashtag = "";
        new ZeusEnterpriseClient();
        // Reads the directory again with the same enterprise id and an empty hashtag and lang,
        // after both tag updates.
        String getRes = ZeusEnterpriseClient.getEnterpriseMainDirectory(enterpriseUUID, hashtag, lang);

        // Throws JSONException if the response has no "tags" array, which ends the suite.
        JSONArray readTags                          = new JSONObject(getRes).getJSONArray("tags");
        System.out.println("readTags: " + readTags.toString());
    }

    /**
     * Follows the same sequence as testEnterpriseSuite2, but runs only when isLive() returns true
     * and sends different values for its first two tags.
     */
    private static void doGhanaEnterpriseSuiteSetupLive() throws JSONException {
        if (!BasicHTTPClient.isLive()) throw new IllegalArgumentException("This is not a live server. Change the environment");

        String email = "test.user@mail.example";
        String password = "<PASSWORD>";
        String details = "sampleCorp_20140310_enterprise";
        String enterpriseName = "sample_corp_enterprise";

        String userUUID;
        String enterpriseUUID = "";

        //Register test
        new ZeusClient();
        // Registration uses the same email as the other suites. Everything after this depends on
        // the response holding user_data.userUUID.
        String regRes = ZeusClient.register(email, password, details);

        //Activate test
        JSONObject userData = new JSONObject(regRes).getJSONObject("user_data");
        userUUID = userData.getString("userUUID");
        System.out.println("userUUID: " + userUUID);
        new ZeusClient();
        ZeusClient.activate(userUUID);

        //Create enterprise test
        String uuid                                 = userUUID;
        int maxNumOfClients                         = 0;
        String domain                               = enterpriseName;
        String lang                                 = "";
        String shouldCreateDirectory                = "true";
        // As in the other suite, the user id fills both userUUID and uuid, and the name is also
        // the domain.
        String createRes                            = ZeusEnterpriseClient.createNewEnterprise(userUUID, uuid, enterpriseName, maxNumOfClients, domain, lang, shouldCreateDirectory);

        try {
            JSONObject enterpriseCreateObj          = new JSONObject(createRes);
            // If the create response is not JSON or lacks "enterpriseUUID", the trace is printed
            // and the exception is rethrown, so no directory request is made.
            enterpriseUUID                          = enterpriseCreateObj.getString("enterpriseUUID");
            System.out.println("enterpriseUUID: " + enterpriseUUID);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        String hashtag                          = "";
        // Supplies the folderId used as entityId for every tag below.
        String foldersRes                       = ZeusEnterpriseClient.getEnterpriseMainDirectory(enterpriseUUID, hashtag, "");

        //getEntityID
        String entityId                         = new JSONObject(foldersRes).getString("folderId");
        System.out.println("entityId: " + entityId);

        String categoryId                       = "0";
        String subCategoryId                    = "0";
        String notes                            = "a_test_tag";
        lang                                    = "";
        String entityType                       = "DIRECTORY";

        //Add tags...
        JSONArray ja                            = new JSONArray();
        JSONObject jo                           = new JSONObject();
        try {
            jo.put("tag_key", "startappid");
            // Both start tags hold "DONOTUSEIT" here, where testEnterpriseSuite2 sends numeric
            // strings.
            jo.put("tag_value", "DONOTUSEIT");
            jo.put("tag_type", "DIRECTORY");
            jo.put("entityId", entityId);
            ja.put(jo);

            JSONObject jo1                      = new JSONObject();
            jo1.put("tag_key", "startdevid");
            jo1.put("tag_value", "DONOTUSEIT");
            jo1.put("tag_type", "DIRECTORY");
            jo1.put("entityId", entityId);
            ja.put(jo1);

            JSONObject jo2                      = new JSONObject();
            jo2.put("tag_key", "url");
            jo2.put("tag_value", "http://google.com");
            jo2.put("tag_type", "DIRECTORY");
            jo2.put("entityId", entityId);
            ja.put(jo2);

            JSONObject jo3                      = new JSONObject();
            // Same object text as in testEnterpriseSuite2, again with a per-run id taken from the
            // current time.
            String tagValue = "{"+
                    "\"radioid.0\"" + ":" + "\"" + "http://203.0.113.10:8000/" + "\","+
                    "\"radioid.1\"" + ":" + "\"" + "http://203.0.113.10:8002/" + "\","+
                    "\"radioid.2\"" + ":" + "\"" + "http://203.0.113.10:8006/" + "\","+
                    "\"radioid.3\"" + ":" + "\"" + "http://203.0.113.10:8030/" + "\","+
                    "\"radioid.4\"" + ":" + "\"" + "http://203.0.113.10:8034/" + "\","+
                    "\"radioid.5\"" + ":" + "\"" + "http://203.0.113.10:8032/" + "\","+

                    "\"videoid.0\"" + ":" + "\"" + "kKiw0yoTbmA" + "\","+
                    "\"videoid.1\"" + ":" + "\"" + "Vl33gbStUqs" + "\","+
                    "\"videoid.2\"" + ":" + "\"" + "ghWft6mL_lc" + "\","+

                    "\"message.0\"" + ":" + "\"" + "EMPTY" + "\","+

                    "\"id\"" + ":" + "\"" + "Fri Oct " + System.currentTimeMillis() + " GMT+0300 (FLE Standard Time)" + "\","+
                    "\"other\"" + ":" + "\"" +  "EMPTY" + "\""+
                    "}";
            jo3.put("tag_key", "datav12");
            jo3.put("tag_value", tagValue);
            jo3.put("tag_type", "DIRECTORY");
            jo3.put("entityId", entityId);
            ja.put(jo3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One serialized array is shared by the add and change calls that follow.
        String tags                             = ja.toString();

        // Sends the folder's nine descriptive fields first. The same tags text then goes to
        // change-tags with only the user id and lang.
        ZeusEnterpriseClient.addLibraryTags(userUUID, entityId, categoryId, subCategoryId, tags, enterpriseName, notes, lang, entityType);

        //change tags
        ZeusEnterpriseClient.changeLibraryTags(userUUID, tags, lang);

        //Read tags
        hashtag = "";
        new ZeusEnterpriseClient();
        // Reads back the main directory to print its "tags" array. A missing array throws
        // JSONException.
        String getRes = ZeusEnterpriseClient.getEnterpriseMainDirectory(enterpriseUUID, hashtag, lang);

        JSONArray readTags                      = new JSONObject(getRes).getJSONArray("tags");
        System.out.println("readTags: " + readTags.toString());
    }

    /**
     * Only registers the test user. The response is discarded and no later step runs.
     */
    private static void testEnterpriseSuite1() {
        //Register test
        String email  = "test.user@mail.example";
        String password = "<PASSWORD>";
        String details  = "testuser01_20140307_testing_with_enterprise";
        new ZeusClient();
        ZeusClient.register(email, password, details);
    }

    /**
     * Sends its fields as one query string through post instead of a pair list, and returns post's
     * result with no catch around it.
     */
    public static String createNewEnterprise(String userUUID, String uuid, String name, int maxNumOfClients,
                                             String domain, String lang, String shouldCreateDirectory) {
        // The name and domain are encoded, so a '&', '=' or space in them stays in its field. The
        // other values are ids and flags and are joined into the query text as they are.
        String params = "userUUID="                 + userUUID
                + "&uuid="                          + uuid
                + "&name="                          + Uri.encode(name)
                + "&maxNumOfClients="               + maxNumOfClients
                + "&domain="                        + Uri.encode(domain)
                + "&lang="                          + lang
                + "&shouldCreateDirectory="         + shouldCreateDirectory;
        // For example, name "my corp" with maxNumOfClients 0 gives
        // "...&name=my%20corp&maxNumOfClients=0&...".
        return post("/enterprise/create-enterprise", params);
    }

    /**
     * Logs an enterprise client in with the given credentials.
     */
    public static String loginEnterpriseClient(String email, String password, String lang, String enterpriseUUID) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));

        try {
            // On IOException or IllegalStateException the trace is printed and "" is returned.
            // Every post2 wrapper below does the same, so callers get "" instead of an exception,
            // and passing that to new JSONObject throws JSONException.
            return post2("/enterprise/login-client", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends six fields to register-client. The initial capacity of 4 only sizes the list, which
     * grows to hold the last two pairs.
     */
    public static String registerEnterpriseClient(String email, String password, String lang, String firstname, String lastname, String enterpriseUUID) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("firstname", firstname));
        nameValuePairs.add(new BasicNameValuePair("lastname", lastname));
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));

        try {
            return post2("/enterprise/register-client", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts nine fields to describe-entity. The suites pass tags as JSON array text whose items
     * each carry tag_key, tag_value, tag_type and entityId.
     */
    public static String addLibraryTags(String userUUID, String entityId, String categoryId, String subCategoryId,
                                        String tags, String name, String notes, String lang, String entityType) {
        String params = "userUUID="                 + userUUID
                + "&entityId="                      + entityId
                + "&categoryId="                    + categoryId
                + "&subCategoryId="                 + subCategoryId
                + "&tags="                          + tags
                + "&name="                          + name
                + "&notes="                         + notes
                + "&lang="                          + lang
                + "&entityType="                    + entityType;

        // Each argument becomes one pair under its own parameter name, in parameter order.
        List<NameValuePair> nameValuePairs = new ArrayList<>(9);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("entityId", entityId));
        nameValuePairs.add(new BasicNameValuePair("categoryId", categoryId));
        nameValuePairs.add(new BasicNameValuePair("subCategoryId", subCategoryId));
        nameValuePairs.add(new BasicNameValuePair("tags", tags));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("notes", notes));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("entityType", entityType));

        try {
            return post2("/enterprise/describe-entity", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends only the user id, the tags text and lang. No separate entityId field travels with it,
     * so in the suites' data each tag item names its own entityId.
     */
    public static String changeLibraryTags(String userUUID, String tags, String lang) {
        // The capacity of 9 only sizes the list; three pairs are added.
        List<NameValuePair> nameValuePairs = new ArrayList<>(9);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("tags", tags));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        try {
            return post2("/enterprise/change-tags", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts email, password, enterpriseUUID and lang to login-user. Unlike loginEnterpriseClient,
     * the enterpriseUUID pair comes before lang here.
     */
    public static String loginEnterpriseUser(String email, String password, String enterpriseUUID, String lang) {
        List<NameValuePair> nameValuePairs          = new ArrayList<>(9);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        try {
            return post2("/enterprise/login-user", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends no email or password, only the enterprise id and lang, and posts them to the
     * file-system path.
     */
    public static String loginEnterpriseClientNoCredentials(String enterpriseUUID, String lang) {
        List<NameValuePair> nameValuePairs          = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        try {
            return post2("/enterprise/file-system", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts the enterprise id, hashtag and lang. The suites read "folderId" from the first
     * response and "tags" from the later one.
     */
    public static String getEnterpriseMainDirectory(String enterpriseUUID, String hashtag, String lang) {
        List<NameValuePair> nameValuePairs          = new ArrayList<>(3);
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));
        nameValuePairs.add(new BasicNameValuePair("hashtag", hashtag));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        try {
            return post2("/enterprise/main-directory", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts the user id, name, pluginId and lang to create-application and returns the response
     * text, or "" on failure.
     */
    public static String createEnterpriseApplication(String userUUID, String name, String pluginId, String lang) {
        List<NameValuePair> nameValuePairs          = new ArrayList<>(4);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("pluginId", pluginId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        try {
            return post2("/enterprise/create-application", nameValuePairs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * For a login result like {"user_data":{"folders":[{"folderId":"f1"},{"folderId":"f2"}]}} this
     * returns "f1". A missing key, a wrong type, an empty folders array or an empty input string
     * throws JSONException to the caller.
     */
    public String getMainUserEnterpriseFolder(String loginResult) throws JSONException {
        JSONObject obj = new JSONObject(loginResult);
        obj = obj.getJSONObject("user_data");
        JSONArray folders = obj.getJSONArray("folders");
        //Assuming correct JSON result and that there is at least one folder
        return folders.getJSONObject(0).getString("folderId");
    }
}
