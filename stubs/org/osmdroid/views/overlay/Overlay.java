// Stand-in for org.osmdroid.views.overlay.Overlay (osmdroid map library): a layer drawn over the map.
package org.osmdroid.views.overlay;

import android.graphics.Canvas;

import org.osmdroid.views.MapView;

public abstract class Overlay {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public void onDetach(MapView mapView) {
    }

    /** Told of a single tap; true when the overlay handled it. */
    public boolean onSingleTapConfirmed(android.view.MotionEvent e, MapView mapView) {
        return false;
    }

    /** Told of a long press; true when the overlay handled it. */
    public boolean onLongPress(android.view.MotionEvent e, MapView mapView) {
        return false;
    }
}
