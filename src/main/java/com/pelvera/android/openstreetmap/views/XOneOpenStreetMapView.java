/*
 * Implements a scriptable map widget on osmdroid: a drawer layout whose content frame holds the
 * map and an optional POIs button, with a side list fed by a MarkerLoadListener adapter. The host
 * calls Refresh. The first call builds the views, reads the bound property's settings from the
 * data object and creates the map with its fixed overlays. Later calls hide the view, or strip the
 * dynamic overlays, reload markers from the content collection through OpenStreetMarkersTask and
 * put back the stored markers, routes, lines and areas. Script methods add and remove these items
 * and keep each one in an id-keyed map, so refreshes and removals can find it again. Overlays go
 * in at positions taken from LayerType ordinals, and work started off the UI thread is posted to
 * it.
 */
package com.pelvera.android.openstreetmap.views;

import adapter.MarkerLoadListener;
import app.events.BindingList;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import utils.NumberUtils;
import utils.StringUtils;
import app.data.KeyValue;
import download.TileDownloadCallback;
import download.TileDownloadManager;
import errors.ExceptionWrapper;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import item.MarkerItem;
import layout.LayoutNode;
import app.map.MapActivityLifecycleTracker;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.osmdroid.views.Projection;
import org.osmdroid.views.MapView;
import org.osmdroid.views.CustomZoomButtonsController;
import app.route.CircleDashPathEffect;
import app.route.GeoUtils;
import app.route.LineStyle;
import app.route.RouteClient;
import app.map.marker.MarkerWrapper;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import resources.DrawableIds;
import resources.StringIds;
import app.geo.OsrmRouteTask;
import app.geo.PolylineCodec;
import app.geo.Route;
import app.geo.RouteOverlayFactory;
import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;
import app.task.ExecuteSelectedItemTask;
import app.task.OpenStreetMarkersTask;
import tile.ChartBundleEnrhTileSource;
import tile.ChartBundleEnrlTileSource;
import tile.ChartBundleWacTileSource;
import tile.GoogleTileSource;
import tile.HikeBikeTileSource;
import tile.MapnikTileSource;
import tile.OpenSeaMapTileSource;
import tile.OpenTopoTileSource;
import tile.PublicTransportTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import tile.UsgsSatTileSource;
import tile.UsgsTopoTileSource;
import tile.WmsTileSourceConfig;
import visibility.ViewVisibility;
import wms.WmsTileProvider;
import org.osmdroid.tileprovider.MapTileProviderBase;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.SumPathEffect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Keep;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnMapClicked;
import com.pelvera.android.script.events.EventOnMapLongClicked;
import com.pelvera.android.script.events.EventOnMapReady;
import com.pelvera.android.script.events.EventOnMapZoomChanged;
import com.pelvera.android.script.events.EventOnMarkerDragEnd;
import com.pelvera.android.script.runtimeobjects.FutureScriptWrapper;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.MapApi;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * The view also receives the map's own events: it is the MapEventsReceiver for taps and long
 * presses, the MapListener for zoom and scroll, the drag listener for draggable markers and the
 * click listener for the POIs button. Some script entry points check mapView for null and return
 * early before createMap has run. Others use the map directly and need it to exist.
 */
