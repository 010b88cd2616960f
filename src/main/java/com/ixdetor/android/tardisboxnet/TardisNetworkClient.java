/*
 * Wraps the storage service's HTTP API. Each public method builds one request (a form POST, a
 * query-string GET or a multipart upload), executes it and returns the response body as a String,
 * an open stream or an entity. Most requests get a new Apache HttpClient from getHttpClient, whose
 * https scheme uses MySSLSocketFactory. The listing, filtering, media-type and file GETs open an
 * HttpURLConnection instead. The base address is fixed once, when the class loads, by passing it
 * through host(), which reads the ixdetor.server system property. listFileTreeTB builds on
 * getUserFiles and walks a whole remote directory tree recursively.
 */
package com.ixdetor.android.tardisboxnet;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetor.android.tardisboxnet.model.UserFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * Each request method either asks getHttpClient for a new client or opens its own
 * HttpURLConnection. Calls on one instance therefore share no sockets, keep-alive connections or
 * cookies.
 */
public class TardisNetworkClient {

    /**
     * These fixed addresses are kept as literals. Unlike SERVER they are not passed through
     * host(), so the ixdetor.server property leaves them unchanged.
     */
    public static final String SERVER_LIVE_tardis = "https://api.oldvault.example/";
    public static final String SERVER_LIVE_tardis_20150907 = "http://api.legacyhost.example/";
    public static final String SERVER_LIVE_tardis_20151005 = "https://api.cloudvault.example";
    /**
     * Resolved once, when the class is initialised. host() reads ixdetor.server at that moment, so
     * the property must be set before this class is first used; a later change is ignored. With
     * the property unset this is the literal address, which has no trailing slash, so every caller
     * appends a path that starts with '/'.
     */
    public static final String SERVER = host("https://api.cloudvault.example");
    /**
     * Log tag used by some lines in get, getIS, post and getEnryptedFile. Most other log calls
     * pass the instance's toString() as the tag.
     */
    private static final String TAG = "TardisNetworkClient";
    static String osName = System.getProperty("os.name");
    static String javaVmName = System.getProperty("java.vm.name");
    /**
     * True only when java.vm.name is exactly "Dalvik"; a null property or any other VM name gives
     * false. Here it is only written to the constructor's log line.
     */
    static boolean isAndroid = javaVmName != null && javaVmName.equals("Dalvik");

    public static final String FILTER_IMAGES = "IMAGES";
    public static final String FILTER_DOCUMENTS = "DOCUMENTS";
    public static final String FILTER_MOVIES = "MOVIES";
    public static final String FILTER_MUSIC = "MUSIC";
    /**
     * Not passed through host(), so redirecting SERVER with ixdetor.server does not redirect this
     * address.
     */
    public static final String HTTP_SHARE_BASE_URL_FOLDER = "https://cloudvault.example/shared-folder/";
    /**
     * Only read by getHttpClient, where a null value changes nothing but a log line.
     */
    private Context context;

    /**
     * The one setting that points every server the app names at another server: with
     * -Dixdetor.server=http://127.0.0.1:8089 the scheme and host of url give way to it. Unset,
     * url stays as it is.
     */
    public static String host(String url) {
        String base = System.getProperty("ixdetor.server");
        // An empty property counts as unset, so -Dixdetor.server= with no value leaves every url
        // alone.
        if (base == null || base.length() == 0) {
            return url;
        }
        // path is the index of the first '/' after the scheme's "//". For a url with no path, such
        // as SERVER's literal, it is -1 and only base is returned. If url has no "//" at all,
        // indexOf gives -1, the search starts at index 1, and the first later '/' is taken as the
        // start of the path.
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return base + (path < 0 ? "" : url.substring(path));
    }

    public TardisNetworkClient() {
        // The log tag here is this instance's toString(), as in most log calls in this class.
        L.d(toString(), "TardisNetworkClient()" + "  isAndroid: " + isAndroid);
    }

    /**
     * An inner, non-static class, so it can only be created through a TardisNetworkClient
     * instance, as getNewHttpClientDisableHostNameVerification does. The parent constructor builds
     * its own TLS setup from the store it receives. Both createSocket overrides hand out sockets
     * from sslContext instead.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * Each factory gets a new TLS context, unusable until the constructor's init call.
         * getInstance can throw NoSuchAlgorithmException, so every constructor must declare it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Server certificates are checked against the platform's default trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors instead
            // of the empty store handed to the constructor.
            tmf.init((KeyStore) null);

            // No key managers are given (null), so no client certificate is offered. A null
            // SecureRandom lets the provider choose its own source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, as happens when tunnelling through a
            // proxy. The host name is checked right after: on a mismatch verify throws an
            // SSLException, which is an IOException, and the socket is not returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from sslContext, so direct https connections also use
            // the context built on the default trust anchors rather than the parent's.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Each call builds a new client, so no pool, cookies or open connections carry over between
     * requests. The returned client uses MySSLSocketFactory for https whenever its setup succeeds.
     */
    protected HttpClient getHttpClient() {
        if (context == null) {
            L.d(toString(), "getHttpClient() context is null");
        }
        L.d(toString(), "TardisNetworkClient returning DefaultHttpClient custom SSL factory disabled");
        return getNewHttpClientDisableHostNameVerification();

    }

