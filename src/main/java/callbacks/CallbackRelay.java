/*
 * Passes a location request's callbacks on to the service stored in the field. A result goes to
 * the service's static dispatch method, together with that service. An availability change goes to
 * the static LocationCallbacks helper, together with this relay.
 */
package callbacks;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.pelvera.maps.services.XoneGPSServiceV2;

import app.location.callbacks.LocationCallback;
import app.location.callbacks.LocationCallbacks;

/**
 * Passes the location updates of the version 2 GPS service's request on to that service.
 */
public final class CallbackRelay implements LocationCallback {

    /**
     * Set once in the constructor; it is the target of every result this relay receives.
     */
    public final XoneGPSServiceV2 service;

    public CallbackRelay(XoneGPSServiceV2 service) {
        this.service = service;
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        LocationCallbacks.onLocationAvailability(this, locationAvailability);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        XoneGPSServiceV2.dispatchLocationResult(service, locationResult);
    }
}
