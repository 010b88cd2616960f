package com.ixdetor.android.ixdetor.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;

import java.io.IOException;

/**
 * Holds the one Dropbox client of the app, built for the signed-in account's token.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    /**
     * Builds the client again on every call, so a new token (after signing in again) is used at
     * once. Its requests go where the app's server setting points (TardisNetworkClient.host).
     */
    public static void init(String accessToken) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("ixdetor-android")
                .withHttpRequestor(new HostRequestor()).build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    /**
     * Null until init has run.
     */
    public static DbxClientV2 getClient() {
        return sDbxClient;
    }

    /** The SDK's own requestor, with every URL passed through TardisNetworkClient.host. */
    static class HostRequestor extends HttpRequestor {
        private final HttpRequestor standard = StandardHttpRequestor.INSTANCE;

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return standard.doGet(TardisNetworkClient.host(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return standard.startPost(TardisNetworkClient.host(url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return standard.startPostInStreamingMode(TardisNetworkClient.host(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return standard.startPut(TardisNetworkClient.host(url), headers);
        }
    }
}
