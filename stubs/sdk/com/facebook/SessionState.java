// Stand-in for the Facebook SDK's SessionState (sign-in service; not rebuilt).
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
