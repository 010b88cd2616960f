/*
 * Client for the Google Drive endpoints of the backend: it links an account, requests approval,
 * lists files and opens a file stream. The first three post name-value pairs through the inherited
 * post helper and return its String response, and the last builds a query string for getIS.
 */
package com.ixdetor.android.tardisboxnet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleDriveApi extends TardisNetworkClient {

    public static final String redirectedUri = "http://localhost:9003/google-drive/get-code";

    public GoogleDriveApi() {

    }

    /**
     * Links a Google Drive account to the user.
     *
     * @param userUUID
     * @param code
     * @param redirectedUri
     * @param lang
     */
    public String addGdriveAccount (String userUUID, String code, String redirectedUri, String lang) throws IOException {
        // The redirectedUri parameter shadows the static constant, so the caller's value is what
        // gets sent.
        String uri = host("https://api.cloudbox.example") + "/gdrive/set-account";
        List<NameValuePair> nameValuePairs = new ArrayList<>(4);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("redirectedUri", redirectedUri));
        nameValuePairs.add(new BasicNameValuePair("code", code));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post(uri, nameValuePairs);
    }

    public String getGdriveApproval (String approvalUri)throws IOException {
        String uri = host("https://api.cloudbox.example") + "/gdrive/get-approval";
        List<NameValuePair> nameValuePairs = new ArrayList<>(1);
        // The caller's approvalUri is sent under the key redirectedUri.
        nameValuePairs.add(new BasicNameValuePair("redirectedUri", approvalUri));
        return post(uri, nameValuePairs);

    }

    public String getUserFileSystem (String userUUID, String directory, String lang) throws IOException {
        String uri = host("https://api.cloudbox.example") + "/gdrive/get-files";
        List<NameValuePair> nameValuePairs = new ArrayList<>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("directory", directory));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post(uri, nameValuePairs);
    }

    /**
     * Opens a stream to a file on the user's Google Drive.
     */
    public InputStream openGoogleFilepath(String userUUID, String path, String mimeType) throws IOException{
        // The values are joined as given, with no encoding in this method. For example, userUUID
        // u1, path /a and mimeType text/plain give "userUUID=u1&path=/a&mimeType=text/plain".
        String queryString = "userUUID=" + userUUID + "&path="+ path + "&mimeType=" + mimeType;
        return getIS(host("https://api.cloudbox.example") + "/gdrive/open-file", queryString);
    }
}
