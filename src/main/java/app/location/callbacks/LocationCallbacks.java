/*
 * Abstract class with a static hook that takes a LocationCallback together with a
 * LocationAvailability update.
 */
package app.location.callbacks;

import com.google.android.gms.location.LocationAvailability;

public abstract class LocationCallbacks {

    public static void onLocationAvailability(LocationCallback callback, LocationAvailability locationAvailability) {
    }
}
