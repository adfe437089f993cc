// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult.
package com.google.android.gms.common;

/**
 * The outcome of connecting to Google Play services.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