    /**
     * An alternative client setup: HTTP/1.1, ISO-8859-1 as the default content charset, the
     * Expect: 100-continue handshake for requests with a body, and the library's stock
     * SSLSocketFactory for https.
     */
    private HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(params, true);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe connection manager lets one client run requests from several threads at
        // once.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        return new DefaultHttpClient(conMgr, params);
    }

    public static void main(String[] args) {
    }

    /**
     * Registers a client account under an enterprise. All nine arguments are sent as given in a
     * form-encoded POST, together with an always-empty referralUrl, ten fields in all. The raw
     * response body is returned without parsing.
     */
    public String enterpriseRegisterClient(String enterpriseUUID, String isMobile, String email, String password, String lang, String satelliteId, String userTypeId, String details, String isUnique)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/enterprise/register-client";
        L.d(toString(), "TardisNetworkClient.registerEnterpriseClient" + " url: " + url);
        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));
        nameValuePairs.add(new BasicNameValuePair("satelliteId", satelliteId));
        nameValuePairs.add(new BasicNameValuePair("userTypeId", userTypeId));
        nameValuePairs.add(new BasicNameValuePair("isMobile", isMobile));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("referralUrl", ""));
        nameValuePairs.add(new BasicNameValuePair("details", details));
        nameValuePairs.add(new BasicNameValuePair("isUnique", isUnique));

        // UrlEncodedFormEntity without a charset argument encodes values as ISO-8859-1, the
        // library default. Compare createDirectory, which transcodes names before this step.
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        // execute returns normally for any HTTP status. Only transport or protocol failures throw,
        // as IOException or ClientProtocolException.
        HttpResponse response = httpclient.execute(httppost);
        // IOUtils.toString(InputStream) reads to the end and decodes with the platform default
        // charset. An error page is returned like any other body.
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.registerEnterpriseClient result: " + new String(result));
        return result;
    }

    /**
     * A second registration form for the same endpoint. It sends six fields, with the name split
     * into firstname and lastname, and no satellite, user type or mobile flag.
     */
    public String enterpriseRegisterClient2(String enterpriseUUID, String email, String password, String lang, String firstname, String lastname)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/enterprise/register-client";
        L.d(toString(), "registerEnterpriseClient" + " url: " + url);
        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("firstname", firstname));
        nameValuePairs.add(new BasicNameValuePair("lastname", lastname));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.registerEnterpriseClient2 result: " + new String(result));
        return result;
    }

    /**
     * lang is always sent empty. post() executes the request and logs only parameter names, so the
     * password stays out of the log; the email does appear in the line above.
     */
    public String login(String email, String password) throws ClientProtocolException, IOException {

        final String url = SERVER + "/users/loginUser";
        L.d(toString(), String.format("TardisNetworkClient.login" + " url: %s, email: %s", url, email));

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        return post(url, nameValuePairs);
    }

    /**
     * Builds the client that getHttpClient returns. Host names are verified here by the
     * browser-compatible rule, under which a wildcard certificate name such as *.example.com also
     * matches deeper names like a.b.example.com.
     */
    public HttpClient getNewHttpClientDisableHostNameVerification() {
        DefaultHttpClient client;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store. It only satisfies the parent
            // constructor, since the factory's own context trusts the platform defaults.
            trustStore.load(null, null);

            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            // Read back through getHostnameVerifier() in the layered createSocket override.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            // Sets the default content charset to UTF-8, where createHttpClient uses ISO-8859-1.
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // Plain http on port 80 still goes through PlainSocketFactory, so only https requests
            // use the custom factory and its host check.
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            // Any failure in the key store or TLS setup falls back to a DefaultHttpClient with
            // library defaults. The exception is dropped without logging, so callers cannot tell
            // which client they got.
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Sends a fixed form to a fixed address through getHttpClient. The response is ignored, and
     * both exception types are caught and printed, so nothing is returned or thrown.
     */
    public void postData() {
        // Create a new HttpClient and Post Header
        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost("http://www.yoursite.com/script.php");

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("id", "12345"));
            nameValuePairs.add(new BasicNameValuePair("stringdata", "AndDev is Cool!"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            httpclient.execute(httppost);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * uuid is inserted into the query string without URL encoding, so it must already be
     * query-safe, and lang is always empty. EntityUtils.toString decodes with the charset named in
     * the response's Content-Type, or ISO-8859-1 when none is named.
     */
    public String activate(String uuid) throws ClientProtocolException, IOException {
        final String url = SERVER + "/users/activateUser?userUUID=" + uuid + "&lang=";
        L.d(toString(), "TardisNetworkClient.activate" + " url: " + url);
        final HttpClient httpClient = getHttpClient();
        // Prepare a request object
        final HttpGet httpGet = new HttpGet(url);
        // Execute the request
        HttpResponse httpResponse = null;
        httpResponse = httpClient.execute(httpGet);
        // Get hold of the response entity
        HttpEntity httpEntity = httpResponse.getEntity();
        String result = EntityUtils.toString(httpEntity);
        L.d(toString(), "TardisNetworkClient.activate result: " + new String(result));
        return result;
    }

    /**
     * Lists one directory level. This method opens an HttpURLConnection directly, so it bypasses
     * getHttpClient and its socket factory and uses the platform's default HTTPS handling. uuid,
     * isTopLevel and parentDirectory go into the query unencoded, and lang is sent empty.
     */
    public String getUserFiles(String uuid, String isTopLevel, String parentDirectory)
            throws ClientProtocolException, IOException {

        final String parameters = " uuid: " + uuid + " isTopLevel: " + isTopLevel + " parentDirectory: " + parentDirectory;
        L.d(toString(), "TardisNetworkClient.getUserFiles" + ": " + SERVER + "/files/getUsersFiles" + parameters);

        String requestUrl = SERVER + "/files/getUsersFiles" + "?userUUID=" + uuid + "&lang=&isTopLevel=" + isTopLevel + "&parentDirectory=" + parentDirectory;
        L.d(toString(), "TardisNetworkClient.getUserFiles" + ": requestUrl: " + requestUrl);
        URL url = new URL(requestUrl);

        // openConnection alone sends nothing. The request goes out when the response stream is
        // first requested.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod("GET");
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setDoInput(true);
        urlConnection.disconnect();

        // getInputStream sends the request and returns the body. For an error status of 400 or
        // above it throws an IOException instead, unlike the HttpClient-based methods, which
        // return the body for any status. The text is decoded with the platform default charset.
        String result = IOUtils.toString(urlConnection.getInputStream());
        L.d(toString(), "TardisNetworkClient.getUserFiles" + " " + parameters + " result: " + result);

        return result;
    }

    /**
     * Follows the same pattern as getUserFiles against the filtered-files endpoint. The lang
     * argument only reaches the log and an empty lang is sent. filter goes into the query
     * unencoded.
     */
    public String getUserFilesFiltered(String userUUID, String filter, String lang)
            throws IOException {

        L.d(toString(), "TardisNetworkClient.getUserFilesFiltered" + ": " + SERVER + "/files/filtered-files" + " userUUID: " + userUUID + " filter: " + filter + " lang: " + lang);

        String requestUrl = SERVER + "/files/filtered-files" + "?userUUID=" + userUUID + "&lang=&filter=" + filter;
        L.d(toString(), "TardisNetworkClient.getUserFilesFiltered" + ": requestUrl: " + requestUrl);
        URL url = new URL(requestUrl);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod("GET");
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setDoInput(true);
        urlConnection.disconnect();

        String result = IOUtils.toString(urlConnection.getInputStream());
        L.d(toString(), "TardisNetworkClient.getUserFilesFiltered" + " result: " + result);

        return result;
    }

    /**
     * Returns the open response stream of a GET to SERVER/uuid/fuid; the caller owns the stream
     * and must read and close it. An error status surfaces as an IOException from getInputStream.
     */
    public InputStream getFile(String uuid, String fuid) throws Exception {
        L.d(toString(), "get: " + SERVER + "/" + uuid + "/" + fuid);
        URL url = new URL(SERVER + "/" + uuid + "/" + fuid);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod("GET");
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setDoInput(true);
        urlConnection.disconnect();

        return urlConnection.getInputStream();
    }

    /**
     * A multipart upload of several text parts plus the file itself as document. Only the last
     * path segment of fileName is sent as the name, e.g. /sdcard/pics/a.jpg gives a.jpg. A name
     * without File.separator gives lastIndexOf -1, so the whole string is kept.
     */
    public String uploadFileOnCloud(String fileName, String userUUID, String parentDirectory) throws ClientProtocolException, IOException {

        L.d(toString(), "TardisNetworkClient.uploadFileOnCloud" + " data: " + SERVER + " " + fileName + " " + userUUID + " " + parentDirectory);

        HttpClient httpclient = getHttpClient();
        final HttpPost httppost = new HttpPost(SERVER + "/files/uploadFileOnCloud");

        final MultipartEntity entity = new MultipartEntity();
        // now add text parameters
        entity.addPart("isTorrent", new StringBody("false"));
        entity.addPart("userUUID", new StringBody(userUUID));
        entity.addPart("parentDirectory", new StringBody(parentDirectory));
        entity.addPart("lang", new StringBody(""));
        entity.addPart("fileName", new StringBody(fileName.substring(fileName.lastIndexOf(File.separator) + 1)));
        // new File does not check that the file exists. A missing file fails with an IOException
        // when the entity is written during execute.
        File file = new File(fileName);
        FileBody fileBody = new FileBody(file);
        entity.addPart("document", fileBody);
        httppost.setEntity(entity);

        HttpResponse response = httpclient.execute(httppost);

        // get response as String
        BufferedReader buffreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        String sResponse;
        StringBuilder s = new StringBuilder();

        while ((sResponse = buffreader.readLine()) != null) {
            s = s.append(sResponse);
        }
        L.d(toString(), "TardisNetworkClient.uploadFileOnCloud result: " + new String(s.toString()));
        return s.toString();
    }

    /**
     * Multipart upload to /stream-upload. A null or empty passphrase sends encryptionType NONE
     * with an empty passphrase. Any other value sends DEFAULT and the passphrase itself.
     */
    public String streamUpload(String fileName, String userUUID, String parentDirectory, final String passphrase) throws ClientProtocolException, IOException {

        L.d(toString(), "TardisNetworkClient.streamUpload" + " data: " + SERVER + "/stream-upload fileName: " + fileName + " userUUID: " + userUUID + " parentDirectory: " + parentDirectory);

        HttpClient httpclient = getHttpClient();
        final HttpPost httppost = new HttpPost(SERVER + "/stream-upload");

        final MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        // The file's bytes are read from disk while the request is written, so the file must exist
        // and stay readable until execute returns.
        multipartEntity.addBinaryBody("document", new File(fileName));
        multipartEntity.addTextBody("isTorrent", "false");
        multipartEntity.addTextBody("userUUID", userUUID);
        multipartEntity.addTextBody("parentDirectory", parentDirectory);
        multipartEntity.addTextBody("lang", "");
        multipartEntity.addTextBody("encryptionType", (passphrase == null || passphrase.length() == 0) ? "NONE" : "DEFAULT");
        multipartEntity.addTextBody("passphrase", (passphrase == null || passphrase.length() == 0) ? "" : passphrase);
        // addTextBody's default content type is text/plain in ISO-8859-1, so the base name's UTF-8
        // bytes are first reread as ISO-8859-1 characters. Writing those characters out as
        // ISO-8859-1 then restores the exact UTF-8 bytes. Example: é becomes the two characters Ã©
        // and goes on the wire as bytes C3 A9.
        multipartEntity.addTextBody("fileName", new String(fileName.substring(fileName.lastIndexOf(File.separator) + 1).getBytes("UTF-8"), HTTP.ISO_8859_1));
        // json_text carries the full local path, not just the base name, labelled
        // application/json.
        multipartEntity.addTextBody("json_text", fileName, ContentType.APPLICATION_JSON);

        httppost.setEntity(multipartEntity.build());

        HttpResponse response = httpclient.execute(httppost);
        final HttpEntity entity = response.getEntity();

        // The body is decoded with the platform default charset and returned whatever the status
        // code.
        final String result = IOUtils.toString(entity.getContent());
        L.d(toString(), "TardisNetworkClient.streamUpload result: " + result);

        return result;
    }
    /**
     * Uses the same parts and rules as streamUpload. The only difference is that the built entity
     * is wrapped in a ProgressiveEntity together with listener before it is set on the request.
     */
    public String streamUpload2(String fileName, String userUUID, String parentDirectory, final String passphrase, ProgressListener listener) throws ClientProtocolException, IOException {

        L.d(toString(), "TardisNetworkClient.streamUpload" + " data: " + SERVER + "/stream-upload fileName: " + fileName + " userUUID: " + userUUID + " parentDirectory: " + parentDirectory);

        HttpClient httpclient = getHttpClient();
        final HttpPost httppost = new HttpPost(SERVER + "/stream-upload");

        final MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        multipartEntity.addBinaryBody("document", new File(fileName));
        multipartEntity.addTextBody("isTorrent", "false");
        multipartEntity.addTextBody("userUUID", userUUID);
        multipartEntity.addTextBody("parentDirectory", parentDirectory);
        multipartEntity.addTextBody("lang", "");
        multipartEntity.addTextBody("encryptionType", (passphrase == null || passphrase.length() == 0) ? "NONE" : "DEFAULT");
        multipartEntity.addTextBody("passphrase", (passphrase == null || passphrase.length() == 0) ? "" : passphrase);
        multipartEntity.addTextBody("fileName", new String(fileName.substring(fileName.lastIndexOf(File.separator) + 1).getBytes("UTF-8"), HTTP.ISO_8859_1));
        multipartEntity.addTextBody("json_text", fileName, ContentType.APPLICATION_JSON);

        HttpEntity postentity = multipartEntity.build();
        ProgressiveEntity myEntity = new ProgressiveEntity(
                postentity,listener);
        httppost.setEntity(myEntity);
        HttpResponse response = httpclient.execute(httppost);
        final HttpEntity entity = response.getEntity();

        final String result = IOUtils.toString(entity.getContent());
        L.d(toString(), "TardisNetworkClient.streamUpload result: " + result);

        return result;
    }

    /**
     * Form POST of one profile field. The lang argument is ignored and an empty lang is sent. The
     * body is read with EntityUtils, so it uses the response's declared charset or ISO-8859-1,
     * unlike the IOUtils reads elsewhere.
     */
    public String addUserProfileData(String field, String txtValue, String value, String userUUID, String lang)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/users/addUserProfileData";
        L.d(toString(), "TardisNetworkClient.addUserProfileData" + " url: " + url);
        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("field", field));
        nameValuePairs.add(new BasicNameValuePair("txtValue", txtValue));
        nameValuePairs.add(new BasicNameValuePair("value", value));
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = EntityUtils.toString(response.getEntity());
        L.d(toString(), "TardisNetworkClient.addUserProfileData result: " + new String(result));
        return result;
    }

    /**
     * Creates a directory with a GET to createNewDirectory. Only name is URL-encoded, as UTF-8,
     * where a space becomes +. userUUID, topLevel and parentDirectory go in raw, and the lang
     * argument is not sent.
     */
    public String createNewMediaType(final String name, String userUUID, String topLevel, String parentDirectory, String lang)
            throws IOException {
        L.d(toString(), "TardisNetworkClient.createNewMediaType" + ": " + SERVER + " " + name + " " + userUUID + " " + topLevel + " " + parentDirectory);
        URL url = new URL(SERVER + "/files/createNewDirectory" + "?userUUID=" + userUUID + "&lang=&name=" + URLEncoder.encode(name, "UTF-8") + "&topLevel=" + topLevel + "&parentDirectory=" + parentDirectory);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod("GET");
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setDoInput(true);
        urlConnection.disconnect();

        String result = IOUtils.toString(urlConnection.getInputStream());
        L.d(toString(), "TardisNetworkClient.createNewMediaType" + " result: " + result);

        return result;
    }

    /**
     * Creates a directory by a form POST to create-directory. name and description must be
     * non-null, because getBytes is called on them. The lang argument only reaches the log, and an
     * empty lang is sent.
     */
    public String createDirectory(String name, String description, String userUUID, String topLevel, String parentDirectory, String lang)
            throws IOException {
        final String url = SERVER + "/files/create-directory";
        L.d(toString(), String.format("TardisNetworkClient.createDirectory" + ": url: %s, name: %s, description: %s, userUUID: %s, topLeve: %s, parentDirectory: %s, lang: %s",
                url, name, description, userUUID, topLevel, parentDirectory, lang));

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));
        // The form entity encodes in ISO-8859-1, so each UTF-8 byte is first turned into one
        // ISO-8859-1 character, and percent-encoding then emits the original UTF-8 bytes. Example:
        // ü is bytes C3 BC, becomes Ã¼, and is sent as %C3%BC.
        nameValuePairs.add(new BasicNameValuePair("name", new String(name.getBytes("UTF-8"), HTTP.ISO_8859_1)));
        nameValuePairs.add(new BasicNameValuePair("description", new String(description.getBytes("UTF-8"), HTTP.ISO_8859_1)));
        nameValuePairs.add(new BasicNameValuePair("topLevel", topLevel));
        nameValuePairs.add(new BasicNameValuePair("parentDirectory", parentDirectory));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // Logs every field value, including name and description in the transcoded form they are
        // encoded from.
        for (NameValuePair pair : nameValuePairs) {
            L.d(toString(), pair.getName() + " " + pair.getValue());
        }

        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.createDirectory" + " result: " + result);

        return result;
    }

    /**
     * Form POST of fileId and userUUID; lang is ignored and sent empty. The body is returned as
     * text for any status.
     */
    public String deleteFile(String userUUID, String fileId, String lang)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/files/deleteFile";
        L.d(toString(), "TardisNetworkClient.deleteFile" + " url: " + url + " userUUID: " + userUUID + " fileId: " + fileId);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("fileId", fileId));
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.deleteFile" + " result: " + result);
        return result;
    }

    /**
     * Same request shape as deleteFile, with folderId in place of fileId.
     */
    public String deleteFolder(String userUUID, String folderId, String lang)
            throws IllegalStateException, IOException {
        final String url = SERVER + "/files/deleteFolder";
        L.d(toString(), "TardisNetworkClient.deleteFolder" + " url: " + url + " userUUID: " + userUUID + " folderId: " + folderId);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("folderId", folderId));
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.deleteFolder" + " result: " + result);
        return result;
    }

    /**
     * Sends both passphrase fields and encryptionType exactly as given; lang is sent empty.
     */
    public String shareFile(String userUUID, String fileUUID, String oldParaphrase, String encryptionType, String paraphrase, String lang)
            throws IllegalStateException, IOException {
        final String url = SERVER + "/files/shareFile";
        L.d(toString(), "TardisNetworkClient.shareFile" + " url: " + url + " userUUID: " + userUUID + " fileUUID: " + fileUUID);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("fileUUID", fileUUID));
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("oldParaphrase", oldParaphrase));
        nameValuePairs.add(new BasicNameValuePair("paraphrase", paraphrase));
        nameValuePairs.add(new BasicNameValuePair("encryptionType", encryptionType));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.shareFile" + " result: " + result);
        return result;
    }

    /**
     * Posts userUUID, ownerUUID and mediaTypeId to shareFolder; lang is sent empty.
     */
    public String shareFolder(String userUUID, String mediaTypeId, String ownerUUID, String lang)
            throws IllegalStateException, IOException {
        final String url = SERVER + "/files/shareFolder";
        L.d(toString(), "TardisNetworkClient.shareFolder" + " url: " + url + " userUUID: " + userUUID + " mediaTypeId: " + mediaTypeId);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("ownerUUID", ownerUUID));
        nameValuePairs.add(new BasicNameValuePair("mediaTypeId", mediaTypeId));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.shareFolder" + " result: " + result);
        return result;
    }

    /**
     * Posts userUUID and enterprisePluginId to library-categories and returns the raw body; lang
     * is sent empty.
     */
    public String getPluginCategory(String userUUID, String enterprisePluginId, String lang)
            throws IllegalStateException, IOException {
        final String url = SERVER + "/enterprise/library-categories";
        L.d(toString(), "TardisNetworkClient.getPluginCategory" + " url: " + url + " userUUID: " + userUUID + " enterprisePliginId" + enterprisePluginId);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("enterprisePluginId", enterprisePluginId));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.getPluginCategory" + " result: " + result);
        return result;
    }

    /**
     * Posts all nine arguments unchanged to describe-entity, lang included. Every argument,
     * password-free, is also written to the log first.
     */
    public String addLibraryTags(String userUUID, String entityId, String categoryId, String subCategoryId, String tags, String name, String notes, String lang,
                                 String entityType) throws IllegalStateException, IOException {
        final String url = SERVER + "/enterprise/describe-entity";
        L.d(toString(), "TardisNetworkClient.addLibraryTags" + " url: " + url + "  userUUID: " + userUUID + "  entityId: " +
                entityId + " categoryId: " + categoryId + " subCategoryId: " + subCategoryId + " name: " + name + " notes: " + notes + " lang" + lang + " entityType" + entityType + " tags: "
                + tags);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("entityId", entityId));
        nameValuePairs.add(new BasicNameValuePair("categoryId", categoryId));
        nameValuePairs.add(new BasicNameValuePair("subCategoryId", subCategoryId));
        nameValuePairs.add(new BasicNameValuePair("tags", tags));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("notes", notes));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("entityType", entityType));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.addLibraryTags" + " result: " + result);
        return result;
    }

    /**
     * Posts the four arguments as given, lang included. The password goes only into the form body,
     * while email and lang also go to the log.
     */
    public String enterpriseLoginClient(String enterpriseUUID, String email, String password, String lang)
            throws IllegalStateException, IOException {

        final String url = SERVER + "/enterprise/login-client";
        L.d(toString(), "TardisNetworkClient.enterpriseLoginClient" + " url: " + url + "  enterpriseUUID: " + enterpriseUUID + "  email: " +
                email + " lang" + lang);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.enterpriseLoginClient" + " result: " + result);
        return result;
    }

    /**
     * Sends the same request as enterpriseLoginClient; the two differ only in the label of the
     * result log line.
     */
    public String enterpriseLoginClient2(String enterpriseUUID, String email, String password, String lang)
            throws IllegalStateException, IOException {

        final String url = SERVER + "/enterprise/login-client";
        L.d(toString(), "TardisNetworkClient.enterpriseLoginClient" + " url: " + url + "  enterpriseUUID: " + enterpriseUUID + "  email: " +
                email + " lang" + lang);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("enterpriseUUID", enterpriseUUID));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.enterpriseLoginClient2" + " result: " + result);
        return result;
    }

    /**
     * Posts userUUID, tags and lang unchanged to change-tags.
     */
    public String enterpriseChangeTags(String userUUID, String tags, String lang)
            throws IllegalStateException, IOException {

        final String url = SERVER + "/enterprise/change-tags";
        L.d(toString(), "TardisNetworkClient.enterpriseChangeTags" + " url: " + url + "  userUUID: " + userUUID + "  lang" + lang + " tags: " + tags);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("tags", tags));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.enterpriseChangeTags" + " result: " + result);
        return result;
    }

    /**
     * Returns the address fixed at class load, so callers see any ixdetor.server redirect.
     */
    public static String getServer() {
        return SERVER;
    }

    /**
     * Posts the current and the new parent directory together with fileId; lang is passed through.
     */
    public String moveFile(String userUUID, String parentDirectory, String newParentDirectory, String fileId, String lang)
            throws IllegalStateException, IOException {

        final String url = SERVER + "/files/moveFile";
        L.d(toString(), "TardisNetworkClient.moveFile" + " url: " + url + "  userUUID: " + userUUID + "  lang" + lang + " parentDirectory: " +
                parentDirectory + " newParentDirectory: " + newParentDirectory + " fileId: " + fileId);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("parentDirectory", parentDirectory));
        nameValuePairs.add(new BasicNameValuePair("newParentDirectory", newParentDirectory));
        nameValuePairs.add(new BasicNameValuePair("fileId", fileId));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.moveFile" + " result: " + result);
        return result;
    }

    /**
     * Unlike moveFile, only the destination directory is sent, not the current one.
     */
    public String copyFile(String userUUID, String newParentDirectory, String fileId, String lang)
            throws IllegalStateException, IOException {

        final String url = SERVER + "/files/copyFile";
        L.d(toString(), "TardisNetworkClient.copyFile" + " url: " + url + "  userUUID: " + userUUID + "  lang" + lang + " newParentDirectory: " +
                newParentDirectory + " fileId: " + fileId);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("newParentDirectory", newParentDirectory));
        nameValuePairs.add(new BasicNameValuePair("fileId", fileId));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.copyFile" + " result: " + result);
        return result;
    }

    /**
     * Renames a directory. Both names are transcoded as in createDirectory, so their UTF-8 bytes
     * survive the ISO-8859-1 form encoding, and both must be non-null.
     */
    public String changeDirectoryName(String userUUID, String parentDirectory, String directoryName, String directoryNewName, String lang)
            throws IllegalStateException, IOException {

        final String url = SERVER + "/files/changeDirectoryName";
        L.d(toString(), "TardisNetworkClient.changeDirectoryName" + " url: " + url + "  userUUID: " + userUUID + "  lang" + lang +
                " parentDirectory: " + parentDirectory + " directoryName: " + directoryName + " directoryNewName: " + directoryNewName);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("parentDirectory", parentDirectory));
        nameValuePairs.add(new BasicNameValuePair("directoryName", new String(directoryName.getBytes("UTF-8"), HTTP.ISO_8859_1)));
        nameValuePairs.add(new BasicNameValuePair("directoryNewName", new String(directoryNewName.getBytes("UTF-8"), HTTP.ISO_8859_1)));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.changeDirectoryName" + " result: " + result);
        return result;
    }

    /**
     * Looks up a user by email with a form POST; email and lang are sent unchanged.
     */
    public String getUserByEmail(String email, String lang)
            throws IllegalStateException, IOException {

        final String url = SERVER + "/users/user-by-email";
        L.d(toString(), "TardisNetworkClient.changeDirectoryName" + " url: " + url + "  email: " + email + "  lang" + lang);

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
        String result = IOUtils.toString(response.getEntity().getContent());
        L.d(toString(), "TardisNetworkClient.changeDirectoryName" + " result: " + result);
        return result;
    }

    public String getUserData(String userUUID, String lang) throws ClientProtocolException, IOException {
        // The query is built by concatenation without encoding, so userUUID and lang must already
        // be query-safe.
        return get("/users/getUserData", "userUUID=" + userUUID + "&lang=" + lang);
    }

    /**
     * path is appended to SERVER and must start with '/'. parameters is an already-encoded query
     * string without the leading '?'. Example: get("/users/getUserData", "userUUID=u1&lang=en")
     * requests SERVER/users/getUserData?userUUID=u1&lang=en. An empty parameters string still
     * leaves a trailing '?'.
     */
    public String get(String path, String parameters) throws ClientProtocolException, IOException {
        L.d(TAG, String.format("TardisNetworkClient get parameters: %s", parameters));
        final String url = SERVER + path + "?" + parameters;
        final HttpClient httpClient = getHttpClient();
        // Prepare a request object
        final HttpGet httpGet = new HttpGet(url);
        // Execute the request
        HttpResponse httpResponse = null;
        httpResponse = httpClient.execute(httpGet);
        // Get hold of the response entity
        HttpEntity httpEntity = httpResponse.getEntity();
        // EntityUtils decodes with the response's declared charset, or ISO-8859-1 when none is
        // declared. The body is returned for any status.
        String result = EntityUtils.toString(httpEntity);
        L.d(toString(), String.format("TardisNetworkClient path: %s result: %s", path, result));
        return result;
    }

    /**
     * Like get, but returns the raw body stream, which the caller must read and close. A path
     * beginning with http, which also covers https, is used as a complete address; anything else
     * is appended to SERVER.
     */
    public InputStream getIS(String path, String parameters) throws ClientProtocolException, IOException {
        L.d(TAG, String.format("TardisNetworkClient get path: %s parameters: %s", path, parameters));
        final String url = (path.startsWith("http") ? path : SERVER + path) + "?" + parameters;
        final HttpClient httpClient = getHttpClient();
        // Prepare a request object
        final HttpGet httpGet = new HttpGet(url);
        // Execute the request
        final HttpResponse httpResponse = httpClient.execute(httpGet);
        // Get hold of the response entity
        final HttpEntity httpEntity = httpResponse.getEntity();
        return httpEntity.getContent();
    }

    /**
     * Unlike get, url must be a full address rather than a path; callers build it from SERVER.
     * Values go out form-encoded in ISO-8859-1, and the body is decoded with the platform default
     * charset.
     */
    public String post(String url, List<NameValuePair> nameValuePairs) throws IllegalStateException, IOException {

        L.d(TAG, String.format("TardisNetworkClient post: %s", url));
        // Only parameter names are logged, the values may hold credentials
        List<String> parameterNames = new ArrayList<String>(nameValuePairs.size());
        for (NameValuePair pair : nameValuePairs) {
            parameterNames.add(pair.getName());
        }
        L.d(TAG, String.format("TardisNetworkClient post parameters: %s", parameterNames.toString()));

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse response = httpclient.execute(httppost);
        final String result = IOUtils.toString(response.getEntity().getContent());
        // The final log line repeats only the parameter names, but logs the response body in full.
        L.d(toString(), String.format("TardisNetworkClient path: %s, parameters: %s, result: %s", url, parameterNames.toString(), result));
        return result;
    }

    /**
     * Posts the passphrase and file identifiers to serve-file-api on a separate literal address,
     * which host() can redirect in the same way as SERVER. The response headers decide success:
     * X-HasError with the value true, in any case, makes the method throw. Otherwise the entity is
     * returned unread for the caller to consume.
     */
    public HttpEntity getEnryptedFile(String passphrase, String userUUID, String fileUUID, String fileId) throws IllegalStateException, IOException {

        final String path = "/files/serve-file-api";
        // host() with a path-less url returns either the literal or the ixdetor.server base, and
        // path is appended after it.
        final String url = host("http://203.0.113.10:9004")+path;
        L.d(toString(), String.format("TardisNetworkClient getEnryptedFile path: %s, userUUID: %s, fileUUID: %s, fileId: %s",
                path, userUUID, fileUUID, fileId));

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("passphrase", passphrase));
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("fileUUID", fileUUID));
        nameValuePairs.add(new BasicNameValuePair("fileId", fileId));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse response = httpclient.execute(httppost);

        Header[] headers = response.getAllHeaders();
        // Content-Length values are concatenated, so if the header appears twice the logged value
        // is both strings joined together.
        String contentLengthResult = "";
        boolean hasError = false;
        // Default message, used when X-HasError is true but no X-ErrorMsg header arrived.
        String errorMessage = "Error";

        for (int i = 0; headers != null && i < headers.length; i++) {
            L.d(TAG, "header: " + headers[i].getName() + " " + headers[i].getValue());
            if ("Content-Length".equalsIgnoreCase(headers[i].getName())) {
                contentLengthResult = contentLengthResult.concat(headers[i].getValue());
                L.d(TAG, "contentLenghtResult: " + contentLengthResult);
            }
            if ("X-HasError".equalsIgnoreCase(headers[i].getName()) && "true".equalsIgnoreCase(headers[i].getValue())) {
                hasError = true;
            }
            if ("X-ErrorMsg".equalsIgnoreCase(headers[i].getName())) {
                // Example: X-ErrorMsg: bad passphrase gives the message Something went wrong. (bad
                // passphrase). If the header repeats, the last one wins.
                errorMessage = "Something went wrong. (" + headers[i].getValue() + ").";
            }
        }

        if (hasError) {
            // Thrown only after every header has been scanned, so the message comes from
            // X-ErrorMsg wherever it sits in the header list. IllegalArgumentException is
            // unchecked, so callers that catch only IOException will not catch it.
            throw new IllegalArgumentException(errorMessage);
        }
        L.d(toString(), String.format("TardisNetworkClient getEnryptedFile() content-lenght: %s", contentLengthResult));

        return response.getEntity();
    }

    /**
     * Walks the remote tree below dir depth first, with one non-top-level getUserFiles request per
     * directory, keyed by dir's directory id. Entries with an empty directory name count as files
     * and are collected. The others are recursed into with themselves as dir, so directories never
     * appear in the result, only the files beneath them.
     */
    public Collection<com.ixdetor.android.tardisboxnet.model.File> listFileTreeTB(String userUUID,
            com.ixdetor.android.tardisboxnet.model.File dir) throws JSONException, IOException {
        // A HashSet, so entries that are equal under the File model's equals and hashCode collapse
        // into one, and the result has no defined order.
        Set<com.ixdetor.android.tardisboxnet.model.File> fileTree = new HashSet<com.ixdetor.android.tardisboxnet.model.File>();
        String result = getUserFiles(userUUID, "false", dir.getDirectoryId());
        // A body that is not a JSON object makes JSONObject throw JSONException, which ends the
        // whole walk, including every level above.
        JSONObject jsonObject = new JSONObject(result);
        UserFiles userFiles = null;
        userFiles = new UserFiles(dir.getDirectoryId(), jsonObject);
        userFiles.setDirectoryName(dir.getDirectoryName());
        userFiles.setDirectoryPath(dir.getDirectoryPath());
        for (com.ixdetor.android.tardisboxnet.model.File entry : userFiles.getUserFiles()) {
            if (TextUtils.isEmpty(entry.getDirectoryName())) {
                // Each entry's path is its parent's path, plus /, plus the parent's name. With dir
                // path "" and name docs, entries get /docs, and the entries of a subfolder photos
                // below it get /docs/photos.
                entry.setDirectoryPath(userFiles.getDirectoryPath() + "/" + userFiles.getDirectoryName());
                fileTree.add(entry);
            } else {
                entry.setDirectoryPath(userFiles.getDirectoryPath() + "/" + userFiles.getDirectoryName());
                // The subfolder entry is passed as dir, so its directory id and name drive the
                // next request and the next level's paths.
                fileTree.addAll(listFileTreeTB(userUUID, entry));
            }
        }
        return fileTree;
    }

    public String getSharedFile() {
        // Returns a fixed string and sends no request.
        return "not implemented yet";
    }

    /**
     * Posts userUUID with an empty lang through post(); the lang argument is not sent.
     */
    public String verifyResend(String userUUID, String lang) throws ClientProtocolException, IOException {
        final String url = SERVER + "/users/verify-resend";
        L.d(toString(), "TardisNetworkClient.verifyResend" + " url: " + url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        return post(url, nameValuePairs);
    }

    /**
     * Posts the caller's sharedJson text unchanged as one form field, without checking or parsing
     * it here; lang is sent empty.
     */
    public String shareObject(String userUUID, String lang, String sharedJson)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/files/share-objects";
        L.d(toString(), "TardisNetworkClient.shareObject" + " url: " + url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));
        nameValuePairs.add(new BasicNameValuePair("sharedJson", sharedJson));

        return post(url, nameValuePairs);
    }

    /**
     * Posts userUUID and sharedUUID to get-shared-objects through post(); lang is sent empty.
     */
    public String getShareObject(String userUUID, String sharedUUID, String lang)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/files/get-shared-objects";
        L.d(toString(), "TardisNetworkClient.getShareObject" + " url: " + url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));
        nameValuePairs.add(new BasicNameValuePair("sharedUUID", sharedUUID));

        return post(url, nameValuePairs);
    }

    /**
     * Posts userUUID with an empty lang to shared-by-me; the request has the same shape as
     * sharedWithMe's.
     */
    public String sharedByMe(String userUUID, String lang)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/files/shared-by-me";
        L.d(toString(), "TardisNetworkClient.sharedByMe" + " url: " + url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        return post(url, nameValuePairs);
    }

    /**
     * Posts userUUID with an empty lang to shared-with-me and returns the body text.
     */
    public String sharedWithMe(String userUUID, String lang)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/files/shared-with-me";
        L.d(toString(), "TardisNetworkClient.sharedWithMe" + " url: " + url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        return post(url, nameValuePairs);
    }

    /**
     * Posts sharedUUID to download-zip-file. The body comes back through post(), so it is decoded
     * as text with the platform default charset rather than returned as a byte stream.
     */
    public String downloadZip(String sharedUUID, String lang)
            throws ClientProtocolException, IOException {
        final String url = SERVER + "/files/download-zip-file";
        L.d(toString(), "TardisNetworkClient.sharedWithMe" + " url: " + url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("sharedUUID", sharedUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", ""));

        return post(url, nameValuePairs);
    }
}
