// Stand-in for com.google.android.gms.maps.model.Circle: a circle drawn on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng mCenter;
    private double mRadius;

    public Circle(LatLng center, double radius) {
        mCenter = center;
        mRadius = radius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new IllegalArgumentException("center must not be null.");
        }
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
