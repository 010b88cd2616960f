/*
 * Links a Dropbox account to a user by posting the user id, authorization code and language
 * through the network client it extends.
 */
package com.ixdetor.android.tardisboxnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class Dropbox extends TardisNetworkClient {

    void getApproval(String redirectedUri) {

    }

    public String setAccount(String userUUID, String code, String lang) throws ClientProtocolException, IOException {
        // The pairs are sent in the order userUUID, code, lang, and the post helper's String
        // result is returned unchanged.
        String uri = host("https://api.cloudbox.example") + "/dropbox/set-account";
        List<NameValuePair> nameValuePairs = new ArrayList<>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("code", code));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post(uri, nameValuePairs);
    }

    void getFiles(String userUUID, String directory, String lang) {

    }

    void shareEntity(String userUUID, String path, String lang) {

    }

    void manageEntity(String userUUID, String fromPath, String toPath, String action, String lang) {

    }
}
