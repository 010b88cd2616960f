package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.AccountPicker;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

/**
 * Stand-in for google-api-client-android's GoogleAccountCredential: signing in with a Google
 * account through Play services is not served here. The account comes back from the account
 * picker (newChooseAccountIntent); the token handed out for it is "token-" + the account name, and
 * every Drive request carries it as "Authorization: Bearer <token>", as the library does.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {

    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    /**
     * Play services' account picker for Google accounts; its result carries the name in the
     * "authAccount" extra.
     */
    public Intent newChooseAccountIntent() {
        return AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
    }

    /**
     * Fails like the library while no account is selected, and on the main thread, where the
     * library refuses to block.
     */
    public String getToken() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
        if (accountName == null) {
            throw new IOException("No account selected");
        }
        return "token-" + accountName;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        request.getHeaders().setAuthorization("Bearer " + getToken());
    }
}
