/*
 * Holds a route's totals, waypoints, steps, point path and bounding box, and carries them through
 * an Android Parcel. The parcel constructor must read the fields in exactly the order
 * writeToParcel writes them. alternatives is never written, so a route read back from a parcel has
 * it null.
 */
package app.geo;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class Route implements Parcelable {

    /**
     * Set to -1 by the default constructor and to 2 when the route is built from points.
     */
    public int routeType;
    public double distance, duration;
    public final List waypoints;
    public final List path;
    public List alternatives;
    public final List steps;
    public BoundingBox geometry;

    public Route() {
        routeType = -1;
        distance = 0.0d;
        duration = 0.0d;

        waypoints = new ArrayList();
        path = new ArrayList();
        alternatives = null;
        steps = new ArrayList();
        geometry = null;
    }

    public Route(Parcel parcel) {
        // this() runs first so the lists exist for readTypedList to fill.
        this();
        this.routeType = parcel.readInt();
        this.distance = parcel.readDouble();
        this.duration = parcel.readDouble();
        parcel.readTypedList(this.waypoints, RouteWaypoint.CREATOR);
        parcel.readTypedList(this.steps, RouteStep.CREATOR);
        parcel.readTypedList(this.path, GeoPoint.CREATOR);
        this.geometry = parcel.readParcelable(BoundingBox.class.getClassLoader());
    }

    /**
     * Each element must be a GeoPoint. One empty step is added per segment, so 3 points give 2
     * steps and a single point gives none.
     */
    public Route(List points) {
        this();

        int max = points.size();
        for (int i = 0; i < max; i++) {
            GeoPoint geoPoint = (GeoPoint) points.get(i);
            path.add(geoPoint);
        }

        for (int i = 0; i < max - 1; i++) {
            RouteStep routeStep = new RouteStep();
            steps.add(routeStep);
        }

        geometry = BoundingBox.fromGeoPoints(path);

        routeType = 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.routeType);
        dest.writeDouble(this.distance);
        dest.writeDouble(this.duration);
        dest.writeTypedList(this.waypoints);
        dest.writeTypedList(this.steps);
        dest.writeTypedList(this.path);
        dest.writeParcelable(this.geometry, 0);
    }

    /**
     * Android looks up this creator by the field name CREATOR when it unparcels a Route.
     */
    public static final Creator<Route> CREATOR = new RouteCreator();

    public static class RouteCreator implements Creator<Route> {
        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    }
}
