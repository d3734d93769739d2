// Stand-in for org.osmdroid.util.GeoPoint (osmdroid map library): a latitude/longitude/altitude point.
package org.osmdroid.util;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoPoint implements Parcelable {

    private double mLatitude;
    private double mLongitude;
    private double mAltitude;

    public GeoPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public GeoPoint(double latitude, double longitude, double altitude) {
        this(latitude, longitude);
        mAltitude = altitude;
    }

    public GeoPoint(GeoPoint other) {
        this(other.mLatitude, other.mLongitude, other.mAltitude);
    }

    public GeoPoint(android.location.Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    private GeoPoint(Parcel in) {
        this(in.readDouble(), in.readDouble(), in.readDouble());
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public void setCoords(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public GeoPoint clone() {
        return new GeoPoint(this);
    }

    /** Great-circle distance in meters. */
    public double distanceToAsDouble(GeoPoint other) {
        final double lat1 = Math.toRadians(mLatitude), lat2 = Math.toRadians(other.mLatitude);
        final double dLat = lat2 - lat1, dLon = Math.toRadians(other.mLongitude - mLongitude);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6378137.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeoPoint)) {
            return false;
        }
        final GeoPoint p = (GeoPoint) obj;
        return p.mLatitude == mLatitude && p.mLongitude == mLongitude && p.mAltitude == mAltitude;
    }

    @Override
    public int hashCode() {
        return (int) (37.0 * (17.0 * mLatitude * 1E6 + mLongitude * 1E6) + mAltitude);
    }

    @Override
    public String toString() {
        return mLatitude + "," + mLongitude + "," + mAltitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeDouble(mAltitude);
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
