// Stand-in for org.osmdroid.util.BoundingBox (osmdroid map library): a north/east/south/west box.
package org.osmdroid.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BoundingBox implements Parcelable {

    private double mLatNorth;
    private double mLonEast;
    private double mLatSouth;
    private double mLonWest;

    public BoundingBox() {
    }

    public BoundingBox(double north, double east, double south, double west) {
        set(north, east, south, west);
    }

    public void set(double north, double east, double south, double west) {
        mLatNorth = north;
        mLonEast = east;
        mLatSouth = south;
        mLonWest = west;
    }

    public static BoundingBox fromGeoPoints(List<? extends GeoPoint> points) {
        double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GeoPoint p : points) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        return new BoundingBox(maxLat, maxLon, minLat, minLon);
    }

    public double getLatNorth() {
        return mLatNorth;
    }

    public double getLonEast() {
        return mLonEast;
    }

    public double getLatSouth() {
        return mLatSouth;
    }

    public double getLonWest() {
        return mLonWest;
    }

    public double getCenterLatitude() {
        return (mLatNorth + mLatSouth) / 2;
    }

    /**
     * This is a plain average, while osmdroid adds 180 when east is less than west. For west 170
     * and east -170, this gives 0, but osmdroid gives 180.
     */
    public double getCenterLongitude() {
        return (mLonEast + mLonWest) / 2;
    }

    public GeoPoint getCenter() {
        return new GeoPoint(getCenterLatitude(), getCenterLongitude());
    }

    public GeoPoint getCenterWithDateLine() {
        return new GeoPoint(getCenterLatitude(), getCenterLongitude());
    }

    public double getLatitudeSpan() {
        return Math.abs(mLatNorth - mLatSouth);
    }

    public double getLongitudeSpan() {
        return Math.abs(mLonEast - mLonWest);
    }

    public boolean contains(double latitude, double longitude) {
        return latitude <= mLatNorth && latitude >= mLatSouth && longitude <= mLonEast && longitude >= mLonWest;
    }

    public boolean contains(GeoPoint point) {
        return contains(point.getLatitude(), point.getLongitude());
    }

    @Override
    public String toString() {
        return "N:" + mLatNorth + "; E:" + mLonEast + "; S:" + mLatSouth + "; W:" + mLonWest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(mLatNorth);
        out.writeDouble(mLonEast);
        out.writeDouble(mLatSouth);
        out.writeDouble(mLonWest);
    }

    public static final Parcelable.Creator<BoundingBox> CREATOR = new Parcelable.Creator<BoundingBox>() {
        @Override
        public BoundingBox createFromParcel(Parcel in) {
            return new BoundingBox(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public BoundingBox[] newArray(int size) {
            return new BoundingBox[size];
        }
    };
}
