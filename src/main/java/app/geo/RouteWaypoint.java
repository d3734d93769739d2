package app.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point that a route passes through, with the distance and duration of the leg that ends there.
 */
public final class RouteWaypoint implements Parcelable {

    public double latitude;
    public double longitude;
    public double distance;
    public double duration;

    public RouteWaypoint() {
    }

    public RouteWaypoint(Parcel parcel) {
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.distance = parcel.readDouble();
        this.duration = parcel.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.distance);
        dest.writeDouble(this.duration);
    }

    public static final Creator<RouteWaypoint> CREATOR = new Creator<RouteWaypoint>() {
        @Override
        public RouteWaypoint createFromParcel(Parcel source) {
            return new RouteWaypoint(source);
        }

        @Override
        public RouteWaypoint[] newArray(int size) {
            return new RouteWaypoint[size];
        }
    };
}
