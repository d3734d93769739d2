/*
 * Adapts the GnssStatus callback to a GpsStatus.Listener by turning each of its four callbacks
 * into the matching GPS_EVENT constant. The GnssStatus object and the time-to-first-fix value are
 * not passed on.
 */
package app.callbacks;

import android.location.GnssStatus;
import android.location.GpsStatus;

final public class GnssStatusAdapter extends GnssStatus.Callback {

    public final GpsStatus.Listener listener;

    public GnssStatusAdapter(GpsStatus.Listener listener) {
        this.listener = listener;
        // A null listener makes the constructor throw, so the callbacks never need their own null
        // check.
        if (listener == null) {
            throw new IllegalArgumentException("GPS status listener cannot be null");
        }
    }

    @Override
    public void onStarted() {
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    @Override
    public void onStopped() {
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
    }
}
