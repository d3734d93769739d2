/*
 * Lets an app-level location callback be registered with Play services: each location result and
 * availability change is passed unchanged to the wrapped callback.
 */
package locationcallbacks;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * The Play services location callback that hands each result and availability change to an
 * app.location.callbacks.LocationCallback.
 */
public final class LocationCallbackAdapter extends LocationCallback {

    /**
     * A null callback makes each forwarded event throw NullPointerException.
     */
    public final app.location.callbacks.LocationCallback callback;

    public LocationCallbackAdapter(app.location.callbacks.LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        callback.onLocationAvailability(locationAvailability);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        callback.onLocationResult(locationResult);
    }
}
