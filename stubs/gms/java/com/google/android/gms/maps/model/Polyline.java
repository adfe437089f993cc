// Stand-in for the Google Play services class com.google.android.gms.maps.model.Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a map, equal only to itself.
 */
public final class Polyline {
    private final String id;
    private final List<LatLng> points;
    private int color;
    private float zIndex;

    /** Made by GoogleMap.addPolyline; the id is unique on that map. */
    public Polyline(String id, PolylineOptions options) {
        this.id = id;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    /** A copy of the line's points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
