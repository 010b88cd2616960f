package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException: Play
 * services are missing or out of date; getConnectionStatusCode says which.
 */
public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(int connectionStatusCode, Intent intent) {
        super(intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
