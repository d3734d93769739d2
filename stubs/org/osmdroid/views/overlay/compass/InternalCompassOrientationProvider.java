// Stand-in for org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider (osmdroid map library):
// the device's heading from its orientation sensor (none here: the heading stays 0).
package org.osmdroid.views.overlay.compass;

import android.content.Context;

public class InternalCompassOrientationProvider {

    private float mAzimuth;

    public InternalCompassOrientationProvider(Context context) {
    }

    public float getLastKnownOrientation() {
        return mAzimuth;
    }

    public void stopOrientationProvider() {
    }
}
