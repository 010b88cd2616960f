// Stand-in for the Facebook SDK's Session (sign-in service; not rebuilt): it signs in the account
// that the run hands it with signInAs, and refuses when none was given.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private static GraphUser account;
    private static String cachedToken;

    private SessionState state;
    private String accessToken;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    /** The account the next sign-in opens; null makes sign-in fail. */
    public static void signInAs(GraphUser user) {
        account = user;
    }

    static GraphUser getAccount() {
        return account;
    }

    public Session(Context context) {
        state = cachedToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Always gives null in this stub, unlike the SDK, which rebuilds a saved session from the
     * bundle or token cache.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    /**
     * Writes nothing into the bundle here, unlike the SDK.
     */
    public static void saveSession(Session session, Bundle bundle) {
    }

    /**
     * allowLoginUI is ignored here, and the session opens at once with no login screen.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        if (account != null) {
            accessToken = "token-" + account.getId();
            cachedToken = accessToken;
            state = SessionState.OPENED;
        } else {
            state = SessionState.CLOSED_LOGIN_FAILED;
        }
        if (request.callback != null && !callbacks.contains(request.callback)) {
            callbacks.add(request.callback);
        }
        for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) {
            c.call(this, state, null);
        }
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Always false here; the SDK returns true when the result is its own login's.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        cachedToken = null;
        accessToken = null;
        state = SessionState.CLOSED;
        for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) {
            c.call(this, state, null);
        }
    }
}
