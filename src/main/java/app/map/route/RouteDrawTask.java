/*
 * Draws a route on the embedded map. The constructors fix the origin, destination, waypoints, line
 * style and Maps API key. call() runs off the UI thread: it fills a missing origin with the device
 * location read on the UI thread, asks DirectionsApi for the route points using the country code
 * of the current locale, and posts drawSegments back to the UI thread. The map view is held weakly
 * and counts as gone once its ScreenController is closing, which ends call() early. The lifecycle
 * and run methods hand off to AsyncTaskHelper.
 */
package app.map.route;

import app.maps.DirectionsApi;
import app.maps.MapsUtils;
import app.maps.TravelMode;

import com.google.android.gms.maps.model.PolylineOptions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import async.AsyncTask2;
import async.AsyncTaskHelper;
import threading.UiThreadRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import activitysupport.ScreenController;

import com.google.android.gms.maps.GoogleMap;

public final class RouteDrawTask implements AsyncTask2 {

    public final WeakReference<XoneMapsViewEmbed> embedRef;
    public final List<LatLng> waypoints;
    public final LatLng destination;
    public final int strokeColor;
    public final float strokeWidth;
    public final boolean geodesic;
    public final String overlayId;
    public final List stylePattern;
    public final TravelMode travelMode;
    public final String apiKey;

    /**
     * Not final because call() replaces a null origin with the current location.
     */
    public LatLng origin;

