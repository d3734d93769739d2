/*
 * Receiver interface for location updates: one method gets availability changes, the other gets
 * batches of location results.
 */
package app.location.callbacks;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface LocationCallback {

    void onLocationAvailability(LocationAvailability locationAvailability);

    void onLocationResult(LocationResult locationResult);
}
