// Stand-in for org.osmdroid.views.MapView (osmdroid map library): keeps the map state (center, zoom,
// orientation, limits, tile source) and its overlays, tells its listeners of scrolls and zooms, and draws
// no tiles.
package org.osmdroid.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class only keeps state and tells listeners. It draws no tiles or overlays and ignores
 * multi-touch and map repetition, unlike osmdroid's MapView, which renders tiles and overlays and
 * handles gestures.
 */
public class MapView extends ViewGroup {

    private static final TileSystem TILE_SYSTEM = new TileSystem();

    private final MapController mController;
    private final List<Overlay> mOverlays = new CopyOnWriteArrayList<>();
    private final List<MapListener> mListeners = new ArrayList<>();
    private final CustomZoomButtonsController mZoomController = new CustomZoomButtonsController();
    private final Handler mTileRequestCompleteHandler = new Handler(Looper.getMainLooper());
    private ITileSource mTileSource = TileSourceFactory.getDefaultTileSource();
    private GeoPoint mCenter = new GeoPoint(0.0, 0.0);
    private BoundingBox mScrollableArea;
    private double mZoomLevel = 1.0;
    private Double mMinZoomLevel;
    private Double mMaxZoomLevel;
    private float mMapOrientation;
    private boolean mPaused;
    private boolean mHorizontalRepetition = true;
    private boolean mVerticalRepetition = true;
    private boolean mUseDataConnection = true;
    private boolean mMultiTouchControls;
    private boolean mTilesScaledToDpi;
    private boolean mDestroyMode = true;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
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

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public void addMapListener(MapListener listener) {
        mListeners.add(listener);
    }

    public void removeMapListener(MapListener listener) {
        mListeners.remove(listener);
    }

    public CustomZoomButtonsController getZoomController() {
        return mZoomController;
    }

    public Handler getTileRequestCompleteHandler() {
        return mTileRequestCompleteHandler;
    }

    public ITileSource getTileProvider() {
        return mTileSource;
    }

    public void setTileSource(ITileSource tileSource) {
        mTileSource = tileSource;
        invalidate();
    }

    public ITileSource getTileSource() {
        return mTileSource;
    }

    public double getZoomLevelDouble() {
        return mZoomLevel;
    }

    @Deprecated
    public int getZoomLevel() {
        return (int) mZoomLevel;
    }

    public double setZoomLevel(double zoomLevel) {
        final double newZoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoomLevel));
        final boolean changed = newZoom != mZoomLevel;
        mZoomLevel = newZoom;
        if (changed) {
            final ZoomEvent event = new ZoomEvent(this, newZoom);
            for (MapListener listener : new ArrayList<>(mListeners)) {
                listener.onZoom(event);
            }
        }
        invalidate();
        return mZoomLevel;
    }

    public double getMinZoomLevel() {
        return mMinZoomLevel != null ? mMinZoomLevel : mTileSource.getMinimumZoomLevel();
    }

    public double getMaxZoomLevel() {
        return mMaxZoomLevel != null ? mMaxZoomLevel : mTileSource.getMaximumZoomLevel();
    }

    /** null goes back to the tile source's limit. */
    public void setMinZoomLevel(Double zoomLevel) {
        mMinZoomLevel = zoomLevel;
    }

    /** null goes back to the tile source's limit. */
    public void setMaxZoomLevel(Double zoomLevel) {
        mMaxZoomLevel = zoomLevel;
    }

    /**
     * The box is only stored, and setExpectedCenter does not keep the center inside it, while
     * osmdroid limits scrolling to this box.
     */
    public void setScrollableAreaLimitDouble(BoundingBox boundingBox) {
        mScrollableArea = boundingBox;
    }

    public BoundingBox getScrollableAreaLimit() {
        return mScrollableArea;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void setExpectedCenter(GeoPoint center) {
        mCenter = new GeoPoint(center.getLatitude(), center.getLongitude());
        final ScrollEvent event = new ScrollEvent(this, 0, 0);
        for (MapListener listener : new ArrayList<>(mListeners)) {
            listener.onScroll(event);
        }
        invalidate();
    }

    public float getMapOrientation() {
        return mMapOrientation;
    }

    public void setMapOrientation(float degrees) {
        mMapOrientation = degrees % 360.0f;
        invalidate();
    }

    public Projection getProjection() {
        return new Projection(mZoomLevel, Math.max(1, getWidth()), Math.max(1, getHeight()), mCenter);
    }

    /**
     * Centres the map on the box and takes the highest zoom (up to maximumZoom) at which the box
     * fits the view, less the border.
     */
    public double zoomToBoundingBox(BoundingBox boundingBox, boolean animated, int borderSizeInPixels,
                                    double maximumZoom, Long animationSpeed) {
        final int width = Math.max(1, getWidth() - 2 * borderSizeInPixels);
        final int height = Math.max(1, getHeight() - 2 * borderSizeInPixels);
        double zoom = maximumZoom;
        final double lonSpan = Math.max(boundingBox.getLongitudeSpan(), 1e-9);
        final double latSpan = Math.max(boundingBox.getLatitudeSpan(), 1e-9);
        // The fit here is a linear estimate of the latitude span, not osmdroid's Mercator-based
        // fit. The animated flag and speed are ignored, whereas osmdroid animates when asked.
        final double zoomX = Math.log(360.0 / lonSpan * width / 256.0) / Math.log(2);
        final double zoomY = Math.log(170.0 / latSpan * height / 256.0) / Math.log(2);
        zoom = Math.min(zoom, Math.min(zoomX, zoomY));
        setExpectedCenter(boundingBox.getCenterWithDateLine());
        return setZoomLevel(zoom);
    }

    public void zoomToBoundingBox(BoundingBox boundingBox, boolean animated) {
        zoomToBoundingBox(boundingBox, animated, 0, getMaxZoomLevel(), null);
    }

    public void setHorizontalMapRepetitionEnabled(boolean enabled) {
        mHorizontalRepetition = enabled;
    }

    public void setVerticalMapRepetitionEnabled(boolean enabled) {
        mVerticalRepetition = enabled;
    }

    public void setUseDataConnection(boolean useDataConnection) {
        mUseDataConnection = useDataConnection;
    }

    public boolean useDataConnection() {
        return mUseDataConnection;
    }

    public void setMultiTouchControls(boolean on) {
        mMultiTouchControls = on;
    }

    public void setTilesScaledToDpi(boolean tilesScaledToDpi) {
        mTilesScaledToDpi = tilesScaledToDpi;
    }

    public void setDestroyMode(boolean destroyMode) {
        mDestroyMode = destroyMode;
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
        for (Overlay overlay : mOverlays) {
            if (overlay != null) {
                overlay.onDetach(this);
            }
        }
    }

    /**
     * A tap (press and release) goes to the map events overlays, topmost first, as a tap at the
     * point under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any release counts as a tap here, even after a drag, and only MapEventsOverlay receivers
        // hear it. The event is always reported handled, whereas osmdroid detects confirmed single
        // taps and offers them to every overlay.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            final GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                final Overlay overlay = mOverlays.get(i);
                if (overlay instanceof MapEventsOverlay && overlay.isEnabled()
                        && ((MapEventsOverlay) overlay).getReceiver().singleTapConfirmedHelper(point)) {
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