    /**
     * The first waypoint becomes the origin and the last becomes the destination; both also stay
     * in the waypoint list. An empty list makes get(0) throw, and a single point makes origin and
     * destination equal. A missing API key fails construction with IllegalArgumentException, so no
     * task is built.
     */
    public RouteDrawTask(XoneMapsViewEmbed vParentMap, List<LatLng> lstWaypoints, TravelMode travelMode, int strokeColor, float strokeWidth, boolean geodesic, String overlayId, List stylePattern) {

        if (vParentMap == null) throw new NullPointerException("vParentMap == null");
        if (lstWaypoints == null) throw new NullPointerException("lstWaypoints == null");

        embedRef = new WeakReference<>(vParentMap);
        waypoints = lstWaypoints;
        origin = waypoints.get(0);
        destination = waypoints.get(waypoints.size() - 1);
        this.travelMode = travelMode;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.geodesic = geodesic;
        this.overlayId = overlayId;
        this.stylePattern = stylePattern;
        apiKey = MapsUtils.getMapsApiKey(vParentMap.getContext());
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Google Maps browser API key not found. Please configure it in license.ini with key GoogleMapsBrowserApiKey");
        }
    }

    /**
     * A null origin is allowed and means "start from the current location", resolved later in
     * call(). The waypoint list is empty.
     */
    public RouteDrawTask(XoneMapsViewEmbed vParentMap, LatLng latLngOrigin, LatLng latLngDestination, TravelMode travelMode, int strokeColor, float strokeWidth, boolean geodesic, String overlayId, List stylePattern) {

        if (vParentMap == null) throw new NullPointerException("vParentMap == null");
        if (latLngDestination == null) throw new NullPointerException("latLngDestination == null");

        embedRef = new WeakReference<>(vParentMap);
        waypoints = new ArrayList<>();

        origin = latLngOrigin;
        destination = latLngDestination;

        this.travelMode = travelMode;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.geodesic = geodesic;
        this.overlayId = overlayId;
        this.stylePattern = stylePattern;
        apiKey = MapsUtils.getMapsApiKey(vParentMap.getContext());
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Google Maps browser API key not found. Please configure it in license.ini with key GoogleMapsBrowserApiKey");
        }
    }

    private Context getEmbedContext() {

        XoneMapsViewEmbed vParentMap = getEmbed();
        if (vParentMap == null) return null;

        return vParentMap.getContext();
    }

    /**
     * Must run on the UI thread because it reads the GoogleMap. Returns the map's my-location when
     * known; otherwise it always returns null. If both the GPS and the network providers are off,
     * it also shows a toast and opens the system location settings.
     */
    public static LatLng getCurrentLocation(XoneMapsViewEmbed embed) {

        GoogleMap m = embed.getGoogleMap();
        if (m == null) return null;

        Location current_location = m.getMyLocation();
        if (current_location != null)
            return new LatLng(current_location.getLatitude(), current_location.getLongitude());

        final Context context = embed.getContext().getApplicationContext();

        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);

        if (manager == null) return null;

        boolean enabledGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledWiFi = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!enabledGPS && !enabledWiFi) {

            Utils.showToastSimple(context, "Por favor active los ajustes de localizaci\u00f3n en su dispositivo");

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed because the activity is started from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }

        return null;
    }

    @Override
    public Void call() {

        Thread.currentThread().setName("DrawRouteTask");

        if (origin == null) {
            final XoneMapsViewEmbed embed = getEmbed();
            if (embed == null) return null;
            // Blocks the worker until the UI thread returns the location; if no location is known,
            // origin stays null.
            origin = UiThreadRunner.callOnUiThread(() -> getCurrentLocation(embed));
        }

        // Do task in background thread

        final Locale locale = getLocale();

        // A null locale means the view or its resources are gone, so nothing is fetched or drawn.
        if (locale == null) return null;

        final String code = locale.getCountry();

        // Blocking network call on this worker thread; code is the locale's country, for example
        // "ES" for Locale("es", "ES").
        final List<LatLng> points = DirectionsApi.fetchDirections(
                apiKey,
                code,
                travelMode,
                geodesic,
                waypoints,
                origin,
                destination);

        // The view is looked up again after the fetch because it may have closed while the request
        // was running.
        final XoneMapsViewEmbed embed = getEmbed();

        if (embed == null || points.isEmpty()) return null;

        UiThreadRunner.runOnUiThread(() -> drawSegments(points, embed));

        return null;
    }

    public final Context getAppContext() {

        Context current_context = getEmbedContext();
        if (current_context == null)
            return null;

        return current_context.getApplicationContext();
    }

    public final Configuration getConfiguration() {

        Resources resources = getResources();
        if (resources == null) return null;

        return resources.getConfiguration();
    }

    public final Locale getLocale() {

        Configuration configuration = getConfiguration();
        if (configuration == null) return null;

        // From API 24 the first entry of the locale list is used; older versions read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return configuration.getLocales().get(0);
        else
            //noinspection deprecation
            return configuration.locale;
    }

    /**
     * Returns null when the view has been collected or when its ScreenController is closing; every
     * caller treats null as "stop".
     */
    public final XoneMapsViewEmbed getEmbed() {

        XoneMapsViewEmbed vParentMap = embedRef.get();
        if (vParentMap == null) return null;

        Context embedContext = vParentMap.getContext();
        if (embedContext instanceof ScreenController && ((ScreenController) embedContext).isClosing())
            return null;

        return vParentMap;
    }

    public final Resources getResources() {

        Context appContext = getAppContext();
        if (appContext == null)
            return null;

        return appContext.getResources();
    }

    /**
     * Adds one two-point polyline per consecutive pair of points, so 4 points draw 3 segments, and
     * fewer than 2 points draw nothing. A segment is skipped while the GoogleMap is null. Every
     * segment is registered under the same overlayId.
     */
    public final void drawSegments(List<LatLng> points, XoneMapsViewEmbed embed) {

        for (int index = 0; index < points.size() - 1; index++) {

            LatLng point_a = points.get(index);
            LatLng point_b = points.get(index + 1);

            PolylineOptions options = new PolylineOptions();
            options.add(point_a, point_b);
            options.width(5);
            options.color(strokeColor);
            // Replaces the width set above, so strokeWidth is the width that gets drawn.
            options.width(strokeWidth);
            options.geodesic(geodesic);

            if (stylePattern != null)
                options.pattern(stylePattern);

            GoogleMap gm = embed.getGoogleMap();

            if (gm == null) continue;

            embed.registerRoute(overlayId, gm.addPolyline(options));
        }
    }

    /**
     * Starts the task through AsyncTaskHelper and returns its Future.
     */
    public Future runAsync() {
        return AsyncTaskHelper.runAsync(this);
    }

    @Override
    public void onPostExecute(Object result) {
        AsyncTaskHelper.onPostExecute(this, result);
    }

    @Override
    public void onPreExecute() {
        AsyncTaskHelper.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        AsyncTaskHelper.onProgressUpdate(this, values);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService service) {
        return AsyncTaskHelper.runExecutor(this, service);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }
}
