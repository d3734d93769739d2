package com.pelvera.maps.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnMarkerClick;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.script.MarkerScriptWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import activitysupport.ErrorReporter;

import threading.UiThreadRunner;

/**
 * A Google map that shows a list of points as markers: each point is a "latitude##longitude" pair,
 * or an address that is geocoded when it has no coordinates. Routes drawn on it are kept by overlay
 * id. The map comes from the MapView once it is ready; until then getGoogleMap() is null and the
 * points wait.
 */
public final class XoneMapsViewEmbed extends FrameLayout {

    public final MapView mapView;
    public GoogleMap googleMap;
    public IXoneObject dataObject;
    public boolean zoomToPois = true;

    public String globalTitle;
    public String propName;
    public String imagePath;
    public final List<String> descriptions = new ArrayList<>();
    public final List<String> coordinates = new ArrayList<>();
    public final List<String> addresses = new ArrayList<>();

    public final Map<String, List<Polyline>> routes = new HashMap<>();

    public XoneMapsViewEmbed(Context context) {
        super(context);
        mapView = new MapView(context);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapView.onCreate(null);
        mapView.getMapAsync(map -> {
            googleMap = map;
            refreshMap();
        });
    }

    /**
     * Runs the task on the UI thread: at once when called there, else posted.
     */
    public static void runOnUiThread(Runnable task) {
        UiThreadRunner.runOnUiThread(task);
    }

    /**
     * Runs the task on the UI thread and waits for its result.
     */
    public static <T> T runOnUiThreadResult(Callable<T> task) {
        return UiThreadRunner.callOnUiThread(task);
    }

    /**
     * Runs a marker wrapper's own click callback, with the map's data object as self.
     */
    public static Object invokeWrapperCallbackStatic(XoneMapsViewEmbed embed, MarkerScriptWrapper scriptWrapper) {
        if (scriptWrapper == null || !scriptWrapper.hasCallback()) {
            return null;
        }
        scriptWrapper.invokeCallback(embed == null ? null : embed.dataObject);
        return null;
    }

    /**
     * Calls a script callback with the click event of the marker (and the extra argument, when
     * there is one).
     */
    public static Object invokeMarkerCallbackStatic(XoneMapsViewEmbed embed, IXoneObject sender, Object callback,
                                                    MarkerScriptWrapper scriptWrapper, Object extraArgument) {
        if (callback == null) {
            return null;
        }
        final EventOnMarkerClick event = new EventOnMarkerClick(sender, scriptWrapper);
        if (extraArgument == null) {
            return XOneJavascript.callObject(callback, event);
        }
        return XOneJavascript.callObject(callback, event, extraArgument);
    }

    /**
     * Runs the data object's node named key with the clicked cluster's latitude, longitude and the
     * extra value.
     */
    public static Object fireClusterClickStatic(XoneMapsViewEmbed embed, String key, double latitude, double longitude, Object extra) {
        if (embed == null || embed.dataObject == null || TextUtils.isEmpty(key)) {
            return null;
        }
        return embed.dataObject.ExecuteNode(key, new Object[]{latitude, longitude, extra});
    }

    /**
     * The points to show: titles, "latitude##longitude" pairs (null when missing) and addresses,
     * aligned by index; descriptions end in "##ID##" and the object id, which is not shown.
     */
    public void setItemData(String globalTitle, String propName, List descriptions, List coordinates, List addresses, String imagePath) {
        this.globalTitle = globalTitle;
        this.propName = propName;
        this.imagePath = imagePath;
        this.descriptions.clear();
        this.coordinates.clear();
        this.addresses.clear();
        for (Object item : descriptions) {
            this.descriptions.add(item == null ? null : item.toString());
        }
        for (Object item : coordinates) {
            this.coordinates.add(item == null ? null : item.toString());
        }
        for (Object item : addresses) {
            this.addresses.add(item == null ? null : item.toString());
        }
        refreshMap();
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public boolean getZoomToPois() {
        return zoomToPois;
    }

    /**
     * Puts the points' markers on the map again. Nothing happens until the map is ready.
     */
    public void refreshMap() {
        final GoogleMap map = googleMap;
        if (map == null) {
            return;
        }
        map.clear();
        routes.clear();
        final List<LatLng> positions = new ArrayList<>();
        final int count = Math.max(coordinates.size(), addresses.size());
        for (int i = 0; i < count; i++) {
            LatLng position = parseCoordinates(i < coordinates.size() ? coordinates.get(i) : null);
            if (position == null && i < addresses.size()) {
                position = geocodeAddress(addresses.get(i));
            }
            if (position == null) {
                continue;
            }
            final MarkerOptions options = new MarkerOptions().position(position);
            final String title = i < descriptions.size() ? descriptionText(descriptions.get(i)) : null;
            options.title(TextUtils.isEmpty(title) ? globalTitle : title);
            if (!TextUtils.isEmpty(imagePath) && new File(imagePath).isFile()) {
                options.icon(BitmapDescriptorFactory.fromPath(imagePath));
            }
            addMapMarker(options);
            positions.add(position);
        }
        if (zoomToPois) {
            zoomToListNow(positions);
        }
    }

    public Marker addMapMarker(MarkerOptions options) {
        final GoogleMap map = googleMap;
        if (map == null) {
            return null;
        }
        return map.addMarker(options);
    }

    /**
     * Centres the camera on the points: at street level for one point, on their middle for more.
     */
    public void zoomToListNow(List<LatLng> positions) {
        final GoogleMap map = googleMap;
        if (map == null || positions == null || positions.isEmpty()) {
            return;
        }
        if (positions.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), 16f));
            return;
        }
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (LatLng position : positions) {
            minLat = Math.min(minLat, position.latitude);
            maxLat = Math.max(maxLat, position.latitude);
            minLng = Math.min(minLng, position.longitude);
            maxLng = Math.max(maxLng, position.longitude);
        }
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2)));
    }

    /**
     * The first match of the host's geocoder, or null when there is none.
     */
    public LatLng geocodeAddress(String address) {
        if (TextUtils.isEmpty(address) || !Geocoder.isPresent()) {
            return null;
        }
        try {
            final List<Address> found = new Geocoder(getContext()).getFromLocationName(address, 1);
            if (found == null || found.isEmpty()) {
                return null;
            }
            return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps a drawn route line under its overlay id, so that it can be cleared later.
     */
    public void registerRoute(String overlayId, Polyline polyline) {
        List<Polyline> lines = routes.get(overlayId);
        if (lines == null) {
            lines = new ArrayList<>();
            routes.put(overlayId, lines);
        }
        lines.add(polyline);
    }

    /**
     * Removes the route drawn to a marker from the list (overlay id "none").
     */
    public void clearDefaultRoute() {
        final List<Polyline> lines = routes.remove("none");
        if (lines == null) {
            return;
        }
        for (Polyline line : lines) {
            line.remove();
        }
    }

    /**
     * Shows the error on the screen when it can report errors, else prints it.
     */
    public void reportError(Throwable e) {
        final Context context = getContext();
        if (context instanceof ErrorReporter) {
            ((ErrorReporter) context).showError(e);
        } else {
            e.printStackTrace();
        }
    }

    /* "latitude##longitude", or null when missing or unreadable. */
    private static LatLng parseCoordinates(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        final String[] parts = value.split("##");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /* The description without its "##ID##" suffix. */
    private static String descriptionText(String description) {
        if (description == null) {
            return null;
        }
        final int index = description.indexOf("##ID##");
        return index < 0 ? description : description.substring(0, index);
    }
}
