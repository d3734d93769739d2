/*
 * Makes a route step's length and duration Parcelable, writing and reading the two doubles in one
 * fixed order.
 */
package app.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a route, between two consecutive points of its path: its length and duration.
 */
public final class RouteStep implements Parcelable {

    public double length;
    public double duration;

    public RouteStep() {
    }

    /**
     * Reads in the order writeToParcel writes, length then duration; changing one order without
     * the other swaps the values.
     */
    public RouteStep(Parcel parcel) {
        this.length = parcel.readDouble();
        this.duration = parcel.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.length);
        dest.writeDouble(this.duration);
    }

    /**
     * Android unmarshals a Parcelable through its public static CREATOR field, so this field must
     * keep that name.
     */
    public static final Creator<RouteStep> CREATOR = new Creator<RouteStep>() {
        @Override
        public RouteStep createFromParcel(Parcel source) {
            return new RouteStep(source);
        }

        @Override
        public RouteStep[] newArray(int size) {
            return new RouteStep[size];
        }
    };
}
