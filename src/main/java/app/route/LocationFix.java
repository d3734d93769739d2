/*
 * Holds one position fix as an immutable value: its source, its screen point and geographic
 * location, plus an optional altitude, timestamp, accuracy and validity flag. Fields are public
 * and final, and the getters return the same values.
 */
package app.route;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

import com.pelvera.android.framework.AppStrings;

public final class LocationFix {
    public final Float accuracy;
    public final Double altitude;
    public final GeoPoint location;
    public final Point point;
    public final AppStrings source;
    public final Long timestamp;
    public final Boolean valid;

    /**
     * Leaves altitude, timestamp, accuracy and valid null; the boxed types let null mean unknown
     * rather than zero or false.
     */
    public LocationFix(AppStrings source, Point point, GeoPoint location) {
        this(source, point, location, null, null, null, null);
    }

    /**
     * Parameters come in the order altitude, timestamp, accuracy, valid, which differs from the
     * order of the field declarations.
     */
    public LocationFix(AppStrings source, Point point, GeoPoint location, Double altitude, Long timestamp, Float accuracy, Boolean valid) {
        this.source = source;
        this.point = point;
        this.location = location;
        this.timestamp = timestamp;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.valid = valid;
    }

    public Boolean getValid() {
        return this.valid;
    }

    public GeoPoint getLocation() {
        return this.location;
    }

    public Float getAccuracy() {
        return this.accuracy;
    }

    public Point getPoint() {
        return this.point;
    }

    public AppStrings getSource() {
        return this.source;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public Double getAltitude() {
        return this.altitude;
    }
}
