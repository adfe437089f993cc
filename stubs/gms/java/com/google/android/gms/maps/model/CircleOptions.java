// Stand-in for the Google Play services class com.google.android.gms.maps.model.CircleOptions.
package com.google.android.gms.maps.model;

/**
 * The settings of a circle to add to a map. Colours, stroke and visibility only change looks and
 * are not kept.
 */
public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions visible(boolean visible) {
        return this;
    }
}
