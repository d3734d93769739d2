// Stand-in for com.google.android.gms.maps.model.Circle: a circle drawn on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng mCenter;
    private double mRadius;
    private boolean mVisible = true;
    private boolean mRemoved;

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

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /** Takes the circle off its map. */
    public void remove() {
        // Only sets flags here, while the library takes the circle off its map.
        mRemoved = true;
        mVisible = false;
    }

    public boolean isRemoved() {
        return mRemoved;
    }
}
