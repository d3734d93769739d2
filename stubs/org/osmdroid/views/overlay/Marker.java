// Stand-in for org.osmdroid.views.overlay.Marker (osmdroid map library): an icon at a point of the map.
package org.osmdroid.views.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Marker extends OverlayWithIW {

    /** Told when the marker is tapped; true when the tap was handled. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    /** Told while the marker is dragged. */
    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    protected final MapView mMapView;
    protected GeoPoint mPosition = new GeoPoint(0.0, 0.0);
    /**
     * mIcon starts null here, while osmdroid's Marker starts with a default marker icon.
     */
    protected Drawable mIcon;
    protected float mAnchorU = 0.5f;
    protected float mAnchorV = 1.0f;
    protected float mAlpha = 1.0f;
    protected float mRotation;
    protected boolean mDraggable;
    protected boolean mVisible = true;
    protected OnMarkerClickListener mOnMarkerClickListener;
    protected OnMarkerDragListener mOnMarkerDragListener;

    public Marker(MapView mapView) {
        mMapView = mapView;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position.clone();
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    /** Hands a tap on the marker to its click listener. */
    public boolean performClick(MapView mapView) {
        // With no listener this gives false. osmdroid's default instead opens the info window,
        // centres the map and gives true.
        return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(this, mapView);
    }

    /** Takes the marker off the map. */
    public void remove(MapView mapView) {
        mapView.getOverlays().remove(this);
    }
}
