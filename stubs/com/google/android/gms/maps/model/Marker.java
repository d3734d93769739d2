// Stand-in for com.google.android.gms.maps.model.Marker: a marker placed on a GoogleMap, whose settings can change until it is removed.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String mId;
    private final java.util.List<Marker> mOwner;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mDraggable;
    private boolean mVisible;
    private float mRotation;
    private float mAlpha;
    private Object mTag;
    private boolean mInfoWindowShown;

    Marker(String id, MarkerOptions o, java.util.List<Marker> owner) {
        mId = id;
        mOwner = owner;
        mPosition = o.getPosition();
        mTitle = o.getTitle();
        mSnippet = o.getSnippet();
        mIcon = o.getIcon();
        mAnchorU = o.getAnchorU();
        mAnchorV = o.getAnchorV();
        mDraggable = o.isDraggable();
        mVisible = o.isVisible();
        mRotation = o.getRotation();
        mAlpha = o.getAlpha();
    }

    /** Places a marker in the given list of a map's markers. */
    public static Marker place(String id, MarkerOptions options, java.util.List<Marker> owner) {
        Marker marker = new Marker(id, options, owner);
        owner.add(marker);
        return marker;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = latlng;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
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

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void showInfoWindow() {
        // Sets the flag even when the marker is hidden, while the library shows the window only
        // for a visible marker.
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        if (mOwner != null) {
            mOwner.remove(this);
        }
    }
}
