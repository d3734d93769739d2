// Stand-in for com.google.android.gms.maps.GoogleMap: keeps the markers, lines, map type and camera of a map; it draws no tiles, and a snapshot is a blank image of the map's size.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Receives a picture of the map. */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final int mWidth;
    private final int mHeight;
    private int mMapType = MAP_TYPE_NORMAL;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2f;
    private int mNextMarkerId;

    GoogleMap(int width, int height) {
        mWidth = Math.max(1, width);
        mHeight = Math.max(1, height);
    }

    public Marker addMarker(MarkerOptions options) {
        return Marker.place("m" + (mNextMarkerId++), options, mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return Polyline.place(options, mPolylines);
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        if (update.zoom != null) {
            mZoom = update.zoom;
        }
    }

    /**
     * Moves the camera at once here, while the library animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public LatLng getCameraTarget() {
        return mTarget;
    }

    public float getCameraZoom() {
        return mZoom;
    }

    /**
     * Always null here, while the library returns the my-location layer's fix when that layer is
     * enabled.
     */
    @Deprecated
    public Location getMyLocation() {
        return null;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        callback.onSnapshotReady(Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888));
    }
}
