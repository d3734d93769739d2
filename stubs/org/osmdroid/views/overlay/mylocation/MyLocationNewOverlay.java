// Stand-in for org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay (osmdroid map library): follows the
// device's location on the map (the person icon is drawn as nothing here).
package org.osmdroid.views.overlay.mylocation;

import android.graphics.Bitmap;
import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class MyLocationNewOverlay extends Overlay implements GpsMyLocationProvider.Consumer {

    private final GpsMyLocationProvider mProvider;
    private final MapView mMapView;
    private final List<Runnable> mRunOnFirstFix = new ArrayList<>();
    private boolean mMyLocationEnabled;
    private boolean mFollowLocation;
    private boolean mPauseInBackground = true;
    private Location mLocation;
    private Bitmap mPersonIcon;
    private Bitmap mDirectionArrow;

    public MyLocationNewOverlay(GpsMyLocationProvider provider, MapView mapView) {
        mProvider = provider;
        mMapView = mapView;
    }

    public boolean enableMyLocation() {
        mMyLocationEnabled = mProvider.startLocationProvider(this);
        final Location last = mProvider.getLastKnownLocation();
        if (last != null) {
            onLocationChanged(last);
        }
        return mMyLocationEnabled;
    }

    public void disableMyLocation() {
        mMyLocationEnabled = false;
        mProvider.stopLocationProvider();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public Location getLastFix() {
        return mLocation;
    }

    public GeoPoint getMyLocation() {
        return mLocation == null ? null : new GeoPoint(mLocation);
    }

    public void setFollowLocation(boolean follow) {
        mFollowLocation = follow;
        if (follow && mLocation != null && mMapView != null) {
            mMapView.getController().animateTo(new GeoPoint(mLocation));
        }
    }

    public boolean isFollowLocationEnabled() {
        return mFollowLocation;
    }

    public void setPauseInBackground(boolean pause) {
        mPauseInBackground = pause;
    }

    /**
     * The icons are only kept here. The stub has no drawing code, so nothing shows on the map,
     * whereas osmdroid draws the person icon or direction arrow at the fix.
     */
    public void setIcons(Bitmap personIcon, Bitmap directionArrow) {
        mPersonIcon = personIcon;
        mDirectionArrow = directionArrow;
    }

    /** Runs the task once a fix is known: at once when there already is one. */
    public boolean runOnFirstFix(Runnable task) {
        if (mLocation != null) {
            // The task runs on the calling thread before this returns, whereas osmdroid starts it
            // on a new thread instead.
            task.run();
            return true;
        }
        synchronized (mRunOnFirstFix) {
            mRunOnFirstFix.add(task);
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        final boolean first = mLocation == null;
        mLocation = location;
        if (mFollowLocation && mMapView != null) {
            mMapView.getController().animateTo(new GeoPoint(location));
        }
        if (first) {
            final List<Runnable> tasks;
            synchronized (mRunOnFirstFix) {
                tasks = new ArrayList<>(mRunOnFirstFix);
                mRunOnFirstFix.clear();
            }
            for (Runnable task : tasks) {
                // Queued tasks run one after another on the thread that delivered the first fix,
                // whereas osmdroid starts each of them on its own thread.
                task.run();
            }
        }
    }
}
