// Stand-in for com.google.android.gms.maps.model.Polyline: a line drawn on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mOwner;
    private List<LatLng> mPoints;
    private float mWidth;
    private int mColor;
    private boolean mVisible = true;

    /**
     * The geodesic flag and pattern of the options are dropped here, while the library's line
     * keeps and draws with them.
     */
    Polyline(PolylineOptions options, List<Polyline> owner) {
        mOwner = owner;
        mPoints = new ArrayList<>(options.getPoints());
        mWidth = options.getWidth();
        mColor = options.getColor();
    }

    /** Draws a line in the given list of a map's lines. */
    public static Polyline place(PolylineOptions options, List<Polyline> owner) {
        Polyline line = new Polyline(options, owner);
        owner.add(line);
        return line;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void remove() {
        if (mOwner != null) {
            mOwner.remove(this);
        }
    }
}
