// Stand-in for the Google Play services class com.google.android.gms.common.api.Status.
package com.google.android.gms.common.api;

/**
 * The status of a result: a code of 0 or less is success.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
