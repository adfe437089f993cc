// Stand-in for the Google Play services interface com.google.android.gms.common.api.ResultCallback.
package com.google.android.gms.common.api;

/**
 * Receives a PendingResult's result on the main thread.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
