// Stand-in for the Google Play services class com.google.android.gms.maps.model.Circle.
package com.google.android.gms.maps.model;

/**
 * A circle on a map, equal only to itself.
 */
public final class Circle {
    private LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
