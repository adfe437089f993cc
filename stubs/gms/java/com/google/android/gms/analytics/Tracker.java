// Stand-in for the Google Play services class com.google.android.gms.analytics.Tracker.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * A tracker that sends nothing.
 */
public final class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
