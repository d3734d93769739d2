// Stand-in for org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider (osmdroid map library): the
// device's location from the host's LocationManager (GPS and network providers).
package org.osmdroid.views.overlay.mylocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

@SuppressLint("MissingPermission")
public class GpsMyLocationProvider implements LocationListener {

    /** Told of each new location. */
    public interface Consumer {
        void onLocationChanged(Location location);
    }

    private final LocationManager mLocationManager;
    private Location mLocation;
    private Consumer mConsumer;

    public GpsMyLocationProvider(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean startLocationProvider(Consumer consumer) {
        mConsumer = consumer;
        boolean started = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                try {
                    mLocationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
                    started = true;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return started;
    }

    public void stopLocationProvider() {
        mConsumer = null;
        mLocationManager.removeUpdates(this);
    }

    public Location getLastKnownLocation() {
        return mLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update is passed on here, network fixes included. osmdroid's provider skips
        // network fixes that arrive soon after a GPS fix.
        mLocation = location;
        if (mConsumer != null) {
            mConsumer.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
