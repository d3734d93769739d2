// Stand-in for org.osmdroid.views.MapView (osmdroid map library): keeps the map state (center, zoom,
// orientation) and its overlays, and draws no tiles.
package org.osmdroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;

public class MapView extends ViewGroup {

    private static final TileSystem TILE_SYSTEM = new TileSystem();

    private final MapController mController;
    private GeoPoint mCenter = new GeoPoint(0.0, 0.0);
    private double mZoomLevel = 1.0;
    private double mMinZoomLevel = 0.0;
    private double mMaxZoomLevel = 29.0;
    private float mMapOrientation;
    private boolean mPaused;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mController = new MapController(this);
        setWillNotDraw(false);
    }

    public static TileSystem getTileSystem() {
        return TILE_SYSTEM;
    }

    public MapController getController() {
        return mController;
    }

    public double getZoomLevelDouble() {
        return mZoomLevel;
    }

    public double setZoomLevel(double zoomLevel) {
        mZoomLevel = Math.max(mMinZoomLevel, Math.min(mMaxZoomLevel, zoomLevel));
        invalidate();
        return mZoomLevel;
    }

    public double getMinZoomLevel() {
        return mMinZoomLevel;
    }

    public double getMaxZoomLevel() {
        return mMaxZoomLevel;
    }

    public void setMinZoomLevel(Double zoomLevel) {
        mMinZoomLevel = zoomLevel == null ? 0.0 : zoomLevel;
    }

    public void setMaxZoomLevel(Double zoomLevel) {
        mMaxZoomLevel = zoomLevel == null ? 29.0 : zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void setExpectedCenter(GeoPoint center) {
        mCenter = new GeoPoint(center.getLatitude(), center.getLongitude());
        invalidate();
    }

    public float getMapOrientation() {
        return mMapOrientation;
    }

    public void setMapOrientation(float degrees) {
        mMapOrientation = degrees % 360.0f;
        invalidate();
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void onDetach() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
