// Stand-in for com.google.android.gms.maps.model.MarkerOptions: how a marker is to look and where it goes; passed in parcels.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class MarkerOptions implements Parcelable {

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;
    private boolean mDraggable;
    private boolean mVisible = true;
    private boolean mFlat;
    private float mRotation;
    private float mAlpha = 1f;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        mRotation = rotation;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        mAlpha = alpha;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isFlat() {
        return mFlat;
    }

    public float getRotation() {
        return mRotation;
    }

    public float getAlpha() {
        return mAlpha;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The icon is not written here, so options read back from the parcel have none, while the
        // library's parcel keeps the icon.
        dest.writeInt(mPosition != null ? 1 : 0);
        if (mPosition != null) {
            dest.writeDouble(mPosition.latitude);
            dest.writeDouble(mPosition.longitude);
        }
        dest.writeString(mTitle);
        dest.writeString(mSnippet);
        dest.writeFloat(mAnchorU);
        dest.writeFloat(mAnchorV);
        dest.writeInt(mDraggable ? 1 : 0);
        dest.writeInt(mVisible ? 1 : 0);
        dest.writeInt(mFlat ? 1 : 0);
        dest.writeFloat(mRotation);
        dest.writeFloat(mAlpha);
    }

    public static final Creator<MarkerOptions> CREATOR = new Creator<MarkerOptions>() {
        @Override
        public MarkerOptions createFromParcel(Parcel in) {
            MarkerOptions o = new MarkerOptions();
            if (in.readInt() != 0) {
                o.mPosition = new LatLng(in.readDouble(), in.readDouble());
            }
            o.mTitle = in.readString();
            o.mSnippet = in.readString();
            o.mAnchorU = in.readFloat();
            o.mAnchorV = in.readFloat();
            o.mDraggable = in.readInt() != 0;
            o.mVisible = in.readInt() != 0;
            o.mFlat = in.readInt() != 0;
            o.mRotation = in.readFloat();
            o.mAlpha = in.readFloat();
            return o;
        }

        @Override
        public MarkerOptions[] newArray(int size) {
            return new MarkerOptions[size];
        }
    };
}
