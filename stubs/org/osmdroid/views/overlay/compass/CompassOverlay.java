// Stand-in for org.osmdroid.views.overlay.compass.CompassOverlay (osmdroid map library): a compass rose on
// the map (drawn as nothing here).
package org.osmdroid.views.overlay.compass;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class CompassOverlay extends Overlay {

    private final InternalCompassOrientationProvider mOrientationProvider;
    private float mCenterX = 35.0f;
    private float mCenterY = 35.0f;
    private boolean mCompassEnabled;

    public CompassOverlay(Context context, InternalCompassOrientationProvider orientationProvider, MapView mapView) {
        mOrientationProvider = orientationProvider;
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public void setCenter(float x, float y) {
        mCenterX = x;
        mCenterY = y;
    }

    /**
     * Only a flag is set and true is always returned. osmdroid starts the orientation provider and
     * reports whether it started.
     */
    public boolean enableCompass() {
        mCompassEnabled = true;
        return true;
    }

    public void disableCompass() {
        mCompassEnabled = false;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }
}
