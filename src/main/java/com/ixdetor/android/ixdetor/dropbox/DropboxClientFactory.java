package com.ixdetor.android.ixdetor.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client of the app, built for the signed-in account's token.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    /**
     * Builds the client again on every call, so a new token (after signing in again) is used at
     * once.
     */
    public static void init(String accessToken) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("ixdetor-android").build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    /**
     * Null until init has run.
     */
    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
