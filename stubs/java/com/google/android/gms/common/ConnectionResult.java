package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (Play services are a device service, not added
 * here): the outcome of connecting to Play services.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public String getErrorMessage() {
        return mStatusCode == SUCCESS ? null : GoogleApiAvailability.getInstance().getErrorString(mStatusCode);
    }
}