@ScriptAllowed
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class XOneOpenStreetMapView extends DrawerLayout implements IXoneView, MapApi, MapEventsReceiver,
        View.OnClickListener, MapListener, Marker.OnMarkerClickListener, Marker.OnMarkerDragListener {
    /**
     * Route id to a list of Polyline overlays. Each drawRoute call with the same id appends one
     * more polyline, and addRoutes re-adds them all after a refresh. This is a plain HashMap, so
     * the code that removes entries while looping works on a copied key array.
     */
    public final Map routeLayers = new HashMap<>();
    /**
     * Line id to a list of Polyline overlays built by drawStyledLine. The lists are kept across
     * refreshes so addLines can put them back when clear-lines-on-refresh is off.
     */
    public final Map lineLayers = new HashMap<>();
    /**
     * Marker id (the script tag, or a random UUID) to MarkerWrapper. Only markers added with
     * persist true are stored here; readdMarkers and removeMarker look markers up in this map.
     */
    public final Map markerWrappers = new ConcurrentHashMap<>();
    /**
     * Area id to the Polygon built by buildArea. setArea replaces the overlay already stored under
     * the same id, and addAreas re-adds the values on refresh.
     */
    public final Map areaLayers = new ConcurrentHashMap<>();
    /**
     * Id to Polyline overlay, walked by refreshPolygons during a refresh.
     */
    public final Map polygonLayers = new ConcurrentHashMap<>();

    /**
     * Record the view is bound to. Its property values under propName configure the map, and its
     * getEventCallback supplies the script handlers for map events.
     */
    public IXoneObject dataObject;
    /**
     * Collection named by the property's contents attribute. The marker load task reads its
     * records, and getCollectionBoolean reads collection-level settings from it.
     */
    public IXoneCollection contentCollection;
    public WebInteractionListener host;
    public MapView mapView;
    public MarkerLoadListener cache;
    /**
     * Either always, never or any other value; createMap turns any other value into buttons that
     * show and fade out.
     */
    public String zoomButtonsVisibility;
    /**
     * Tile storage folder, resolved against the app files path. When it is empty, createMap uses
     * an openStreetMap folder in the app cache directory instead.
     */
    public String storagePath;
    public String tileSourceName;
    public String userLocationIcon;
    public String directionArrowIcon;
    public MyLocationNewOverlay userLocationOverlay;
    public RotationGestureOverlay rotationOverlay;
    /**
     * Read once by initialize. buildOverlays creates the rotation overlay only when this is true,
     * but enableRotation can still add one later.
     */
    public boolean allowRotate;
    public CompassOverlay compassOverlay;
    /**
     * Holds a MapActivityLifecycleTracker once the view has been attached. It is typed as Object
     * and cast to Application.ActivityLifecycleCallbacks when it is registered or unregistered.
     */
    public Object lifecycleCallbacks;
    /**
     * Side list inside the drawer, backed by the cache adapter. buildViewSize sizes it from the
     * map width and gives it START gravity.
     */
    public ListView listView;
    public boolean showPois;
    /**
     * Size limits from the last Refresh or createView call. buildViewSize passes them to
     * Utils.getDimension.
     */
    public int widthMin;
    public int heightMin;
    public int widthMax;
    public int heightMax;
    public Button button;
    public boolean showCompass;
    public boolean showScale;
    public ScaleBarOverlay scaleOverlay;
    public MinimapOverlay minimapOverlay;
    /**
     * Set to false by buildViews and to true only at the end of initialize, after createMap.
     * Refresh uses it to choose between full creation and refreshMap. If initialize returns early,
     * the next Refresh builds everything again.
     */
    public boolean created;
    public boolean showMinimap;
    /**
     * Encoded polyline from the property. When it is not empty, createMap zooms to its bounds once
     * setup is done.
     */
    public String encodedInitialBounds;
    /**
     * Null unless min-zoom or max-zoom parses as a number. createMap applies them after
     * setDefaultZoom, so a configured minimum overrides that method's fixed 1.1.
     */
    public Double minZoom;
    public Double maxZoom;

    /**
     * Forwards TileDownloadManager progress to script callbacks. Any callback may be null and is
     * then skipped. When a script global scope exists, the callback runs with the global self
     * swapped to the object captured when the download started. Failures go to the current
     * activity's error display.
     */
    public static class TileDownloadListener implements TileDownloadCallback {
        public final AppContext app;
        public final Object onCompleted;
        public final Object onProgressUpdated;
        public final Object onDownloadStarted;
        public final IXoneObject selfObject;

        public TileDownloadListener(Context context, Object onCompleted, Object onProgressUpdated, Object onDownloadStarted, IXoneObject selfObject) {
            // The application context is kept, not the calling activity, so reportError can look
            // up whichever activity is current when a callback arrives, possibly long after the
            // download started.
            this.app = (AppContext) context.getApplicationContext();
            this.onCompleted = onCompleted;
            this.onProgressUpdated = onProgressUpdated;
            this.onDownloadStarted = onDownloadStarted;
            this.selfObject = selfObject;
        }

        public void reportError(Throwable e) {
            // Falls back to printing the stack trace when there is no current activity or when it
            // does not implement ErrorReporter.
            androidx.fragment.app.FragmentActivity currentActivity = this.app.getCurrentActivity();
            if (currentActivity instanceof ErrorReporter) {
                ((ErrorReporter) currentActivity).showError(e);
                return;
            }
            e.printStackTrace();
        }

        public final void invokeCallback(final Object callback, final Object...args) {
            if (callback == null) {
                return;
            }

            try {
                ScriptableObject globalScope = XOneJavascript.getGlobalScope();
                // Without a global scope the callback is called with no arguments at all, so the
                // progress counts are not passed in that case.
                if (globalScope == null) {
                    XOneJavascript.callObject(callback);
                    return;
                }

                // Run the callback with "self" temporarily pointing to the caller's object
                Object prevSelf = ScriptableObject.getProperty(globalScope, "self");
                ScriptableObject.putProperty(globalScope, "self", selfObject);
                try {
                    XOneJavascript.callObject(callback, args);
                } finally {
                    // Restored in finally, so a callback that throws still leaves self as it was.
                    // The exception then reaches the outer catch and reportError.
                    ScriptableObject.putProperty(globalScope, "self", prevSelf);
                }
            } catch (Exception e) {
                reportError(e);
            }
        }

        @Override
        public void onProgress(int total, int downloaded, int cached, int errors) {
            // Only total and downloaded reach the script; cached and errors are dropped. For
            // example, onProgress(120, 40, 30, 2) calls the callback with 120 and 40.
            invokeCallback(onProgressUpdated, Integer.valueOf(total), Integer.valueOf(downloaded));
        }

        @Override
        public void onCompleted(int validPoints) {
            invokeCallback(onCompleted, Integer.valueOf(validPoints));
        }

        @Override
        public void onStarted(int totalPoints) {
            invokeCallback(onDownloadStarted, Integer.valueOf(totalPoints));
        }
    }

    /**
     * The current WMS tile layer, if any. addWmsTileOverlay replaces it each time.
     */
    public TilesOverlay wmsOverlay;
    /**
     * Last zoom level seen by onZoom, used to skip repeated events. It is null until the first
     * event.
     */
    public Double lastZoom;
    /**
     * Created on the first downloadTiles call and reused for every later download.
     */
    public TileDownloadManager downloadManager;
    public boolean autoCreateFill;
    public boolean horizontalRepetition;
    public boolean verticalRepetition;
    /**
     * Fractions of the icon size that OpenStreetMarkersTask uses as the anchor of loaded markers.
     * They default to 0.5 across and 1 down.
     */
    public float markerAnchorWidth;
    public float markerAnchorHeight;
    public boolean zoomToMyLocationEnabled;
    /**
     * Last result of updateVisibility. refreshMap stops right after computing it when the view is
     * hidden.
     */
    public boolean hidden;
    public boolean clearMarkersOnRefresh;
    public boolean showUserLocation;
    /**
     * Passed to the load task. initialize forces it to true when the device has no geocoder.
     */
    public boolean ignoreGeocodingErrors;
    public String propName;
    public boolean clearLinesOnRefresh;
    public FrameLayout contentFrame;
    public boolean zoomToPois;
    public LayoutNode layoutNode;
    public boolean offlineMaps;
    /**
     * When true, location tracking keeps running while the host screen is in the background. It
     * sets the overlay's pause flag and is checked by onHostActivityPaused.
     */
    public boolean followLocationOnBackground;
    /**
     * Future of the running marker load. It is cancelled before each new load and when the view is
     * detached.
     */
    public Future loadTask;

    /**
     * Only calls super. Views and the map are built later by createView or Refresh, so the fields
     * stay null until then.
     */
    public XOneOpenStreetMapView(Context context) {
        super(context);
    }

    /**
     * Takes a snapshot of the keys, so a caller can remove entries from the source map while
     * looping over it.
     */
    public static Set copyKeySet(Map map) {
        Set keys = map.keySet();
        return new HashSet<>(keys);
    }

    /**
     * Casts the view context to an Activity. A context that is not an Activity fails here with
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    private AppContext getApp() {
        return (AppContext) getApplicationContext();
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    /**
     * Chooses the object scripts see as self. It is null when no script global scope exists, the
     * global self when that is an IXoneObject, and this view's data object otherwise. Callers
     * capture it when they register a callback, so the callback later runs with that same self.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null) {
            return null;
        }

        Object selfObject = globalScope.get("self");

        if (selfObject instanceof IXoneObject) {
            return (IXoneObject) selfObject;
        }
        else {
            return dataObject;
        }
    }

    /**
     * Maps tile-source names to tile sources. An empty name gives osmdroid's default source, and
     * unknown names fall through to MapnikTileSource. Each call builds a new instance, so the map
     * and the minimap each get their own.
     */
    private ITileSource getTileSource() {
        if (TextUtils.isEmpty(tileSourceName)) {
            return TileSourceFactory.getDefaultTileSource();
        }
        switch (tileSourceName) {
            case "google":
                return new GoogleTileSource();
            case "public_transport":
                return new PublicTransportTileSource();
            case "hikebike":
                return new HikeBikeTileSource();
            case "usgs_topo":
                return new UsgsTopoTileSource();
            case "usgs_sat":
                return new UsgsSatTileSource();
            case "chart_bundle_wac":
                return new ChartBundleWacTileSource();
            case "chart_bundle_enrh":
                return new ChartBundleEnrhTileSource();
            case "chart_bundle_enrl":
                return new ChartBundleEnrlTileSource();
            case "open_topo":
                return new OpenTopoTileSource();
            case "open_sea":
                return new OpenSeaMapTileSource();
            case "mapnik":
            default:
                return new MapnikTileSource();
        }
    }

    /**
     * Rounds the corners of the path with a radius of 10 pixels.
     */
    private static PathEffect getCornerPathEffect() {
        return new CornerPathEffect(10.0f);
    }

    /**
     * Draws 10 pixels on and 20 off, starting at phase 0.
     */
    private static PathEffect getDashedPathEffect() {
        return new DashPathEffect(new float[]{10.0f, 20.0f}, 0.0f);
    }

    /**
     * Breaks the path into 20-pixel segments, each displaced at random by up to 10 pixels.
     */
    private static PathEffect getDiscretePathEffect() {
        return new DiscretePathEffect(20.0f, 10.0f);
    }

    private static PathEffect getDottedPathEffect() {
        return new CircleDashPathEffect(40.0f);
    }

    /**
     * A SumPathEffect draws the path once with each effect and shows both results, so dashes and
     * dots appear together.
     */
    private static PathEffect getMixedPathEffect() {
        return new SumPathEffect(getDashedPathEffect(), getDottedPathEffect());
    }

    /**
     * Returns null for empty or unknown names. buildArea passes the result to setPathEffect, where
     * null clears any effect and gives a plain outline.
     */
    public static PathEffect parsePathEffect(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return null;
        }
        switch (pattern) {
            case "corner":
                return getCornerPathEffect();
            case "dashed":
                return getDashedPathEffect();
            case "dotted":
                return getDottedPathEffect();
            case "mixed":
                return getMixedPathEffect();
            case "discrete":
                return getDiscretePathEffect();
            default:
                return null;
        }
    }

    public final boolean isShowPois() {
        return showPois;
    }

    public boolean isZoomToPois() {
        return zoomToPois;
    }

    /** Whether the map zooms to fit the points once they are loaded ("zoom-to-pois"). */
    public boolean isAutoFitEnabled() {
        return zoomToPois;
    }

    /** Zooms to the box; a null box (no points) leaves the map as it is. */
    public void fitToBounds(BoundingBox box) {
        if (box != null) {
            zoomToBoundsInternal(box);
        }
    }

    /** Puts a loaded point's marker on the map, above the areas. */
    public void addOverlay(Marker marker) {
        // Unlike addMarkerOverlay, this does not add an entry to the POIs list adapter.
        insertMarkerOverlay(marker);
    }

    /**
     * Hands errors to reportError, which shows them on the host activity.
     */
    public void handleError(Throwable e) {
        reportError(e);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Refresh sequence for a map that already exists. Visibility is computed first, and a hidden
     * view stops there. Otherwise every overlay except the fixed ones is removed and the
     * collection markers are reloaded in the background. Persisted script markers come back unless
     * clear-markers-on-refresh is set. Routes, lines and areas come back from their maps only when
     * clear-lines-on-refresh is off. When it is on they leave the map, but their map entries
     * remain.
     */
    private void refreshMap() {
        updateVisibility();
        if (hidden) {
            return;
        }
        removeDynamicOverlays();
        startLoadTask();
        if (!clearMarkersOnRefresh) {
            readdMarkers();
        }
        if (!clearLinesOnRefresh) {
            addRoutes();
            addLines();
            refreshPolygons();
            addAreas();
        }
    }

    /**
     * Reads every setting from the bound property before it touches any views, because
     * buildViewSize, createPoisButton and createMap depend on these values. A value that is empty
     * or cannot be read gives its default. The content collection is resolved first and throws if
     * the contents attribute is missing. When the host activity is not a FragmentActivity, the
     * method stops after reading the settings, leaving no map and created false.
     */
    public final void initialize() {
        buildViewSize();
        contentCollection = getContentCollectionInternal();
        zoomToMyLocationEnabled = getFieldBoolean("zoom-to-my-location", false);
        zoomToPois = getFieldBoolean("zoom-to-pois", true);
        showPois = getFieldBoolean("show-pois", true);
        clearLinesOnRefresh = getFieldBoolean("clear-lines-on-refresh", true);
        clearMarkersOnRefresh = getFieldBoolean("clear-markers-on-refresh", false);
        allowRotate = getFieldBoolean("allow-rotate", true);
        showCompass = getFieldBoolean("show-compass", true);
        showScale = getFieldBoolean("show-scale", true);
        showMinimap = getFieldBoolean("show-minimap", true);
        offlineMaps = getFieldBoolean("offline-maps", false);
        showUserLocation = getFieldBoolean("show-user-location", true);
        storagePath = getFieldValueOrEmpty("storage-path");
        userLocationIcon = getFieldValueOrEmpty("user-location-icon");
        directionArrowIcon = getFieldValueOrEmpty("direction-arrow-icon");

        // Without a geocoder on the device, geocoding errors are always ignored, whatever the
        // property says.
        if (!Utils.isGeocoderAvailable(getApplicationContext())) {
            ignoreGeocodingErrors = true;
        }
        else {
            ignoreGeocodingErrors = getFieldBoolean("ignore-geocoding-errors", false);
        }

        // The anchors default to the horizontal centre and the bottom edge. parseAnchor accepts
        // either a number or a position word.
        markerAnchorWidth = parseAnchor(getFieldValueOrEmpty("marker-anchor-width"), 0.5f);
        markerAnchorHeight = parseAnchor(getFieldValueOrEmpty("marker-anchor-height"), 1);
        followLocationOnBackground = getFieldBoolean("follow-location-on-background", false);
        zoomButtonsVisibility = getFieldValue("zoom-buttons-visibility", "show_and_fade");
        // These three settings come from the content collection rather than the property, which is
        // why contentCollection is assigned at the top of the method.
        autoCreateFill = getCollectionBoolean("autocreatefill", true);
        horizontalRepetition = getCollectionBoolean("horizontal-map-repetition", true);
        verticalRepetition = getCollectionBoolean("vertical-map-repetition", true);
        encodedInitialBounds = getFieldValueOrEmpty("encoded-initial-bounds");
        minZoom = NumberUtils.toDoubleObject(getFieldValueOrEmpty("min-zoom"), null);
        maxZoom = NumberUtils.toDoubleObject(getFieldValueOrEmpty("max-zoom"), null);
        tileSourceName = getFieldValue("tile-source", "");

        if (!(host.getXoneActivity() instanceof androidx.fragment.app.FragmentActivity)) {
            return;
        }

        contentFrame.setId(getApp().getId());
        host.registerView(this);

        // Without the POIs button the drawer is locked closed. This also turns the open, close and
        // toggle helpers into no-ops.
        if (isShowPois()) {
            createPoisButton();
        }
        else {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        }

        createMap();
        created = true;
    }

    private String getFieldValueOrEmpty(String columnName) {
        return getFieldValue(columnName, "");
    }

    /**
     * Looks up columnName on the property propName of dataObject. A null object, an empty name, an
     * empty value or any exception all give defaultValue, so a bad attribute cannot stop
     * initialization.
     */
    public final String getFieldValue(String columnName, String defaultValue) {
        if (dataObject == null || TextUtils.isEmpty(propName) || TextUtils.isEmpty(columnName)) {
            return defaultValue;
        }

        try {
            String propValue = dataObject.FieldPropertyValue(propName, columnName);
            if (TextUtils.isEmpty(propValue)) {
                return defaultValue;
            }

            return propValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same lookup as getFieldValue, followed by StringUtils.parseBoolean with the same default.
     * For example, an empty show-pois value keeps true.
     */
    public final boolean getFieldBoolean(String columnName, boolean defaultValue) {
        if (dataObject == null || TextUtils.isEmpty(propName) || TextUtils.isEmpty(columnName)) {
            return defaultValue;
        }

        try {
            String propValue = dataObject.FieldPropertyValue(propName, columnName);
            if (TextUtils.isEmpty(propValue)) {
                return defaultValue;
            }

            return StringUtils.parseBoolean(propValue, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads a collection-level property; the parameter shadows the propName field. A null value
     * gives the default, but an empty string is still handed to parseBoolean. Unlike the field
     * readers, a failure while reading is wrapped and rethrown.
     */
    public final boolean getCollectionBoolean(String propName, boolean defaultValue) {
        if (contentCollection == null || TextUtils.isEmpty(propName)) {
            return defaultValue;
        }

        try {
            String propValue = contentCollection.CollPropertyValue(propName);
            if (propValue == null) {
                return defaultValue;
            }

            return StringUtils.parseBoolean(propValue, defaultValue);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Limits scrolling to the world bounds, sets the minimum zoom to 1.1 and starts at zoom 3.
     * createMap calls it before applying the configured min and max zoom.
     */
    public final void setDefaultZoom() {
        BoundingBox boundingBox = GeoUtils.worldBounds();

        setZoomLimits(boundingBox);
        mapView.setZoomLevel(3.0);
    }

    /**
     * Also forces the minimum zoom to 1.1, whatever box is passed in.
     */
    public final void setZoomLimits(BoundingBox boundingBox) {
        mapView.setScrollableAreaLimitDouble(boundingBox);
        mapView.setMinZoomLevel(1.1);
    }

    /**
     * Resolves the width and height attributes against the screen size and the min/max limits
     * through Utils.getDimension. The view itself gets LinearLayout params, and the drawer list
     * gets START gravity at full height. For example, a content width of 900 gives a list 600
     * wide, and 1000 gives 666 after the int cast truncates.
     */
    public final void buildViewSize() {
        final String width = getFieldValueOrEmpty("width");
        final String height = getFieldValueOrEmpty("height");
        final Context context = getContext();
        final AppContext appContext = getApp();

        int wScreen = appContext.getScreenWidth();
        int hScreen = appContext.getScreenHeight();

        int contentWidth = Utils.getDimension(context, width, wScreen, widthMin, widthMax);
        int contentHeight = Utils.getDimension(context, height, hScreen, heightMin, heightMax);

        setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));

        // The POIs drawer takes two thirds of the map width
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams((int) (contentWidth / 1.5), contentHeight);
        params.gravity = Gravity.START;
        listView.setLayoutParams(params);
    }

    /**
     * Target used by animateTo when it is called off the UI thread. Exceptions are caught and
     * reported here so they do not escape the posted action.
     */
    public final void zoomToPoint(GeoPoint center, double zoomTo, boolean animate) {
        try {
            animateTo(center, zoomTo, animate);
        } catch (final Exception e) {
            reportError(e);
        }
    }

    /**
     * Zooms without animation and with no padding to the bounds of the encoded polyline, capped at
     * the map's max zoom. createMap posts this after it has set the zoom limits.
     */
    public final void zoomToEncodedBounds() {
        final BoundingBox boundingBox = GeoUtils.boundsFromPolyline(encodedInitialBounds);
        mapView.zoomToBoundingBox(boundingBox, false, 0, mapView.getMaxZoomLevel(), null);
    }

    /**
     * Host entry point for every update. It rebinds the data object, the layout and the size
     * limits on every call. It builds the whole view while created is false and otherwise only
     * refreshes the map. The disable-edit, autofocus and inline flags passed on to createView are
     * always false here.
     */
    @Override
    public void Refresh(Context context, AppContext appContext, WebInteractionListener hostApp,
                        IXoneObject xoneObject, LayoutNode layout, Boolean isDesignMode,
                        PropertyDescriptor css, int widthMin, int heightMin, int widthMax, int heightMax,
                        int row, java.util.List cssClasses, int screenWidth, int screenHeight) {
        this.host = hostApp;
        this.dataObject = xoneObject;
        this.layoutNode = layout;
        this.widthMin = widthMin;
        this.heightMin = heightMin;
        this.widthMax = widthMax;
        this.heightMax = heightMax;

        if (!isCreated()) {
            createView(context, appContext, hostApp, xoneObject, layout,
                    Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, isDesignMode, css,
                    widthMin, heightMin, widthMax, heightMax, row, cssClasses, screenWidth, screenHeight);
        }
        else {
            refreshMap();
        }
    }

    @Override
    public void createView(Context context, AppContext appContext, WebInteractionListener hostApp,
                           IXoneObject xoneObject, LayoutNode layout, Boolean isDisableEdit, Boolean isAutoFocus,
                           Boolean isInline, Boolean isDesignMode, PropertyDescriptor css, int widthMin, int heightMin,
                           int widthMax, int heightMax, int row, java.util.List cssClasses, int screenWidth,
                           int screenHeight) {
        // Builds the drawer content first. The property name is then read from the layout node
        // before initialize runs, because every settings lookup needs propName. The view's tag is
        // set to that name.
        buildViews();
        this.host = hostApp;
        this.dataObject = xoneObject;
        this.layoutNode = layout;
        this.widthMin = widthMin;
        this.heightMin = heightMin;
        this.widthMax = widthMax;
        this.heightMax = heightMax;
        propName = layout.getPropertyNode().getName();
        contentFrame.removeAllViews();
        setTag(propName);
        initialize();
    }

    /**
     * Creates a new frame, list and MarkerLoadListener on each call. The frame becomes the
     * drawer's content, and the list becomes the start drawer once buildViewSize gives it START
     * gravity. created is reset so that a failure before initialize finishes leaves the view
     * marked as not created.
     */
    public final void buildViews() {
        created = false;
        Context context = getContext();
        contentFrame = new FrameLayout(context);
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        cache = new MarkerLoadListener(this);
        listView.setAdapter(cache);
        addView(contentFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(listView);
    }

    /**
     * The result is also stored in hidden, which refreshMap reads right afterwards. An interrupt
     * while visibility is being evaluated is wrapped and rethrown.
     */
    public final void updateVisibility() {
        boolean isHidden;
        try {
            isHidden = hidden = ViewVisibility.isHidden(dataObject, layoutNode, propName);
        } catch (InterruptedException e) {
            throw ExceptionWrapper.wrap(e);
        }
        if (isHidden) {
            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels the earlier load before starting another, so two loads do not fill the markers and
     * the list at once. OpenStreetMarkersTask then runs serially, and its Future is kept for the
     * next cancel or for onDetachedFromWindow. Nothing starts before the map exists.
     */
    public final void startLoadTask() {
        if(loadTask != null){
            loadTask.cancel(true);
        }

        if (mapView == null) return;

        loadTask = new OpenStreetMarkersTask(this, cache, contentCollection,
                ignoreGeocodingErrors, markerAnchorWidth, markerAnchorHeight).runSeriallyAsyncTask();

    }

    /**
     * Puts the marker on the map and also into the POIs list as a MarkerItem. Script markers and
     * persisted markers use this path.
     */
    public final void addMarkerOverlay(Marker marker) {
        insertMarkerOverlay(marker);
        cache.addMarker(new MarkerItem.PoiItemBuilder().setMarker(marker).build());
    }

    /**
     * Places the marker at findInsertIndex, padding with nulls when that index lies past the end,
     * because List.add rejects positions beyond the size. For example, index 6 with 3 overlays
     * adds 3 nulls and then inserts at 6. It is synchronized on the view, like findInsertIndex and
     * addOverlay, so the index stays valid until the insert.
     */
    public synchronized void insertMarkerOverlay(Marker markerOverlay) {
        int id = findInsertIndex();

        List<Overlay> overlays = mapView.getOverlays();

        // Pad with empty slots so the marker can be placed at its layer index
        if(id>overlays.size()){
            int numberOfItemsNeed = id - overlays.size();
            for(int i=0; i<numberOfItemsNeed;i++)
                overlays.add(null);
        }

        overlays.add(id, markerOverlay);
    }

    // Markers go right after the last area, or at the marker layer if there are no areas
    public final synchronized int findInsertIndex() {
        // Example: overlays [events, location, Polygon, Polygon, scale] give a lastAreaIndex of 3
        // and a result of 4, right after the second area. Only Polygon overlays count as areas
        // here.
        List<Overlay> overlays = mapView.getOverlays();
        int size = overlays.size();
        int lastAreaIndex = -1;

        for (int i = 0; i < size; i++) {
            if (overlays.get(i) instanceof Polygon) {
                lastAreaIndex = i;
            }
        }

        if (lastAreaIndex != -1) {
            lastAreaIndex++;
            return lastAreaIndex;
        }

        return app.route.LayerType.Marker.ordinal();
    }

    /**
     * Inserts at the layer type's ordinal, padding with nulls when the list is shorter. Because
     * this is an insert, overlays already at or after that position move up by one. For example, a
     * size of 2 and an ordinal of 5 add 3 nulls and put the overlay at 5. Position 0 takes only a
     * MapEventsOverlay; anything else throws IllegalArgumentException.
     */
    public synchronized void addOverlay(app.route.LayerType layerType, Overlay overlay) {
        int index = layerType.ordinal();
        List<Overlay> overlays = mapView.getOverlays();

        if (index == 0 && !(overlay instanceof MapEventsOverlay)) {
            throw new IllegalArgumentException("Overlay at index 0 can only be the maps event overlay");
        }

        if (index > overlays.size()) {
            int numberOfItemsNeed = index - overlays.size();
            for (int i = 0; i < numberOfItemsNeed; i++) {
                overlays.add(null);
            }
        }

        overlays.add(index, overlay);
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        return false;
    }

    public final void refreshPolygons() {
        if (polygonLayers.isEmpty()) return;

        if (mapView == null) return;

        Set<String> keys = polygonLayers.keySet();

        // Loops over a key array taken before the loop and skips null entries.
        for (String key : keys.toArray(new String[0])) {

            Polyline polylineOverlay = (Polyline) polygonLayers.get(key);

            if (polylineOverlay == null) continue;

            polygonLayers.put(key, polylineOverlay);
        }
    }

    /**
     * Adds an 80 by 45 dp button at the top-left of the frame, with a 10 dp left margin and a 9 dp
     * top margin. Its clicks reach onClick, which opens the drawer. buildOverlays moves the
     * compass right when this button is shown.
     */
    public final void createPoisButton() {
        button = new Button(getContext());
        button.setBackgroundResource(DrawableIds.poisButtonBackground);
        button.setTextColor(Color.parseColor("#777777"));
        button.setText(StringIds.poisButtonText);
        button.setOnClickListener(this);
        int widthPx = dpToPxInt(80);
        int heightPx = dpToPxInt(45);


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthPx, heightPx);
        layoutParams.setMargins(dpToPxInt(10),dpToPxInt(9),0,0);
        contentFrame.addView(button, layoutParams);
    }

    /**
     * Called through runOnFirstFix. It moves to the last fix at zoom 16 with animate false, so
     * animateTo fits the point's own bounds. moveToLocation ignores a null fix.
     */
    public final void zoomToMyLocationInternal() {
        try {
            moveToLocation(userLocationOverlay.getLastFix(), 16, false);
        } catch (final Exception e) {
            reportError(e);
        }
    }

    /**
     * Re-adds each stored area at the Area layer, looping over a key array taken before the loop.
     * Null entries are skipped.
     */
    public final void addAreas() {
        if (areaLayers.isEmpty()) return;

        if (mapView == null) return;

        Set<String> keys = areaLayers.keySet();
        for (String key : keys.toArray(new String[0])) {
            PolyOverlayWithIW pathOverlay = (PolyOverlayWithIW) areaLayers.get(key);

            if (pathOverlay == null) continue;

            addOverlay(app.route.LayerType.Area, pathOverlay);
        }
    }

    /**
     * Appends the polyline to the list for tag, creating the list on first use. Several lines can
     * share an id, and clearLine removes them together. The map's overlays are not touched here.
     */
    public void addLine(String tag, Polyline polylineOverlay) {
        List<Polyline> overlays = (List<Polyline>) lineLayers.get(tag);

        if (overlays == null) {
            overlays = new ArrayList<>();
            lineLayers.put(tag, overlays);
        }

        overlays.add(polylineOverlay);
    }

    /**
     * Re-adds every stored line at the Line layer, in list order for each id. The line map itself
     * is not changed.
     */
    public final void addLines() {
        if (lineLayers.isEmpty()) return;

        if (mapView == null) return;

        Set<String> keys = lineLayers.keySet();
        for (String key : keys) {
            List<Polyline> overlays = (List<Polyline>) lineLayers.get(key);

            if (overlays == null) continue;

            for (Polyline polylineOverlay : overlays) {
                addOverlay(app.route.LayerType.Line, polylineOverlay);
            }
        }
    }

    /**
     * Same as addLines, for routes at the Route layer.
     */
    public final void addRoutes() {
        if (routeLayers.isEmpty()) return;

        if (mapView == null) return;

        Set<String> keys = routeLayers.keySet();
        for (String key : keys) {
            List<Polyline> overlays = (List<Polyline>) routeLayers.get(key);

            if (overlays == null) continue;

            for (Polyline polylineOverlay : overlays) {
                addOverlay(app.route.LayerType.Route, polylineOverlay);
            }
        }
    }

    /**
     * Iterates over a copy of the keys. Entries stay in the map, so they are re-added on every
     * refresh and can still be removed by id.
     */
    public final void readdMarkers() {
        Set<String> keys = markerWrappers.keySet();
        for (String key : keys.toArray(new String[0])) {
            // An entry removed between taking the key array and this lookup comes back as null and
            // is skipped.
            MarkerWrapper wrapper = (MarkerWrapper) markerWrappers.get(key);

            if (wrapper != null) {
                addMarkerOverlay(wrapper.getMarker());
            }
        }
    }

    @Override
    public void onMarkerDrag(Marker markerOverlay) {
    }

    @Override
    public void onMarkerDragStart(Marker markerOverlay) {
    }

    /**
     * Reports the new position to the onmarkerdragend script callback, if there is one, with a
     * fresh MarkerWrapper for the dragged marker. The event's last constructor argument is passed
     * as null. The callback is queued on AsyncTask's process-wide serial executor, in order with
     * the other map event callbacks.
     */
    @Override
    public void onMarkerDragEnd(Marker markerOverlay) {
        final GeoPoint position = markerOverlay.getPosition();
        final BindingList eventCallback = dataObject.getEventCallback("onmarkerdragend", propName);

        if (eventCallback != null) {
            final EventOnMarkerDragEnd dragEndEvent = new EventOnMarkerDragEnd(dataObject.getOwnerApp(), dataObject, propName,
                    position.getLatitude(), position.getLongitude(), null);
            dragEndEvent.marker = new MarkerWrapper(mapView, markerOverlay);
            final Object[] params = new Object[]{new KeyValue("e", dragEndEvent)};

            new EventCallbackAsyncTask((ScreenController) getActivity(),
                    dataObject, ((ScreenController) getActivity()).getHandler(), eventCallback, params, null, null)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Looks the marker up in the POIs adapter by its id. When no item or no data object is found,
     * it returns false and the click counts as not handled. Otherwise it returns the result of
     * handleItemSelected. Errors are reported, and the click is then not consumed.
     */
    @Override
    public boolean onMarkerClick(Marker markerOverlay, MapView map) {
        try {
            MarkerItem item = cache.findById(markerOverlay.getId());

            if (item == null) {
                return false;
            }

            if (item.getDataObject() == null) {
                return false;
            }

            return handleItemSelected(item.getDataObject());
        } catch (Exception e) {
            reportError(e);
            return false;
        }
    }

    /**
     * Stops location updates but keeps the overlay on the map. It runs when the host activity
     * pauses.
     */
    public void stopUserLocation() {
        MyLocationNewOverlay locLayer = userLocationOverlay;

        if (locLayer == null) return;

        locLayer.disableMyLocation();
    }

    /**
     * Keeps the fixed overlays (rotation, compass, scale bar, minimap, user location and map
     * events) and removes everything else, including markers, lines, routes, areas and any WMS
     * tile layer. Null padding slots fail every instanceof test, so they are removed as well.
     * Matches are collected first and then removed in a single removeAll call.
     */
    public final void removeDynamicOverlays() {
        if (mapView == null) return;

        List<Overlay> overlays = mapView.getOverlays();

        if (overlays == null || overlays.isEmpty()) return;

        List<Overlay> removableOverlays = new ArrayList<>();

        for (Overlay l : overlays) {
            if (l instanceof RotationGestureOverlay)
                continue;
            if (l instanceof CompassOverlay)
                continue;
            if (l instanceof ScaleBarOverlay)
                continue;
            if (l instanceof MinimapOverlay)
                continue;
            if (l instanceof MyLocationNewOverlay)
                continue;
            if (l instanceof MapEventsOverlay)
                continue;

            removableOverlays.add(l);
        }

        overlays.removeAll(removableOverlays);
    }

    /**
     * Creates the fixed overlays, each inserted at its LayerType ordinal: map events first, then
     * user location, rotation, compass, scale bar and minimap, each of the last four only when its
     * setting is on. Location tracking starts only when show-user-location is on, and it pauses in
     * the background unless follow-location-on-background is set.
     */
    public final void buildOverlays() {
        final Context ctx = getContext();
        final DisplayMetrics displayMetrics = getDisplayMetrics();
        final MapEventsOverlay eventsOverlay = new MapEventsOverlay(this);

        addOverlay(app.route.LayerType.MapEvents, eventsOverlay);

        @SuppressWarnings("deprecation")
        final GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(ctx);

        userLocationOverlay = new MyLocationNewOverlay(locationProvider, mapView);
        setUserLocationIcons(userLocationOverlay);
        userLocationOverlay.setPauseInBackground(!followLocationOnBackground);

        if (showUserLocation) {
            userLocationOverlay.enableMyLocation();
        }

        addOverlay(app.route.LayerType.Location, userLocationOverlay);

        if (allowRotate) {
            rotationOverlay = new RotationGestureOverlay(mapView);
            rotationOverlay.setEnabled(true);
            addOverlay(app.route.LayerType.Rotation, rotationOverlay);
        }

        if (showCompass) {
            final InternalCompassOrientationProvider orientationSensor = new InternalCompassOrientationProvider(ctx);

            compassOverlay = new CompassOverlay(ctx, orientationSensor, mapView);

            if (showPois) {
                float x = compassOverlay.getCenterX();
                float y = compassOverlay.getCenterY();

                // Leave room for the POIs button
                compassOverlay.setCenter(x + 80, y);
            }

            compassOverlay.enableCompass();
            addOverlay(app.route.LayerType.Compass, compassOverlay);
        }

        if (showScale) {
            scaleOverlay = new ScaleBarOverlay(mapView);
            scaleOverlay.setCentred(true);
            // The scale bar is centred, with an offset of half the screen width across and 10
            // pixels down.
            scaleOverlay.setOffset(displayMetrics.widthPixels / 2, 10);
            addOverlay(app.route.LayerType.Scale, scaleOverlay);
        }

        if (showMinimap) {
            final ITileSource tileSource = getTileSource();
            final Handler tileDownloadHandler = mapView.getTileRequestCompleteHandler();

            // The minimap uses its own tile source instance and the map's tile-complete handler.
            // It is one fifth of the screen in each direction, for example 216 by 384 on a 1080 by
            // 1920 screen.
            minimapOverlay = new MinimapOverlay(ctx, tileSource, tileDownloadHandler);
            minimapOverlay.setWidth(displayMetrics.widthPixels / 5);
            minimapOverlay.setHeight(displayMetrics.heightPixels / 5);
            addOverlay(app.route.LayerType.Minimap, minimapOverlay);

        }
    }

    /**
     * Target used by enableUserLocation when it is called off the UI thread. It needs the overlay
     * to exist, and any exception is reported rather than thrown.
     */
    public final void enableUserLocationNow() {
        try {
            userLocationOverlay.enableMyLocation();
        } catch (final Exception e) {
            reportError(e);
        }
    }

    /**
     * Target used by moveCenterTo when it is called off the UI thread, with its own error
     * reporting.
     */
    public final void moveToPoint(GeoPoint geoPoint) {
        try {
            moveCenterTo(geoPoint);
        } catch (final Exception e) {
            reportError(e);
        }
    }

    /**
     * Target used by setZoom when it is called off the UI thread.
     */
    public final void setZoomInternal(double zoom) {
        mapView.setZoomLevel(zoom);
    }

    /**
     * Target used by setFollowUserLocation when it is called off the UI thread. It needs the
     * location overlay to exist.
     */
    public final void setFollowInternal(boolean enabled){
        userLocationOverlay.setFollowLocation(enabled);
    }

    /**
     * Loads both icons from the app files. When at least one loads, both are passed, so the
     * missing one goes to setIcons as null. When neither loads, the overlay keeps its own icons.
     */
    public final void setUserLocationIcons(MyLocationNewOverlay locLayer) {
        Bitmap location = loadBitmap(userLocationIcon);
        Bitmap direction = loadBitmap(directionArrowIcon);

        if (direction != null || location != null) locLayer.setIcons(location, direction);
    }

    /**
     * Resolves path through Utils.findFile and decodes the file. An empty path, an unresolved file
     * or an unreadable file gives null, and BitmapFactory also returns null for data it cannot
     * decode.
     */
    public final Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        AppContext appContext = getApp();
        File file = Utils.findFile(appContext.getAppName(), appContext.getAppFilesPath(), path, false, 2);

        if (file == null) {
            return null;
        }

        if (file.exists() && file.isFile() && file.canRead()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        return null;
    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics.
     */
    public final int dpToPxInt(float dp) {
        return GeoUtils.dpToPx(getDisplayMetrics(), dp);
    }

    /**
     * Sets the tile base path, the tile cache and the app name as user agent on osmdroid's
     * process-wide Configuration before the MapView is created. It then sets the tile source,
     * network use, zoom limits, repetition and controls, and adds the map to the frame. Next it
     * builds the fixed overlays and starts the marker load when autocreatefill is on. Finally it
     * arms the first-fix zoom and fires onmapready. onUserFirstFix needs userLocationOverlay, so
     * it must come after buildOverlays.
     */
    public final void createMap() {
        AppContext asctx = getApp();
        IConfigurationProvider configuration = Configuration.getInstance();
        File basePath;

        if (!TextUtils.isEmpty(storagePath)) {
            basePath = Utils.getFile(asctx.getAppName(), asctx.getAppFilesPath(), storagePath, false);
        }
        else {
            basePath = new File(asctx.getCacheDir(), "openStreetMap");
        }

        configuration.setOsmdroidBasePath(basePath);
        configuration.setOsmdroidTileCache(new File(basePath, "tiles"));
        configuration.setUserAgentValue(asctx.getAppName());
        mapView = new MapView(getContext());

        if (!TextUtils.isEmpty(encodedInitialBounds)) {
            // Posted, so it runs after createMap returns. setDefaultZoom, called further down,
            // sets zoom 3 and would otherwise override this zoom.
            post(this::zoomToEncodedBounds);
        }

        // With destroy mode off, the map is not torn down on detach by itself;
        // onDetachedFromWindow calls mapView.onDetach explicitly.
        mapView.setDestroyMode(false);
        mapView.setTileSource(getTileSource());
        mapView.setUseDataConnection(offlineMaps ? false : true);//keeps the mapView from loading online tiles using network connection.
        setDefaultZoom();
        mapView.setHorizontalMapRepetitionEnabled(horizontalRepetition);
        mapView.setVerticalMapRepetitionEnabled(verticalRepetition);

        if (minZoom != null) {
            mapView.setMinZoomLevel(minZoom);
        }

        if (maxZoom != null) {
            mapView.setMaxZoomLevel(maxZoom);
        }

        contentFrame.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Mouse wheel events go to onGenericMotion.
        mapView.setOnGenericMotionListener(this::onGenericMotion);

        CustomZoomButtonsController zoomController = mapView.getZoomController();

        // Any value other than always or never, including the default show_and_fade, gives buttons
        // that show and then fade out.
        switch (zoomButtonsVisibility) {
            case "always":
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
                break;
            case "never":
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                break;
            default:
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
                break;
        }

        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(false);
        mapView.addMapListener(this);
        buildOverlays();
        // With autocreatefill off, no markers load now; refreshMap still starts a load on every
        // refresh.
        if (autoCreateFill) {
            startLoadTask();
        }
        onUserFirstFix();
        fireMapReady();
    }

    // Mouse wheel support: scrolling down zooms out, scrolling up zooms in at the pointer position
    public boolean onGenericMotion(View view, MotionEvent event) {
        if (mapView == null) {
            return false;
        }

        // Events from sources outside the pointer class are not consumed.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0) {
            return false;
        }

        if (event.getAction() != MotionEvent.ACTION_SCROLL) {
            return false;
        }

        // Any value that is not negative zooms in at the pointer: the point under the cursor
        // becomes the centre before the map zooms in one level. Zooming out keeps the current
        // centre.
        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
            mapView.getController().zoomOut();
            return true;
        }

        GeoPoint point = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
        mapView.getController().setCenter(point);
        mapView.getController().zoomIn();
        return true;
    }

    @ScriptAllowed
    @Keep
    public XOneOpenStreetMapView showMap(Object...rawArgs) {
        throw new UnsupportedOperationException("ShowMap" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    @Keep
    public MapApi showStreetView(Object...rawArgs) {
        throw new UnsupportedOperationException("ShowStreetView" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    @Keep
    public MapApi removeStreetView(Object...rawArgs) {
        throw new UnsupportedOperationException("RemoveStreetView" + "(): Not implemented yet");
    }

    /**
     * Takes either one options object or two positional values. The object needs latitude and
     * longitude and may add icon, draggable, persist, alpha, rotation, anchor, tag and onClick or
     * callback. The positional values are latitude and longitude, each 0 when it does not parse.
     * The marker id is the tag as a string, or a random UUID. The returned MarkerWrapper is what
     * removeMarker accepts.
     */
    @Override
    @ScriptAllowed
    @Keep
    public Object addMarker(Object...rawArgs) {
        Utils.checkNotNull("AddMarker", rawArgs);

        Utils.checkArgumentsRange("AddMarker", rawArgs, 1, 2);

        double lat, lng;
        String markerIcon;
        boolean draggable = false;
        boolean persist = true;
        float alpha = 1f;
        float rotation = 0f;
        String anchor = "";
        Object tag;

        Object scriptCallback = null;

        if (rawArgs.length == 1) {
            final NativeObject lOpts = (NativeObject) rawArgs[0];

            lat = ScriptObjectUtils.getRequiredDouble(lOpts, "latitude");
            lng = ScriptObjectUtils.getRequiredDouble(lOpts, "longitude");

            String icon = ScriptObjectUtils.getString(lOpts, "icon", "");

            // The icon name is resolved against the app files path. A path that is missing or is
            // not a file later falls back to the default marker drawable.
            markerIcon = Utils.getFilePath(getApp().getAppName(), getApp().getAppFilesPath(), icon, 2);

            draggable = ScriptObjectUtils.getBoolean(lOpts, "draggable", false);
            persist = ScriptObjectUtils.getBoolean(lOpts, "persist", true);
            alpha = ScriptObjectUtils.getFloat(lOpts, "alpha", 1f);
            rotation = ScriptObjectUtils.getFloat(lOpts, "rotation", 0f);
            anchor = ScriptObjectUtils.getString(lOpts, "anchor", "");

            tag = ScriptObjectUtils.getObject(lOpts, "tag", null);
            // onClick takes precedence; callback is read only when onClick is absent.
            scriptCallback = ScriptObjectUtils.getObject(lOpts, "onClick", null);

            if (scriptCallback == null) {
                scriptCallback = ScriptObjectUtils.getObject(lOpts, "callback", null);
            }
        }
        else {
            lat = NumberUtils.toDouble(rawArgs[0], 0);
            lng = NumberUtils.toDouble(rawArgs[1], 0);
            markerIcon = null;
            tag = null;
        }

        final GeoPoint geoPoint = new GeoPoint(lat, lng);
        final Marker startMarker = new Marker(mapView);
        startMarker.setPosition(geoPoint);
        File markerFile = TextUtils.isEmpty(markerIcon) ? null : new File(markerIcon);

        if (markerFile == null || !markerFile.exists() || !markerFile.isFile()) {
            startMarker.setIcon(getResources().getDrawable(DrawableIds.defaultMarker));
        }
        else {
            startMarker.setIcon(Drawable.createFromPath(markerFile.getAbsolutePath()));
        }

        startMarker.setDraggable(draggable);

        if (draggable) {
            startMarker.setOnMarkerDragListener(this);
        }

        startMarker.setAlpha(alpha);
        startMarker.setRotation(rotation);

        // Any other anchor value leaves the Marker's anchor as it was.
        if (TextUtils.equals(anchor, "center")) {
            startMarker.setAnchor(0.5f, 0.5f);
        }
        else if (TextUtils.equals(anchor, "top")) {
            startMarker.setAnchor(0.5f, 0);
        }
        else if (TextUtils.equals(anchor, "bottom")) {
            startMarker.setAnchor(0.5f, 1);
        }

        // The id drives lookups: onMarkerClick finds POI items by id, and markerWrappers is keyed
        // by it. A repeated tag therefore replaces the earlier entry in markerWrappers.
        startMarker.setId((tag == null? UUID.randomUUID().toString(): tag).toString());
        addMarkerOverlay(startMarker);

        // The self object is captured now, so the click callback later runs with the self that was
        // current when the marker was added.
        final MarkerWrapper marker = new MarkerWrapper(mapView, startMarker, scriptCallback, getSelfObject());

        if (scriptCallback != null) {
            // The marker's click listener is replaced only when there is a script callback. The
            // lambda always consumes the click.
            startMarker.setOnMarkerClickListener((m, mapView1) -> onMarkerClickedInternal(marker, m, mapView1));
        }

        // A marker that is not persisted is on the map and in the POIs list, but it is not
        // restored on refresh and cannot be removed by an id string.
        if (persist) {
            markerWrappers.put(startMarker.getId(), marker);
        }

        return marker;
    }

    /**
     * Returns true even when the callback fails, so the click is consumed either way. The failure
     * is reported.
     */
    public final boolean onMarkerClickedInternal(MarkerWrapper wrapper, Marker m, MapView mapView) {
        try {
            wrapper.dispatchMarkerClick();
        } catch (Exception e) {
            reportError(e);
        }
        return true;
    }

    /**
     * Takes one id string or one MarkerWrapper. A string removes only a persisted marker and
     * returns false for an unknown id. A wrapper is removed from the map and from markerWrappers
     * whether it was persisted or not, and the call returns true. Any other argument type returns
     * false. The POIs list entry is left as it is.
     */
    @Override
    @ScriptAllowed
    @Keep
    public boolean removeMarker(Object...rawArgs) {
        Utils.checkNotNull("RemoveMarker", rawArgs);

        Utils.checkArgumentsCount("RemoveMarker", rawArgs, 1);

        Object oDelValue = rawArgs[0];

        if (oDelValue instanceof CharSequence) {
            final String markerId = oDelValue.toString();
            if (markerWrappers.containsKey(markerId)) {
                MarkerWrapper wrapper = (MarkerWrapper) markerWrappers.remove(markerId);

                if (wrapper != null) {
                    removeMarkerFromMap(wrapper.getMarker());
                }

                return true;
            }
        }
        else if (oDelValue instanceof MarkerWrapper) {
            final Marker marker = ((MarkerWrapper) oDelValue).getMarker();
            markerWrappers.remove(marker.getId());
            removeMarkerFromMap(marker);
            return true;
        }

        return false;
    }

    /**
     * osmdroid's Marker.remove takes the marker off the given map's overlays. Before the map
     * exists this does nothing.
     */
    public final void removeMarkerFromMap(Marker marker) {
        final MapView mapView = this.mapView;
        if (mapView == null) {
            return;
        }
        marker.remove(mapView);
    }

    /**
     * Script overload for a JavaScript array of encoded polylines. It returns false when the
     * conversion gives null or the array is empty.
     */
    @ScriptAllowed
    @Keep
    public boolean zoomToEncodeData(NativeArray data) {
        final String[] encodedPoints = (String[]) ScriptConverters.toArray(data, String[].class);

        if (encodedPoints == null) {
            return false;
        }

        return zoomToEncodeArray(encodedPoints);
    }

    /**
     * Varargs overload: ScriptConverters.flattenToArray merges the arguments into one String array
     * before the zoom.
     */
    @Override
    @ScriptAllowed
    @Keep
    public boolean zoomToEncodeData(Object...rawArgs) {
        Utils.checkNotNull("ZoomToEncodeData", rawArgs);

        final String[] encodedPoints = (String[]) ScriptConverters.flattenToArray(rawArgs, String.class, String[].class);

        if (encodedPoints == null) {
            return false;
        }

        return zoomToEncodeArray(encodedPoints);
    }

    /**
     * Zooms to GeoUtils.boundsFromPolylines of the points, with animation, no padding and the
     * map's max zoom as the cap. Off the UI thread the zoom is posted through
     * zoomToBoundsInternal, which reports errors instead of throwing. It returns true once the
     * zoom is scheduled, which may be before the zoom has run.
     */
    public final boolean zoomToEncodeArray(String[] points) {
        if (points.length == 0) {
            return false;
        }

        final BoundingBox box = GeoUtils.boundsFromPolylines(points);

        if (Utils.isMainThread()) {
            mapView.zoomToBoundingBox(box, true, 0, mapView.getMaxZoomLevel(), null);
        }
        else {
            runOnUi(() -> zoomToBoundsInternal(box));
        }

        return true;
    }

    /**
     * Reads the map through getOpenStreetMap when it runs. Both the posted script zooms and
     * fitToBounds use it.
     */
    public final void zoomToBoundsInternal(BoundingBox box) {
        try {
            final MapView mapView = getOpenStreetMap();
            mapView.zoomToBoundingBox(box, true, 0, mapView.getMaxZoomLevel(), null);
        } catch (final Exception e) {
            reportError(e);
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public void addGeoJson(Object...rawArgs) {
            throw new UnsupportedOperationException("AddGeoJson" + "(): Not implemented yet");

    }

    @Override
    @ScriptAllowed
    @Keep
    public void removeGeoJson(Object...rawArgs) {
            throw new UnsupportedOperationException("RemoveGeoJson" + "(): Not implemented yet");

    }

    @Override
    @ScriptAllowed
    @Keep
    public String getMapType() {
        throw new UnsupportedOperationException("GetMapType" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    @Keep
    public void setMapType(Object...rawArgs) {
        throw new UnsupportedOperationException("SetMapType" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    @Keep
    public IXoneCollection getContentCollection() {
        return contentCollection;
    }

    /**
     * Name of the collection to show, from the property's contents attribute. It is null when no
     * object or property is bound, and empty when the attribute is missing.
     */
    public String getContentsName() {
        if (dataObject != null && !TextUtils.isEmpty(propName)) {
            return getFieldValueOrEmpty("contents");
        }
        return null;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    public MapView getOpenStreetMap() {
        return mapView;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
    }

    /**
     * Replaces any current WMS layer and detaches the old provider. The config is set
     * after the overlay is on the map.
     */
    @Override
    @ScriptAllowed
    @Keep
    public MapApi addWmsTileOverlay(Object...rawArgs) {
        // Needs exactly one options object. debug defaults to false and transparent to true; every
        // other field is read as optional.
        Utils.checkArgumentsCount("AddWmsTileOverlay", rawArgs, 1);
        final NativeObject lOpts = (NativeObject) rawArgs[0];
        final WmsTileSourceConfig config = new WmsTileSourceConfig.Builder()
                                                            .setDebug(ScriptObjectUtils.getBoolean(lOpts, "debug", false))
                                                            .setName(ScriptObjectUtils.getOptionalString(lOpts, "name"))
                                                            .setUrlDomain(ScriptObjectUtils.getOptionalString(lOpts, "urlDomain"))
                                                            .setVersion(ScriptObjectUtils.getOptionalString(lOpts, "version"))
                                                            .setRequest(ScriptObjectUtils.getOptionalString(lOpts, "request"))
                                                            .setCqlFilter(ScriptObjectUtils.getOptionalString(lOpts, "cqlFilter"))
                                                            .setLayers(ScriptObjectUtils.getOptionalString(lOpts, "layers"))
                                                            .setBoundingBox(ScriptObjectUtils.getOptionalString(lOpts, "boundingBox"))
                                                            .setBackgroundColor(ScriptObjectUtils.getOptionalString(lOpts, "backgroundColor"))
                                                            .setWidth(ScriptObjectUtils.getOptionalInteger(lOpts, "width"))
                                                            .setHeight(ScriptObjectUtils.getOptionalInteger(lOpts, "height"))
                                                            .setSpatialReferenceSystem(ScriptObjectUtils.getOptionalString(lOpts, "spatialReferenceSystem"))
                                                            .setFormat(ScriptObjectUtils.getOptionalString(lOpts, "format"))
                                                            .setTransparent(ScriptObjectUtils.getBoolean(lOpts, "transparent", true))
                                                            .build();
        // The previous layer is removed and its provider detached before the new one is built, so
        // only one WMS layer is on the map at a time.
        removeWmsOverlay(true);
        // The provider starts from osmdroid's default tile source. Its tile-complete handlers
        // include the map's, so the map redraws when WMS tiles finish loading.
        final WmsTileProvider tileProvider = new WmsTileProvider(getApplicationContext(), TileSourceFactory.getDefaultTileSource());
        tileProvider.getTileRequestCompleteHandlers().add(mapView.getTileRequestCompleteHandler());
        wmsOverlay = new TilesOverlay(tileProvider,getContext());
        wmsOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        addOverlay(app.route.LayerType.Wms, wmsOverlay);
        tileProvider.setConfig(config);

        return XOneOpenStreetMapView.this;
    }

    @Override
    @ScriptAllowed
    @Keep
    public MapApi removeWmsTileOverlay(Object...rawArgs) {
        // The single argument decides whether the layer's tile provider is detached as well. The
        // overlay is taken off the map either way.
        Utils.checkArgumentsCount("RemoveWmsTileOverlay", rawArgs, 1);

        final boolean alsoWms = StringUtils.toBoolean(rawArgs[0], false);

        removeWmsOverlay(alsoWms);
        return XOneOpenStreetMapView.this;
    }

    /**
     * Does nothing when no WMS layer was ever added.
     */
    public final void removeWmsOverlay(boolean alsoWms) {
        TilesOverlay wmsOverlay = this.wmsOverlay;

        if (wmsOverlay == null) return;

        final MapTileProviderBase tileProvider = wmsOverlay.getTileProvider();

        if (tileProvider != null && alsoWms) {
            tileProvider.detach();
        }

        mapView.getOverlays().remove(this.wmsOverlay);
    }

    /**
     * Creates and adds a rotation overlay only when none is referenced yet; an existing one is
     * left as it is.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void enableRotation() {
        RotationGestureOverlay rotLayer = rotationOverlay;

        if (rotLayer == null) {
            rotLayer = new RotationGestureOverlay(mapView);
            rotationOverlay = rotLayer;
            rotLayer.setEnabled(true);
            addOverlay(app.route.LayerType.Rotation, rotLayer);
        }
    }

    /**
     * Takes the rotation overlay off the map and keeps the reference in rotationOverlay.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void disableRotation() {
        RotationGestureOverlay rotLayer = rotationOverlay;

        if (rotLayer == null) return;

        removeOverlay(rotLayer);
    }

    /**
     * Does nothing without a map, with a null overlay or with an empty overlay list.
     */
    public void removeOverlay(Overlay overlay) {
        final MapView mapView = this.mapView;

        if (mapView == null || overlay == null) {
            return;
        }

        final List<Overlay> overlays = mapView.getOverlays();

        if (overlays != null && !overlays.isEmpty()) {
            overlays.remove(overlay);
        }
    }

    /**
     * Creates the location overlay, with the configured icons, when buildOverlays did not.
     * Otherwise it enables the existing overlay on the UI thread, directly when already there.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void enableUserLocation() {
        MyLocationNewOverlay locLayer = userLocationOverlay;
        if (locLayer == null) {
            final Context ctx = getContext();
            @SuppressWarnings("deprecation")
            final GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(ctx);
            locLayer = userLocationOverlay = new MyLocationNewOverlay(locationProvider, mapView);

            setUserLocationIcons(locLayer);
            locLayer.enableMyLocation();
            addOverlay(app.route.LayerType.Location, locLayer);
        }
        else {
            if (Utils.isMainThread()) {
                locLayer.enableMyLocation();
            }
            else {
                runOnUi(this::enableUserLocationNow);
            }
        }
    }

    /**
     * Does nothing unless zoom-to-my-location is on. Otherwise it moves the map when the first
     * location fix arrives. The action may run off the UI thread, which animateTo handles by
     * posting to it.
     */
    public final void onUserFirstFix() {
        if (!zoomToMyLocationEnabled) return;

        userLocationOverlay.runOnFirstFix(this::zoomToMyLocationInternal);
    }

    @Override
    @ScriptAllowed
    @Keep
    public boolean isUserLocationEnabled() {
        MyLocationNewOverlay locLayer = userLocationOverlay;
        if (locLayer == null) return false;

        return locLayer.isMyLocationEnabled();
    }

    @Override
    @ScriptAllowed
    @Keep
    public void disableUserLocation() {
        MyLocationNewOverlay locLayer = userLocationOverlay;
        if (locLayer == null) return;

        locLayer.disableMyLocation();
    }

    /**
     * Returns null unless the location overlay exists, is enabled and has a fix. The optional
     * arguments are zoom (default 14) and animate (default false). The result is an object holding
     * the fix's latitude and longitude.
     */
    @Override
    @ScriptAllowed
    @Keep
    public Object zoomToMyLocation(Object...rawArgs) {
        MyLocationNewOverlay locLayer = userLocationOverlay;
        if (locLayer == null) return null;

        if (!locLayer.isMyLocationEnabled()) return null;

        final Location userLocation = locLayer.getLastFix();
        if (userLocation == null) return null;

        final double zoomTo = Utils.getDoubleArgument(rawArgs, 0, 14);
        final boolean animate = Utils.getBooleanArgument(rawArgs, 1, false);
        final double lat = userLocation.getLatitude();
        final double lng = userLocation.getLongitude();

        animateTo(new GeoPoint(lat, lng), zoomTo, animate);

        NativeObject retVal = new NativeObject();
        ScriptableObject.putProperty(retVal, "latitude", Double.valueOf(lat));
        ScriptableObject.putProperty(retVal, "longitude", Double.valueOf(lng));
        return retVal;
    }

    /**
     * Fetches a route through the given points and draws it as a polyline stored under the route
     * id. The options form reads route, waypoints or the destination and source coordinates, mode,
     * strokeColor, strokeWidth (default 5), urlType and url. The positional form is id, two
     * latitude/longitude pairs, then optional mode and colour, and it always uses the default
     * service. A null route throws a wrapped IOException.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void drawRoute(Object...rawArgs) {
        Utils.checkNotNull("DrawRoute", rawArgs);

        Utils.checkArgumentsRange("DrawRoute", rawArgs, 1, 7);

        String url = null;
        String line;
        String mode;
        float strokeWidth = 5;
        int lineColor;
        List<GeoPoint> geoPoints;
        String urlType;

        if (rawArgs[0] instanceof NativeObject) {
            NativeObject lOpts = (NativeObject) rawArgs[0];
            line = ScriptObjectUtils.getString(lOpts, "route", "");
            // waypoints takes precedence over the destination and source pairs. Without either,
            // the call throws.
            if (lOpts.containsKey("waypoints")) {
                NativeArray waypoints = ScriptObjectUtils.getArray(lOpts, "waypoints", null);
                geoPoints = GeoUtils.parseLatLngList(waypoints);
            }
            else if (lOpts.containsKey("destinationLatitude")) {
                // -200 is the value used when a coordinate key is absent. validateLatLng checks
                // each point before it joins the list.
                double startLatitude = ScriptObjectUtils.getDouble(lOpts, "destinationLatitude", -200);
                double startLongitude = ScriptObjectUtils.getDouble(lOpts, "destinationLongitude", -200);
                final GeoPoint startGeoPoint = new GeoPoint(startLatitude, startLongitude);
                GeoUtils.validateLatLng(startGeoPoint);

                geoPoints = new ArrayList<>();
                geoPoints.add(startGeoPoint);

                double endLatitude = ScriptObjectUtils.getDouble(lOpts, "sourceLatitude", -200);
                double endLongitude = ScriptObjectUtils.getDouble(lOpts, "sourceLongitude", -200);
                final GeoPoint endGeoPoint = new GeoPoint(endLatitude, endLongitude);
                GeoUtils.validateLatLng(endGeoPoint);

                geoPoints.add(endGeoPoint);
            }
            else {
                throw new IllegalArgumentException("DrawRoute" + "(): Error, empty destination latitude");
            }

            mode = ScriptObjectUtils.getString(lOpts, "mode", "driving");
            lineColor = Color.parseColor(ScriptObjectUtils.getString(lOpts, "strokeColor", "#0000FF"));
            strokeWidth = ScriptObjectUtils.getFloat(lOpts, "strokeWidth", strokeWidth);
            urlType = ScriptObjectUtils.getString(lOpts, "urlType", "default");
            url = ScriptObjectUtils.getString(lOpts, "url", null);
        }
        else {
            line = StringUtils.asString(rawArgs[0]);
            double startLatitude = NumberUtils.toDouble(rawArgs[1], -200);
            double startLongitude = NumberUtils.toDouble(rawArgs[2], -200);
            final GeoPoint startGeoPoint = new GeoPoint(startLatitude, startLongitude);
            GeoUtils.validateLatLng(startGeoPoint);

            geoPoints = new ArrayList<>();
            geoPoints.add(startGeoPoint);
            double endLatitude = NumberUtils.toDouble(rawArgs[3], -200);
            double endLongitude = NumberUtils.toDouble(rawArgs[4], -200);
            final GeoPoint endGeoPoint = new GeoPoint(endLatitude, endLongitude);
            GeoUtils.validateLatLng(endGeoPoint);
            geoPoints.add(endGeoPoint);

            mode = rawArgs.length >= 6 ? StringUtils.asString(rawArgs[5]) : "driving";
            lineColor = rawArgs.length >= 7 ? Color.parseColor(StringUtils.asString(rawArgs[6])) : Color.BLUE;
            urlType = "default";
        }

        Route road;

        if (TextUtils.isEmpty(urlType)) {
            throw new IllegalArgumentException("Empty route service type");
        }

        // default uses the public OSRM server with the given mode, osrm uses the caller's url, and
        // osm2po routes only between the first two points of the list. Any other type throws.
        switch (urlType) {
            case "default":
                road = buildRouteService("DrawRoute", "https://router.project-osrm.org/route/v1/", mode, geoPoints);
                break;
            case "osm2po":
                road = osm2poRoute("DrawRoute", url, geoPoints);
                break;
            case "osrm":
                road = buildRouteService("DrawRoute", url, mode, geoPoints);
                break;
            default:
                throw new IllegalArgumentException("DrawRoute(): Unknown service type " + urlType);
        }

        if (road == null) {
            throw ExceptionWrapper.wrap(new IOException("DrawRoute" + "(): Route not found"));
        }

        final Polyline pathOverlay = RouteOverlayFactory.createOverlay(road, lineColor, strokeWidth);
        pathOverlay.setId(line);

        // Routes drawn under one id accumulate in its list, and clearRoute removes them together.
        List<Polyline> overlays = (List<Polyline>) routeLayers.get(line);

        if (overlays == null) {
            overlays = new ArrayList<>();
        }

        overlays.add(pathOverlay);
        routeLayers.put(line, overlays);
        addOverlay(app.route.LayerType.Route, pathOverlay);
    }

    /**
     * Requires a url. Only the first two points are sent, so extra waypoints are ignored.
     */
    public static Route osm2poRoute(String funcname, String url, List geopoints) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(funcname + "(): Empty url argument");
        }

        return RouteClient.routeBetween(url, (GeoPoint) geopoints.get(0), (GeoPoint) geopoints.get(1));
    }

    /**
     * Copies the keys into an array first, because clearRoute removes entries from the HashMap as
     * it goes.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void clearAllRoutes() {
        if (routeLayers.isEmpty()) return;

        final String[] keys = (String[]) routeLayers.keySet().toArray(new String[0]);
        clearRoute(keys);
    }

    /**
     * For each known id, the polylines are removed from the map directly on the UI thread or by
     * posting from other threads, and then the id is dropped. Unknown ids and ids with a null list
     * are skipped. The map entry goes at once, even while removals posted from another thread are
     * still queued.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void clearRoute(String...routeIds) {
        if (routeIds == null) return;

        for (String id : routeIds) {
            if (!routeLayers.containsKey(id)) continue;

            List<Polyline> overlays = (List<Polyline>) routeLayers.get(id);

            if (overlays == null) continue;

            for (final Polyline routePath : overlays) {
                if (Utils.isMainThread()) {
                    mapView.getOverlays().remove(routePath);
                }
                else {
                    post(() -> removeRouteOverlay(routePath));
                }
            }

            overlays.clear();
            routeLayers.remove(id);
        }
    }

    public final void removeRouteOverlay(Polyline routePath) {
        getOpenStreetMap().getOverlays().remove(routePath);
    }

    /**
     * The options form reads line, strokeColor, strokeWidth (default 5), mode (default normal),
     * and either encoded data or a locations array; data wins when it is not empty. The positional
     * form is id, colour and mode, then coordinates as one array or as separate latitude,
     * longitude values. An empty point list throws.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void drawLine(Object...rawArgs) {
        Utils.checkNotNull("DrawLine", rawArgs);

        Utils.checkArgumentsRange("DrawLine", rawArgs, 1, -1);

        String line;
        int lineColor;
        float strokeWidth;
        String mode;
        List<GeoPoint> geopoints;

        if (rawArgs[0] instanceof NativeObject) {
            NativeObject lOpts = (NativeObject) rawArgs[0];

            line = ScriptObjectUtils.getString(lOpts, "line", "");
            String sColor = ScriptObjectUtils.getString(lOpts, "strokeColor", "");
            lineColor = Color.parseColor(sColor);
            strokeWidth = ScriptObjectUtils.getFloat(lOpts, "strokeWidth", 5);
            mode = ScriptObjectUtils.getString(lOpts, "mode", "normal");

            final String data = ScriptObjectUtils.getString(lOpts, "data", "");

            if (!TextUtils.isEmpty(data)) {
                geopoints = PolylineCodec.decodePolyline(data);
            }
            else {
                final NativeArray locations = ScriptObjectUtils.getArray(lOpts, "locations", null);
                geopoints = GeoUtils.latLngListFromArray(locations);
            }
        }
        else {
            line = StringUtils.asString(rawArgs[0]);
            lineColor = Color.parseColor(StringUtils.asString(rawArgs[1]));
            strokeWidth = 5;
            mode = StringUtils.asStringOrDefault(rawArgs[2], "normal");

            final Object arg = rawArgs[3];

            Object[] coords;

            if (arg instanceof NativeArray) {
                coords = ScriptConverters.toArray((NativeArray) arg, Double[].class);
            }
            else {
                // Separate coordinates start at the fourth argument. For example, (id, colour,
                // mode, 40.1, -3.5, 40.2, -3.6) gives two points.
                coords = new Object[rawArgs.length - 3];
                System.arraycopy(rawArgs, 3, coords, 0, rawArgs.length - 3);
            }

            geopoints = new ArrayList<>();

            int coordIndex = 0;

            // Reads a pair while at least two values remain, so a trailing odd value is ignored:
            // five numbers give two points. Values that do not parse become -1.
            while (coordIndex <= coords.length - 2) {
                double scoordX = NumberUtils.toDouble(coords[coordIndex], -1);
                double scoordY = NumberUtils.toDouble(coords[coordIndex + 1], -1);

                geopoints.add(new GeoPoint(scoordX, scoordY));
                coordIndex += 2;
            }
        }

        if (geopoints.isEmpty()) {
            throw new IllegalArgumentException("DrawLine" + "(): List of points is empty");
        }

        // Drawing adds overlays, so off the UI thread it is posted there; the lambda captures the
        // arguments.
        if (Utils.isMainThread()) {
            drawLineByStyle(mode, line, lineColor, strokeWidth, geopoints);
        }
        else {
            post(() -> drawLineInternal(mode, line, lineColor, strokeWidth, geopoints));
        }
    }

    /**
     * Maps dashed, dotted and mixed to their LineStyle. Any other mode, including normal, draws a
     * solid line.
     */
    public void drawLineByStyle(String mode, String line, int lineColor, float strokeWidth, List geopoints) {
        switch (mode) {
            case "dashed":
                drawStyledLine(line, lineColor, strokeWidth, LineStyle.Dashed, geopoints);
                break;
            case "dotted":
                drawStyledLine(line, lineColor, strokeWidth, LineStyle.Dotted, geopoints);
                break;
            case "mixed":
                drawStyledLine(line, lineColor, strokeWidth, LineStyle.Mixed, geopoints);
                break;
            default:
                drawStyledLine(line, lineColor, strokeWidth, LineStyle.Normal, geopoints);
                break;
        }
    }

    /**
     * Builds a geodesic polyline, so its segments are drawn along great-circle paths, with the
     * style's path effect. It then adds the polyline at the Line layer and records it under the
     * id. Nothing happens before the map exists.
     */
    public void drawStyledLine(String line, int lineColor, float strokeWidth, LineStyle style, List geopoints) {
        if (mapView == null) {
            return;
        }

        Polyline polyline = new Polyline();
        polyline.setPoints(geopoints);
        polyline.setColor(lineColor);
        polyline.setWidth(strokeWidth);
        polyline.setGeodesic(true);
        Paint paint = polyline.getPaint();
        PathEffect effect;

        switch (style) {
            case Dashed:
                effect = new DashPathEffect(new float[]{10.0f, 20.0f}, 0.0f);
                break;
            case Dotted:
                effect = new CircleDashPathEffect(40.0f);
                break;
            case Mixed:
                effect = getMixedPathEffect();
                break;
            default:
                effect = null;
                break;
        }

        if (effect != null) {
            paint.setPathEffect(effect);
        }

        addOverlay(app.route.LayerType.Line, polyline);
        addLine(line, polyline);
    }

    /**
     * Works on a copy of the keys, since entries are removed inside the loop. Overlay removal
     * happens directly on the UI thread or is posted from other threads.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void clearAllLines() {
        if (lineLayers.isEmpty()) return;

        Set<String> keys = copyKeySet(lineLayers);

        for (String key : keys) {
            List listLines = (List) lineLayers.remove(key);

            if (listLines == null || listLines.isEmpty()) {
                break;
            }

            if (Utils.isMainThread()) {
                removeOverlays(listLines);
            }
            else {
                post(() -> removeLineOverlaysOnUi(listLines));
            }
        }

    }

    /**
     * Accepts one or more ids. Null arguments are skipped and every other argument is turned into
     * a string, so numeric ids also work. It throws when no usable id remains, even when no lines
     * exist.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void clearLine(Object...rawArgs) {
        Utils.checkArgumentsRange("ClearLine", rawArgs, 1, -1);

        List<String> lineIds = new ArrayList<>();

        for (Object arg : rawArgs) {
            if (arg == null) continue;

            lineIds.add(arg.toString());
        }

        if (lineIds.isEmpty()) {
            throw new IllegalArgumentException("ClearLine" + "(): Empty line ID argument");
        }

        if (lineLayers.isEmpty()) return;

        for (String id : lineIds) {
            List polylines = (List) lineLayers.remove(id);

            if (polylines == null || polylines.isEmpty()) {
                continue;
            }

            if (Utils.isMainThread()) {
                removeOverlays(polylines);
            }
            else {
                post(() -> removeLineOverlays(polylines));
            }
        }
    }

    public final void removeLineOverlays(List polylines) {
        removeOverlays(polylines);
    }

    @Override
    @ScriptAllowed
    @Keep
    public Object drawCircle(Object...rawArgs) {
        throw new UnsupportedOperationException("DrawCircle" + "(): Not implemented yet");
    }

    /**
     * Takes one options object whose data converts to a point list; a null conversion gives an
     * empty list. A non-object argument draws nothing and returns an empty string. It returns the
     * area id from buildArea.
     */
    @Override
    @ScriptAllowed
    @Keep
    public String drawArea(Object...rawArgs) {
        Utils.checkNotNull("DrawArea", rawArgs);

        Utils.checkArgumentsCount("DrawArea", rawArgs, 1);

        if (rawArgs[0] instanceof NativeObject) {
            NativeObject lOpts = (NativeObject) rawArgs[0];

            List<GeoPoint> geopoints = GeoUtils.toLatLngList(ScriptObjectUtils.getObject(lOpts, "data", null));

            if (geopoints == null) {
                geopoints = new ArrayList<>();
            }

            return buildArea(lOpts, geopoints);
        }
        else {
            return "";
        }
    }

    /**
     * Same as drawArea, except that data is an encoded polyline string decoded by
     * GeoUtils.decodePolyline.
     */
    @Override
    @ScriptAllowed
    @Keep
    public String drawEncodeArea(Object...rawArgs) {
        Utils.checkNotNull("DrawEncodeArea", rawArgs);

        Utils.checkArgumentsCount("DrawEncodeArea", rawArgs, 1);

        if (rawArgs[0] instanceof NativeObject) {
            return drawAreaFromEncoded((NativeObject) rawArgs[0]);
        }
        else {
            return "";
        }
    }

    public final String drawAreaFromEncoded(NativeObject lOpts) {
        return buildArea(lOpts, GeoUtils.decodePolyline(ScriptObjectUtils.getString(lOpts, "data", "")));
    }

    @Override
    @ScriptAllowed
    @Keep
    public String drawEncode(Object...rawArgs) {
        throw new UnsupportedOperationException("DrawEncode" + "(): Not implemented yet");
    }

    /**
     * Returns false for an empty or unknown id. Otherwise it removes the entry and its overlay, on
     * the calling thread, and returns true.
     */
    @Override
    @ScriptAllowed
    @Keep
    public boolean removeArea(Object...rawArgs) {
        Utils.checkNotNull("RemoveArea", rawArgs);

        Utils.checkArgumentsCount("RemoveArea", rawArgs, 1);

        String line = StringUtils.asString(rawArgs[0]);

        if (TextUtils.isEmpty(line)) return false;

        if (!areaLayers.containsKey(line)) return false;

        PolyOverlayWithIW polygonOverlay = (PolyOverlayWithIW) areaLayers.remove(line);

        if (polygonOverlay != null) {
            mapView.getOverlays().remove(polygonOverlay);
        }

        return true;
    }

    @Override
    @ScriptAllowed
    @Keep
    public boolean removePolylines(Object...rawArgs) {
        throw new UnsupportedOperationException("RemovePolylines" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    @Keep
    public void clearAllPolylines() {
        throw new UnsupportedOperationException("ClearAllPolylines" + "(): Not implemented yet");
    }

    /**
     * Removes each stored area overlay from the map and then empties the map. It is synchronized
     * on the view, like addOverlay.
     */
    @Override
    @ScriptAllowed
    @Keep
    public synchronized void clearAllAreas() {
        if (areaLayers.isEmpty()) {
            return;
        }

        final List<Overlay> overlays = mapView.getOverlays();

        for (Map.Entry<String, PolyOverlayWithIW> entry : (Set<Map.Entry<String, PolyOverlayWithIW>>) areaLayers.entrySet()) {
            overlays.remove(entry.getValue());
        }

        areaLayers.clear();
    }

    /**
     * Downloads the tiles covering the coordinates for every zoom from the map's minimum to its
     * maximum, truncated to int, so a minimum of 1.1 becomes 1. It throws for missing or empty
     * coordinates, or when the map does not exist yet. A listener is made only when at least one
     * callback is given, and it carries the self current at this call. The returned Future is
     * wrapped for scripts.
     */
    @Override
    @ScriptAllowed
    @Keep
    public Object downloadTiles(Object...rawArgs) {
        Utils.checkArgumentsCount("DownloadTiles", rawArgs, 1);

        final NativeObject lOpts = (NativeObject) rawArgs[0];

        final NativeArray coordinates = ScriptObjectUtils.getArray(lOpts, "coordinates", null);
        final Object onCompleted = ScriptObjectUtils.getObject(lOpts, "onCompleted", null);
        final Object onProgressUpdated = ScriptObjectUtils.getObject(lOpts, "onProgressUpdated", null);
        final Object onDownloadStarted = ScriptObjectUtils.getObject(lOpts, "onDownloadStarted", null);

        if (coordinates == null || coordinates.isEmpty()) {
            throw new IllegalArgumentException("DownloadTiles" + "(): Empty coordinates argument");
        }

        final List<GeoPoint> geopoints = GeoUtils.latLngListFromArray(coordinates);

        if (geopoints.isEmpty()) {
            throw new IllegalArgumentException("DownloadTiles" + "(): Empty coordinates list");
        }

        final MapView mapView = this.mapView;

        if (mapView == null) {
            throw new IllegalStateException("DownloadTiles" + "(): Map is not loaded yet");
        }

        if (downloadManager == null) {
            downloadManager = new TileDownloadManager(mapView);
        }

        final int minZoom = (int) this.mapView.getMinZoomLevel();
        final int maxZoom = (int) this.mapView.getMaxZoomLevel();
        TileDownloadListener listener = null;

        if (onCompleted != null || onProgressUpdated != null || onDownloadStarted != null) {
            final IXoneObject selfObject = getSelfObject();
            listener = new TileDownloadListener(getContext(), onCompleted, onProgressUpdated, onDownloadStarted, selfObject);
        }

        final Future<Integer> future = downloadManager.downloadAreaAsync(geopoints, minZoom, maxZoom, listener);

        return new FutureScriptWrapper<>(future);
    }

    @Override
    @ScriptAllowed
    @Keep
    public NativeArray getMapBounds() {
        // Returns a two-element array: the north-east corner, then the south-west corner, each as
        // a location object. Without a map or a projection, both corners are 0,0.
        return boundsToArray(getBoundsInternal());
    }

    @Override
    @ScriptAllowed
    @Keep
    public NativeObject getMapCenter() {
        // Centre of the visible box, or 0,0 before the map and its projection exist.
        final BoundingBox box = getBoundsInternal();

        if (box == null) {
            return toLocationObject(0, 0);
        }

        final GeoPoint center = box.getCenter();
        final double lat = center.getLatitude();
        final double lng = center.getLongitude();

        return toLocationObject(lat, lng);
    }

    /**
     * Builds a location-shaped object. Only latitude and longitude carry data; altitude, accuracy,
     * bearing, speed and time are fixed at zero.
     */
    public static NativeObject toLocationObject(double latitude, double longitude) {
        NativeObject location = new NativeObject();
        ScriptObjectUtils.putDouble(location, "latitude", latitude);
        ScriptObjectUtils.putDouble(location, "longitude", longitude);
        ScriptObjectUtils.putDouble(location, "altitude", 0.0);
        ScriptObjectUtils.putFloat(location, "accuracy", 0.0f);
        ScriptObjectUtils.putFloat(location, "bearing", 0.0f);
        ScriptObjectUtils.putFloat(location, "speed", 0.0f);
        ScriptObjectUtils.putLong(location, "time", 0L);
        return location;
    }

    public static NativeArray boundsToArray(BoundingBox box) {
        double north;
        double east;
        double south;
        double west;

        if (box != null) {
            north = box.getLatNorth();
            east = box.getLonEast();
            south = box.getLatSouth();
            west = box.getLonWest();
        }
        else {
            north = 0.0;
            east = 0.0;
            south = 0.0;
            west = 0.0;
        }

        NativeObject[] corners = {toLocationObject(north, east), toLocationObject(south, west)};
        return new NativeArray(corners);
    }

    /**
     * Visible area from the current projection, or null before the map and its projection exist.
     */
    private BoundingBox getBoundsInternal() {
        MapView mapView = this.mapView;
        Projection projection;

        if (mapView == null || (projection = mapView.getProjection()) == null) {
            return null;
        }


        return projection.getBoundingBox();
    }

    @Override
    @ScriptAllowed
    @Keep
    public NativeObject getUserLocation() {
        // Null unless tracking is enabled and a fix exists. GpsTools.locationToObject converts the
        // fix.
        MyLocationNewOverlay locLayer = userLocationOverlay;

        if (locLayer == null) return null;

        if (!locLayer.isMyLocationEnabled()) return null;

        final Location userLocation = locLayer.getLastFix();

        if (userLocation == null) return null;

        return GpsTools.locationToObject(userLocation);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void hideMinimap() {
        // Takes the minimap overlay off the map and keeps the reference in minimapOverlay.
        if (minimapOverlay == null) return;

        mapView.getOverlays().remove(minimapOverlay);

    }

    /**
     * Builds a minimap only when none is referenced, at one fifth of the screen size, the same as
     * buildOverlays.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void showMinimap() {
        if (minimapOverlay != null) return;

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        minimapOverlay = new MinimapOverlay(getContext(), getTileSource(), mapView.getTileRequestCompleteHandler());
        minimapOverlay.setWidth(dm.widthPixels / 5);
        minimapOverlay.setHeight(dm.heightPixels / 5);
        addOverlay(app.route.LayerType.Minimap, minimapOverlay);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void hideCompass() {
        // Stops the compass sensor and its drawing but leaves the overlay in the list.
        CompassOverlay overlay = compassOverlay;
        if (overlay == null) return;
        overlay.disableCompass();

    }

    @Override
    @ScriptAllowed
    @Keep
    public void showCompass() {
        // Creates the compass when none exists, moved 80 pixels right when the POIs button is
        // shown. Otherwise it re-enables the existing compass.
        CompassOverlay overlay = compassOverlay;

        if (overlay == null) {
            overlay = compassOverlay = new CompassOverlay(getContext(), new InternalCompassOrientationProvider(getContext()), mapView);
            if (showPois) {
                float x = overlay.getCenterX();
                float y = compassOverlay.getCenterY();
                compassOverlay.setCenter(x + 80, y);
            }
            compassOverlay.enableCompass();
            addOverlay(app.route.LayerType.Compass, compassOverlay);
        }
        else {
            overlay.enableCompass();
        }

    }

    @Override
    @ScriptAllowed
    @Keep
    public void toggleCompass() {
        // Flips the existing compass between enabled and disabled. Nothing happens before a
        // compass has been created.
        CompassOverlay overlay = compassOverlay;

        if (overlay == null) return;

        if (!overlay.isCompassEnabled()) {
            compassOverlay.enableCompass();
        }
        else {
            compassOverlay.disableCompass();
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public void hideScale() {
        // Takes the scale bar off the map and keeps the reference in scaleOverlay.
        if (scaleOverlay == null) return;

        mapView.getOverlays().remove(scaleOverlay);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void showScale() {
        // Builds and adds a centred scale bar only when none is referenced yet.
        ScaleBarOverlay overlay = scaleOverlay;
        if (overlay == null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            scaleOverlay = new ScaleBarOverlay(mapView);
            overlay = scaleOverlay;
            overlay.setCentred(true);
            overlay.setOffset(dm.widthPixels / 2, 10);
            addOverlay(app.route.LayerType.Scale, overlay);
        }

    }

    @Override
    @ScriptAllowed
    @Keep
    public void showPoisMenu() {
        // Each POIs menu method runs its drawer change on the UI thread, directly when already
        // there.
        if (Utils.isMainThread()) {
            openPoisDrawer();
        }
        else {
            runOnUi(this::openPoisDrawer);
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public void hidePoisMenu() {
        if (Utils.isMainThread()) {
            closePoisDrawer();
        }
        else {
            runOnUi(this::closePoisDrawer);
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public void togglePoisMenu() {
        if (Utils.isMainThread()) {
            togglePoisDrawerNow();
        }
        else {
            runOnUi(this::togglePoisDrawerNow);
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public void startDistanceMeter(Object...rawArgs) {
        throw new UnsupportedOperationException("StartDistanceMeter" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    @Keep
    public void stopDistanceMeter() {
        throw new UnsupportedOperationException("StopDistanceMeter" + "(): Not implemented yet");
    }

    /**
     * Renders the current map into an ARGB_8888 bitmap and saves it as a PNG with a random name in
     * a files folder under the app files path. Only the file name is returned. It returns an empty
     * string before the map exists or while the map has no size. The bitmap is recycled and the
     * stream closed in finally, including when the file cannot be opened. PNG ignores the quality
     * value 100.
     */
    @Override
    @ScriptAllowed
    @Keep
    public String captureImage(Object...rawArgs) {
        final MapView mapView = getOpenStreetMap();

        if (mapView == null) {
            return "";
        }

        final int vW = mapView.getWidth();
        final int vH = mapView.getHeight();

        if (vW <= 0 || vH <= 0) {
            return "";
        }

        Bitmap bmp = Bitmap.createBitmap(vW, vH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        mapView.draw(canvas);

        File outputFolder = new File(getApp().getAppFilesPath(), "files");

        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            throw new IllegalStateException("CaptureImage" + "(): Cannot create directory " + outputFolder);
        }

        File outputFile = new File(outputFolder, "map_capture_" + UUID.randomUUID().toString() + ".png");
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(outputFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

            return outputFile.getName();
        }
        catch (FileNotFoundException e) {
            throw ExceptionWrapper.wrap(e);
        }
        finally {
            Utils.recycleBitmap(bmp);
            Utils.closeSafely(fos);
        }
    }

    /**
     * Hands navigation to an installed app chosen by source. external and its alias share one
     * package, the two osmand values each have their own, and any other value is used directly as
     * a package name. internal, also used for an empty source, only removes the source key and
     * starts nothing. A non-object argument is ignored.
     */
    @Override
    @ScriptAllowed
    @Keep
    public void routeTo(final Object...rawArgs) {
        Utils.checkNotNull("RouteTo", rawArgs);

        Utils.checkArgumentsCount("RouteTo", rawArgs, 1);

        if (!(rawArgs[0] instanceof NativeObject)) {
            return;
        }

        final NativeObject lOpts = (NativeObject) rawArgs[0];
        String mapSource = ScriptObjectUtils.getString(lOpts, "source", "internal");

        if (TextUtils.isEmpty(mapSource)) {
            mapSource = "internal";
        }

        switch (mapSource) {
            case "external":
            case "google_maps":
                requireMapApp("RouteTo", "com.google.android.apps.maps");
                launchRouteApp(lOpts, "com.google.android.apps.maps");
                break;
            case "osmand":
                requireMapApp("RouteTo", "net.osmand");
                launchRouteApp(lOpts, "net.osmand");
                break;
            case "internal":
                lOpts.remove("source");
                break;
            case "osmand_plus":
                requireMapApp("RouteTo", "net.osmand.plus");
                launchRouteApp(lOpts, "net.osmand.plus");
                break;
            default:
                requireMapApp("RouteTo", mapSource);
                launchRouteApp(lOpts, mapSource);
                break;
        }
    }

    /**
     * Checks that the package is installed through PackageManager.getApplicationInfo. A
     * NameNotFoundException becomes an IllegalArgumentException, whose message names the app for
     * the three known packages.
     */
    public final void requireMapApp(String functionName, String packageName) {
        if (TextUtils.isEmpty(functionName)) {
            throw new IllegalArgumentException("Empty function name argument");
        }

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException(functionName + "(): Empty package name argument");
        }

        PackageManager packageManager = getContext().getApplicationContext().getPackageManager();

        try {
            packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            switch (packageName) {
                case "net.osmand":
                    throw new IllegalArgumentException(functionName + "(): OsmAnd is not installed on this device");
                case "com.google.android.apps.maps":
                    throw new IllegalArgumentException(functionName + "(): Google Maps is not installed on this device");
                case "net.osmand.plus":
                    throw new IllegalArgumentException(functionName + "(): OsmAnd+ is not installed on this device");
                default:
                    throw new IllegalArgumentException(functionName + "(): Map application " + packageName
                            + " is not installed on this device");
            }
        }
    }

    /**
     * Coordinates are used when either one differs from the -1.0 default for a missing key;
     * otherwise the address is used. For example, mode walking sends w, and an empty mode sends d.
     */
    public final void launchRouteApp(NativeObject lOpts, String packageName) {
        double latitude = ScriptObjectUtils.getDouble(lOpts, "destinationLatitude", -1.0);
        double longitude = ScriptObjectUtils.getDouble(lOpts, "destinationLongitude", -1.0);
        String address = ScriptObjectUtils.getString(lOpts, "address", null);
        String mode = ScriptObjectUtils.getString(lOpts, "mode", "driving");

        // Navigation intents only take the first letter of the travel mode
        launchNavigation(address, latitude != -1.0 || longitude != -1.0 ? new GeoPoint(latitude, longitude) : null,
                TextUtils.isEmpty(mode) ? "d" : mode.substring(0, 1), packageName);
    }

    /**
     * Builds a navigation URI with the destination as latitude,longitude or as the raw address,
     * and adds the mode when there is one. It then starts an ACTION_VIEW intent limited to the
     * package. With neither a destination nor an address, it returns without starting anything.
     */
    public final void launchNavigation(String address, GeoPoint destination, String mode, String packageName) {
        StringBuilder builder = new StringBuilder();
        builder.append("google.navigation:q=");

        if (destination != null) {
            builder.append(destination.getLatitude());
            builder.append(",");
            builder.append(destination.getLongitude());
        }
        else {
            if (TextUtils.isEmpty(address)) {
                return;
            }
            builder.append(address);
        }

        if (!TextUtils.isEmpty(mode)) {
            builder.append("&mode=");
            builder.append(mode);
        }

        Uri uri = Uri.parse(builder.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        getActivity().startActivity(intent);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void resetMinMaxZoom(Object...rawArgs) {
        // Passes null for both limits, which also clears the ones set from min-zoom and max-zoom.
        if (mapView == null) return;

        mapView.setMinZoomLevel(null);
        mapView.setMaxZoomLevel(null);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void restrictMapToBounds(Object...rawArgs) {
        throw new UnsupportedOperationException("RestrictMapToBounds" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    @Keep
    public void setMaxZoom(Object...rawArgs) {
        Utils.checkNotNull("SetMaxZoom", rawArgs);

        Utils.checkArgumentsCount("SetMaxZoom", rawArgs, 1);

        // Input that does not parse becomes -1 and is ignored, so -1 itself cannot be set as a
        // limit. Nothing happens before the map exists.
        double zoom = NumberUtils.toDouble(rawArgs[0], -1);
        if (zoom == -1) return;

        MapView gMap = mapView;
        if (gMap == null) return;

        gMap.setMaxZoomLevel(zoom);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void setMinZoom(Object...rawArgs) {
        Utils.checkNotNull("SetMinZoom", rawArgs);

        Utils.checkArgumentsCount("SetMinZoom", rawArgs, 1);

        // Same rules as setMaxZoom, applied to the lower limit.
        double zoom = NumberUtils.toDouble(rawArgs[0], -1);

        if (zoom == -1) return;

        MapView gMap = mapView;

        if (gMap == null) return;

        gMap.setMinZoomLevel(zoom);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void zoomToBounds(Object...rawArgs) {
        // Converts the arguments to points and zooms to their bounds with animation. Off the UI
        // thread the zoom is posted, and errors are reported rather than thrown.
        Utils.checkNotNull("ZoomToBounds", rawArgs);
        final List<GeoPoint> geopoints = GeoUtils.latLngListFromObjects(rawArgs);
        final BoundingBox box = GeoUtils.boundsOfList(geopoints);

        if (Utils.isMainThread()) {
            mapView.zoomToBoundingBox(box, true);
        }
        else {
            runOnUi(() -> zoomToBoundingBoxInternal(box));
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public void zoomTo(Object...rawArgs) {
        // Needs latitude and longitude, which Double.parseDouble rejects with
        // NumberFormatException when they are not numeric. The optional zoom defaults to 16 and
        // animate to false.
        Utils.checkNotNull("ZoomTo", rawArgs);

        Utils.checkArgumentsRange("ZoomTo", rawArgs, 2, 4);

        final double lat = Double.parseDouble(StringUtils.asString(rawArgs[0]));
        final double lng = Double.parseDouble(StringUtils.asString(rawArgs[1]));
        final double zoomTo = Utils.getDoubleArgument(rawArgs, 2, 16);
        final boolean animate = Utils.getBooleanArgument(rawArgs, 3, false);

        animateTo(new GeoPoint(lat, lng), zoomTo, animate);
    }

    @Override
    @ScriptAllowed
    @Keep
    public void setFollowUserLocation(Object...rawArgs) {
        // StringUtils.isTrue turns the argument into the flag. The location overlay must already
        // exist.
        Utils.checkArgumentsCount("SetFollowUserLocation", rawArgs, 1);

        final boolean follow = StringUtils.isTrue(rawArgs[0]);

        if (Utils.isMainThread()) {
            userLocationOverlay.setFollowLocation(follow);
        }
        else {
            runOnUi(() -> setFollowInternal(follow));
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public void setZoom(Object...rawArgs) {
        // -1 also marks an argument that did not parse, so it is never applied as a zoom. Nothing
        // happens before the map exists.
        Utils.checkArgumentsCount("SetZoom", rawArgs, 1);

        final double zoom = NumberUtils.toDouble(rawArgs[0], -1);

        if (zoom == -1) return;

        if (mapView == null) return;

        if (Utils.isMainThread()) {
            mapView.setZoomLevel(zoom);
        }
        else {
            runOnUi(() -> setZoomInternal(zoom));
        }

    }

    @Override
    @ScriptAllowed
    @Keep
    public void moveTo(Object...rawArgs) {
        // Recentres on the point and keeps the current zoom; unlike zoomTo, it takes exactly two
        // arguments.
        Utils.checkArgumentsCount("MoveTo", rawArgs, 2);

        double lat = Double.parseDouble(StringUtils.asString(rawArgs[0]));
        double lng = Double.parseDouble(StringUtils.asString(rawArgs[1]));

        moveCenterTo(new GeoPoint(lat, lng));
    }

    /**
     * Runs the collection's selecteditem action for the clicked record, serially in the
     * background. It returns false without a property name, or when the content collection
     * declares no selecteditem node, so the click stays unhandled. getContentCollectionInternal
     * resolves the collection again and throws when it cannot.
     */
    public final boolean handleItemSelected(final IXoneObject item) {
        if (TextUtils.isEmpty(propName)) return false;

        IXoneCollection sourceCollection = getContentCollectionInternal();

        if (sourceCollection.getProperties().getChild("selecteditem") == null) {
            return false;
        }

        final ScreenController screenController = (ScreenController) getActivity();
        ExecuteSelectedItemTask execSelItem = new ExecuteSelectedItemTask(screenController, item);

        execSelItem.runSeriallyAsyncTask();

        return true;
    }

    /**
     * Shows the error on the host activity, which must implement ErrorReporter for the cast. When
     * the activity is null, the stack trace is printed instead.
     */
    public void reportError(Throwable error) {
        ErrorReporter activity = (ErrorReporter) getActivity();

        if (activity == null) {
            error.printStackTrace();
            return;
        }

        activity.showError(error);
    }

    /**
     * Accepts a number, or one of center, top, bottom, left and right, trimmed and in any case.
     * Numbers pass through without a range check. Words map to 0, 0.5 or 1, and null, blank or
     * anything else gives defaultValue. Example: " Center " becomes 0.5, 0.25 stays 0.25, and
     * middle gives the default.
     */
    public static float parseAnchor(String anchor, float defaultValue) {
        if (anchor == null) {
            return defaultValue;
        }

        anchor = anchor.trim().toLowerCase(Locale.US);

        if (TextUtils.isEmpty(anchor)) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(anchor);
        } catch (final NumberFormatException e) {
            switch (anchor) {
                case "center":
                    return 0.5f;
                case "top":
                    return 0;
                case "bottom":
                    return 1.0f;
                case "left":
                    return 0;
                case "right":
                    return 1.0f;
                default:
                    return defaultValue;
            }
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        // Script-visible description that lists the bound object and the collection when they are
        // present.
        StringBuilder sb = new StringBuilder();
        sb.append("OpenStreetMap view object.");
        if (dataObject != null) {
            sb.append("\nData object: ").append(dataObject.toString());
        }
        if (contentCollection != null) {
            sb.append("\nData collection: ").append(contentCollection.toString());
        }

        return sb.toString();
    }

    /**
     * Called by MapEventsOverlay on a confirmed single tap. Without an onmapclicked callback it
     * returns false, leaving the tap to other overlays. Otherwise it queues the callback with the
     * tap's coordinates on the serial executor and consumes the tap.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        final BindingList clickCallbacks = dataObject.getEventCallback("onmapclicked", propName);

        if (clickCallbacks == null) {
            return false;
        }

        final IXoneApp ownerApp = dataObject.getOwnerApp();
        final double lat = geoPoint.getLatitude();
        final double lng = geoPoint.getLongitude();
        final EventOnMapClicked clickEvent = new EventOnMapClicked(ownerApp, dataObject, propName, lat, lng);
        final Object[] params = new Object[]{new KeyValue("e", clickEvent)};

        new EventCallbackAsyncTask((ScreenController) getActivity(),
                dataObject, ((ScreenController) getActivity()).getHandler(), clickCallbacks, params, null, null)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    /**
     * Same as singleTapConfirmedHelper, for long presses and the onmaplongclicked callback.
     */
    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        final BindingList clickCallbacks = dataObject.getEventCallback("onmaplongclicked", propName);

        if (clickCallbacks == null) {
            return false;
        }

        final IXoneApp ownerApp = dataObject.getOwnerApp();
        final double lat = geoPoint.getLatitude();
        final double lng = geoPoint.getLongitude();
        final EventOnMapLongClicked clickEvent = new EventOnMapLongClicked(ownerApp, dataObject, propName, lat, lng);
        final Object[] params = new Object[]{new KeyValue("e", clickEvent)};
        ScreenController activity = (ScreenController) getActivity();
        final Handler uiHandler = activity.getHandler();
        new EventCallbackAsyncTask(activity, dataObject, uiHandler, clickCallbacks, params, null, null)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the POIs button is handled here, and a drawer locked closed ignores it.
        if (view == button) {
            if (getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                return;
            }

            openDrawer(Gravity.START);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Creates the lifecycle tracker once and registers it with the Application on every
        // attach. onDetachedFromWindow unregisters it, so each attachment holds one registration.
        super.onAttachedToWindow();

        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new MapActivityLifecycleTracker(this);
        }

        ((Application) getApplicationContext())
                .registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels the marker load and detaches the map explicitly, because destroy mode is off,
        // then unregisters the lifecycle tracker. mapView keeps its reference afterwards.
        super.onDetachedFromWindow();

        Future task = loadTask;

        if (task != null) {
            task.cancel(true);
            loadTask = null;
        }

        MapView mapView = this.mapView;

        if (mapView != null) {
            mapView.onDetach();
        }

        if (!(lifecycleCallbacks instanceof Application.ActivityLifecycleCallbacks)) {
            return;
        }

        ((Application) getApplicationContext())
                .unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
    }

    /**
     * This and the next two drawer helpers return early while the drawer is locked closed, which
     * is the case when show-pois is off.
     */
    public void closePoisDrawer() {
        if (getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            return;
        }

        closeDrawer(Gravity.START);
    }

    public void togglePoisDrawerNow() {
        if (getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            return;
        }

        if (isDrawerOpen(Gravity.START)) {
            closeDrawer(Gravity.START);
        }
        else {
            openDrawer(Gravity.START);
        }
    }

    public void openPoisDrawer() {
        if (getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            return;
        }

        openDrawer(Gravity.START);
    }

    /**
     * Resolves the contents collection by name from the data object. A missing contents attribute
     * or an unknown collection throws, and any failure is wrapped by ExceptionWrapper.
     */
    private IXoneCollection getContentCollectionInternal() {
        final String collName = getContentsName();

        if (TextUtils.isEmpty(collName)) {
            throw new IllegalArgumentException("Property " + propName
                    + " in collection " + dataObject.getOwnerCollection().getName()
                    + " has not declared contents attribute");
        }

        try {
            final IXoneCollection collection = dataObject.Contents(collName);

            if (collection == null) {
                throw new IllegalArgumentException("Collection " + collName + " not found");
            }

            return collection;
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Activity.runOnUiThread runs the action at once when already on the UI thread and posts it
     * otherwise.
     */
    private void runOnUi(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    /**
     * Zooms to a box around the point with 20 dp of padding, the given zoom as the upper limit and
     * a 2000 ms animation. With animate true the box comes from boundsAroundWithZoom, otherwise
     * from the point alone, so the flag picks the box rather than switching animation on. Off the
     * UI thread the call is repeated there through zoomToPoint.
     */
    public void animateTo(GeoPoint point, double zoom, boolean animate) {
        if (mapView == null || point == null) return;

        if (Utils.isMainThread()) {
            final BoundingBox box = animate
                    ? GeoUtils.boundsAroundWithZoom(point, zoom)
                    : GeoUtils.pointToBounds(point);

            mapView.zoomToBoundingBox(box, true, dpToPxInt(20), zoom, 2000L);
        }
        else {
            runOnUi(() -> zoomToPoint(point, zoom, animate));
        }
    }

    /**
     * Fits all points with 20 dp of padding, up to the map's max zoom, over 2000 ms. A null or
     * empty list and a missing map are ignored, and errors are reported.
     */
    public void zoomToPoints(List points) {
        try {
            if (points == null || points.isEmpty() || mapView == null) return;

            final BoundingBox box = GeoUtils.boundsOfList(points);
            final int padding = dpToPxInt(20);

            mapView.zoomToBoundingBox(box, true, padding, mapView.getMaxZoomLevel(), 2000L);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Converts a platform Location to a GeoPoint for animateTo. A null location or a missing map
     * is ignored.
     */
    public void moveToLocation(Location location, double zoomTo, boolean animate) {
        if (mapView == null || location == null) return;

        final GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
        animateTo(point, zoomTo, animate);
    }


    /**
     * The current zoom is the cap, so the map pans to the point without zooming in past the
     * present level.
     */
    public void moveCenterTo(final GeoPoint geoPoint) {
        if (mapView == null || geoPoint == null) return;

        if (Utils.isMainThread()) {
            final BoundingBox box = GeoUtils.pointToBounds(geoPoint);
            mapView.zoomToBoundingBox(box, true, dpToPxInt(20), getZoom(), null);
        }
        else {
            runOnUi(() -> moveToPoint(geoPoint));
        }
    }

    /**
     * The host screen went to the background: location updates stop unless they are to go on
     * there.
     */
    public void onHostActivityPaused() {
        if (!followLocationOnBackground) {
            stopUserLocation();
        }
    }

    /**
     * Restarts tracking when show-user-location is on.
     */
    public void onHostActivityResumed() {
        if (showUserLocation) {
            startUserLocation();
        }
    }

    public void startUserLocation() {
        MyLocationNewOverlay locLayer = userLocationOverlay;
        if (locLayer == null) return;

        locLayer.enableMyLocation();

    }

    /**
     * Treats the raw list as overlays and removes each one through removeOverlay. A null list is
     * ignored.
     */
    public void removeOverlays(List overlays) {
        if (overlays == null) {
            return;
        }

        final List<Overlay> layers = (List<Overlay>) overlays;

        for (final Overlay overlay : layers) {
            removeOverlay(overlay);
        }
    }

    public final void removeLineOverlaysOnUi(final List overlays) {
        removeOverlays(overlays);
    }

    /**
     * Reads id, color, fillcolor, pattern, width and onClick from the options and builds a filled
     * Polygon. The default id is the point list's hashCode as a string, taken before the ring is
     * closed. Drawing and storing happen on the UI thread, so from another thread the id can be
     * returned before the area appears.
     */
    public final String buildArea(NativeObject lOpts, List geopoints) {
        String line = ScriptObjectUtils.getString(lOpts, "id", StringUtils.asString(geopoints.hashCode()));
        int lineColor = ScriptObjectUtils.getColor(lOpts, "color", Color.BLACK);
        int fillColor = ScriptObjectUtils.getColor(lOpts, "fillcolor", Color.parseColor("#339966"));
        String pattern = ScriptObjectUtils.getString(lOpts, "pattern", "");
        float strokeWidth = ScriptObjectUtils.getFloat(lOpts, "width", 2);
        Object eonClick = ScriptObjectUtils.getObjectProperty(lOpts, "onClick");

        // Close the polygon by repeating its first point
        if (!GeoUtils.isClosedRing(geopoints)) {
            // Needs at least three points: A, B, C becomes A, B, C, A, while a list of two points
            // is left as it is. A new GeoPoint is added rather than the first point itself.
            if (geopoints.size() > 2) {
                final GeoPoint firstPoint = (GeoPoint) geopoints.get(0);
                final GeoPoint lastPoint = new GeoPoint(firstPoint.getLatitude(), firstPoint.getLongitude());
                geopoints.add(lastPoint);
            }
        }

        final Polygon areaOverlay = new Polygon();
        areaOverlay.setPoints(geopoints);
        areaOverlay.setStrokeColor(lineColor);
        areaOverlay.getOutlinePaint().setPathEffect(parsePathEffect(pattern));
        areaOverlay.setFillColor(fillColor);
        areaOverlay.setStrokeWidth(strokeWidth);

        if (eonClick != null) {
            final IXoneObject selfObject = getSelfObject();
            // The self captured here is the one the tap handler runs with later.
            areaOverlay.setOnClickListener(((overlay, mapView, p) -> invokeTapHandler(eonClick, selfObject, overlay, mapView, p)));
        }

        if (Utils.isMainThread()) {
            setArea(line, areaOverlay);
        }
        else {
            runOnUi(() -> setArea(line, areaOverlay));
        }

        return line;
    }

    /**
     * Adapter for the polygon click listener's signature; the overlay, map and point are not
     * passed to the script.
     */
    public final boolean invokeTapHandler(Object callback, IXoneObject selfObject, PolyOverlayWithIW overlay, MapView mapView, GeoPoint point) {
        return runCallbackWithSelf(callback, selfObject);
    }

    /**
     * Runs the script callback with the global self set to selfObject and restores the previous
     * self in finally. It always returns false, so the tap is not consumed and other overlays can
     * still handle it. Errors are reported, not thrown.
     */
    public final boolean runCallbackWithSelf(Object callback, IXoneObject selfObject) {
        try {
            ScriptableObject globalScope = XOneJavascript.getGlobalScope();

            if (globalScope == null) {
                XOneJavascript.callObject(callback);
                return false;
            }

            Object prevSelf = ScriptableObject.getProperty(globalScope, "self");
            ScriptableObject.putProperty(globalScope, "self", selfObject);

            try {
                XOneJavascript.callObject(callback);
            } finally {
                ScriptableObject.putProperty(globalScope, "self", prevSelf);
            }

            return false;
        } catch (Exception e) {
            reportError(e);
            return false;
        }
    }

    /**
     * Removes any overlay stored under the same id before adding the new one at the Area layer, so
     * drawing an id again does not stack polygons.
     */
    public final void setArea(String id, Polygon areaOverlay) {
        if (areaLayers.containsKey(id)) {
            PolyOverlayWithIW overlay = (PolyOverlayWithIW) areaLayers.get(id);

            if (overlay != null) {
                getOpenStreetMap().getOverlays().remove(overlay);
            }
        }

        addOverlay(app.route.LayerType.Area, areaOverlay);
        areaLayers.put(id, areaOverlay);
    }

    public final void drawLineInternal(String mode, String line, int lineColor, float strokeWidth, final List geopoints) {
        drawLineByStyle(mode, line, lineColor, strokeWidth, geopoints);
    }

    /**
     * Requires a url. It uses the platform user agent or, when that is empty, the app name
     * followed by /1. OsrmRouteTask is then asked for a route through the points in the given
     * mode, and the result may be null.
     */
    public final Route buildRouteService(String funcname, final String url, final String mode, final List geopoints) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(funcname + "(): Empty url argument");
        }

        final Context appContext = getApplicationContext();
        String userAgent = Utils.getUserAgent(appContext);

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = getApp().getAppName() + "/1";
        }

        final OsrmRouteTask osrmRouteService = new OsrmRouteTask(appContext, url, userAgent, mode);

        return osrmRouteService.fetchRoute(geopoints);
    }

    /**
     * Target used by zoomToBounds when it is called off the UI thread. It reports errors instead
     * of throwing them.
     */
    public final void zoomToBoundingBoxInternal(BoundingBox box){
        try {
            getOpenStreetMap().zoomToBoundingBox(box, true);
        } catch (final Exception e) {
            reportError(e);
        }
    }

    @Override
    @ScriptAllowed
    @Keep
    public double getZoom() {
        // Returns 16 before the map exists.
        if (mapView == null) {
            return 16;
        }
        return mapView.getZoomLevel();
    }

    /**
     * Queues the onmapready callback, if the bound object has one, on the serial executor.
     * createMap calls this as its last step.
     */
    public final void fireMapReady() {
        final IXoneObject selfObject = getDataObject();

        if (selfObject == null) {
            return;
        }
        BindingList eventCallback = selfObject.getEventCallback("onmapready", propName);

        if (eventCallback == null) {
            return;
        }

        final IXoneApp ownerApp = selfObject.getOwnerApp();
        final EventOnMapReady mapLoaded = new EventOnMapReady(ownerApp, selfObject, propName);
        final Object[] params = new Object[]{new KeyValue("e", mapLoaded)};

        new EventCallbackAsyncTask((ScreenController) getActivity(),
                selfObject,
                ((ScreenController) getActivity()).getHandler(),
                eventCallback, params, null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Fires onmapzoomchanged only when the level differs from the last one seen. lastZoom is
     * updated before the callback check, so repeated levels are filtered even without a handler.
     * The event carries the new level and the visible bounds. It always returns false, so other
     * listeners still get the event.
     */
    @Override
    public boolean onZoom(ZoomEvent event) {
        if (lastZoom != null && lastZoom.doubleValue() == event.getZoomLevel()) {
            return false;
        }

        this.lastZoom = event.getZoomLevel();

        final IXoneObject selfObject = getDataObject();

        if (selfObject == null) {
            return false;
        }

        final BindingList eventCallback = selfObject.getEventCallback("onmapzoomchanged", propName);

        if (eventCallback == null) {
            return false;
        }

        final NativeArray mapBounds = GeoUtils.boundsToJsArray(getBoundsInternal());
        final EventOnMapZoomChanged zoomChangedEvent = new EventOnMapZoomChanged(selfObject.getOwnerApp(), selfObject, propName,
                lastZoom, mapBounds);
        final Object[] params = new Object[]{new KeyValue("e", zoomChangedEvent)};

        new EventCallbackAsyncTask((ScreenController) getActivity(),
                selfObject, ((ScreenController) getActivity()).getHandler(), eventCallback,
                params, null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return false;
    }

}
