package com.dropbox.core.android;

import android.content.Context;

/**
 * Stand-in for Dropbox's Android OAuth step (com.dropbox.core.android.Auth; the served
 * dropbox-core-sdk jar has its own, which opens dropbox.com in a browser: this copy comes first on
 * the class path and replaces it). Starting the step signs the user in at once; the next
 * getOAuth2Token hands out the token "dropbox-token-" + app key, once.
 */
public class Auth {

    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "dropbox-token-" + appKey;
    }

    /**
     * Null when no sign-in was started since the last call.
     */
    public static String getOAuth2Token() {
        String t = token;
        token = null;
        return t;
    }
}
