// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a map, equal only to itself.
 */
public final class Marker {
    private final GoogleMap map;
    private final LatLng position;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Asks the map to show this marker's info window. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
