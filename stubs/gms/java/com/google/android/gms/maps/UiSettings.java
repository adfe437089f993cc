// Stand-in for the Google Play services class com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/**
 * The map's controls and gestures, kept as set.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true, compassEnabled = true, allGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
