/*
 * Opens the first customer's edit form through ScriptHarness, finds the map view tagged PLANO, and
 * checks what scripts and the form do with it. The tests cover customer markers loaded from data,
 * a marker whose click runs a script function, a route fetched from a local routing server, a WMS
 * layer added and then removed, and a marker kept by a script that must survive form refreshes.
 * loadDemoApp gives each test a fresh harness. openMap turns the form into the view, and markers
 * turns the view's overlays into its Marker list; the tests share both helpers.
 */
package com.pelvera.android.openstreetmap.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import localservers.RouteServer;

/**
 * The OpenStreetMap view that a customer's form makes for its "PLANO" contents (Mapa: all customers) shows
 * the demo app's customers as markers, a marker that a script adds calls the script back when tapped, and a script's route
 * comes from the routing service that it names (an OSRM stand-in on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenStreetMapViewTest {
    /**
     * Shared by every helper and test in the class, and replaced by loadDemoApp before each test.
     */
    private ScriptHarness harness;

    @Before
    public void loadDemoApp() throws Exception {
        harness = new ScriptHarness();
    }

    /** The map that the first customer's edit form makes for its PLANO property (contents Mapa, viewmode map). */
    private XOneOpenStreetMapView openMap() throws Exception {
        // Looks the view up by tag in the form's window. The instanceof check makes a wrong view
        // fail as an assertion instead of as a ClassCastException.
        View view = harness.openEditForm("Clientes", 0).getWindow().getDecorView().findViewWithTag("PLANO");
        assertTrue(view instanceof XOneOpenStreetMapView);
        return (XOneOpenStreetMapView) view;
    }

    /**
     * Collects only the Marker overlays, in overlay order, so route lines and tile overlays on the
     * same map are skipped. A map with no markers gives an empty list.
     */
    private static List<Marker> markers(XOneOpenStreetMapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOpenStreetMap().getOverlays()) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        return markers;
    }

    @Test
    public void mapShowsTheCustomersAsMarkersAndTapsReachTheScript() throws Exception {
        XOneOpenStreetMapView map = openMap();
        // Customers reach the view's cache asynchronously. The loop polls up to 200 times, 20 ms
        // apart (about 4 s), and drains the main looper each time so posted work runs. It stops as
        // soon as three are cached; if it times out, the size assertion below fails.
        for (int i = 0; i < 200 && map.cache.getCount() < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        List<Marker> loaded = markers(map);
        assertEquals(3, loaded.size());
        List<String> titles = new ArrayList<>();
        // The snippet carries the customer name, so titles lines up index for index with loaded,
        // and indexOf finds the matching marker's position.
        for (Marker marker : loaded) titles.add(marker.getSnippet());
        assertTrue(titles.contains("Bruno Diaz"));
        GeoPoint madrid = loaded.get(titles.indexOf("Bruno Diaz")).getPosition();
        // With a tolerance of 1e-9 the coordinates must come through from the data unchanged.
        assertEquals(40.4168, madrid.getLatitude(), 1e-9);
        assertEquals(-3.7038, madrid.getLongitude(), 1e-9);

        // The app's script engine makes the click callback, as an app script would.
        NativeObject script = (NativeObject) XOneJavascript.evaluateScript(harness.app, "test",
                "(function() { var taps = []; return { taps: taps, onTap: function(e) { taps.push(e); } }; })();",
                null, null);
        // Script options built as a Rhino object: a position plus onClick holding the script's own
        // function, so a tap has to travel back into that script's scope.
        NativeObject options = new NativeObject();
        options.put("latitude", options, 39.0);
        options.put("longitude", options, -1.0);
        options.put("onClick", options, script.get("onTap"));
        map.addMarker(options);
        // The added marker is picked out by an exact == on latitude 39.0, which works because the
        // value was set and not computed. If several markers match, the last one wins.
        Marker added = null;
        for (Marker marker : markers(map)) {
            if (marker.getPosition().getLatitude() == 39.0) added = marker;
        }
        assertNotNull(added);
        // performClick returns true when the marker handled the click. The taps array then holding
        // one element shows the script callback ran exactly once.
        assertTrue(added.performClick(map.getOpenStreetMap()));
        assertEquals(1L, ((NativeArray) script.get("taps")).getLength());
    }

    @Test
    public void scriptDrawsTheRouteOfTheRoutingService() throws Exception {
        XOneOpenStreetMapView map = openMap();
        // The server is started before the options are built so its URL can be embedded in them.
        RouteServer server = RouteServer.start();
        // Context.enter binds a Rhino context to this thread. The finally block pairs it with exit
        // and stops the server even if drawRoute throws.
        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            // Two waypoints given as 'lat,lon' strings, the id r1 under which the route's lines
            // are stored, and urlType osrm naming the kind of service at url.
            NativeObject options = (NativeObject) cx.evaluateString(scope,
                    "({ route: 'r1', waypoints: ['37.3891,-5.9845', '40.4168,-3.7038'], urlType: 'osrm', url: '"
                            + server.getUrl() + "' });", "test", 1, null);
            map.drawRoute(options);
        } finally {
            Context.exit();
            server.stop();
        }
        // routeLayers keeps a route's polylines under its id; the unchecked cast assumes the
        // stored value is a list of Polyline.
        List<Polyline> lines = (List<Polyline>) map.routeLayers.get("r1");
        assertEquals(1, lines.size());
        List<GeoPoint> path = lines.get(0).getActualPoints();
        // The test expects a two-point path: it starts at the first waypoint's latitude and ends
        // at the second's longitude, within 1e-5.
        assertEquals(2, path.size());
        assertEquals(37.3891, path.get(0).getLatitude(), 1e-5);
        assertEquals(-3.7038, path.get(1).getLongitude(), 1e-5);
        assertTrue(map.getOpenStreetMap().getOverlays().contains(lines.get(0)));
    }

    /** A script's MapApi calls reach their varargs methods: no bridge with a plain Object[] stands beside them. */
    @Test
    public void scriptAddsAndRemovesAWmsLayer() throws Exception {
        // Reflection guard over the declared methods: any synthetic bridge method that takes
        // parameters fails the test, and the method's name is the failure message.
        for (java.lang.reflect.Method m : XOneOpenStreetMapView.class.getDeclaredMethods()) {
            assertFalse(m.getName(), m.isBridge() && m.getParameterCount() > 0);
        }
        XOneOpenStreetMapView map = openMap();
        // One script adds two WMS overlays. Only the second one's settings must end up in the
        // provider, and the overlay must appear on the map once.
        harness.run("map.addWmsTileOverlay({ name: 'capa0', urlDomain: 'http://127.0.0.1:1/wms', layers: 'a', version: '1.3.0' });"
                + "map.addWmsTileOverlay({ name: 'capa1', urlDomain: 'http://127.0.0.1:1/wms', layers: 'capa', version: '1.1.1', format: 'image/png' });",
                java.util.Collections.singletonMap("map", map));
        // The config fields are joined with '/' so one assertion checks name, layers, version and
        // format together.
        tile.WmsTileSourceConfig config = ((wms.WmsTileProvider) map.wmsOverlay.getTileProvider()).getConfig();
        assertEquals("capa1/capa/1.1.1/image/png", config.name + "/" + config.layers + "/" + config.version + "/" + config.format);
        // frequency counts how often the overlay object occurs in the list, so a duplicate add
        // would show up as 2.
        assertEquals(1, java.util.Collections.frequency(map.getOpenStreetMap().getOverlays(), map.wmsOverlay));
        // After the script removes the layer, the same overlay object must no longer be among the
        // map's overlays.
        harness.run("map.removeWmsTileOverlay(true);", java.util.Collections.singletonMap("map", map));
        assertFalse(map.getOpenStreetMap().getOverlays().contains(map.wmsOverlay));
    }

    /** A marker that a script keeps stays on the map when the form refreshes it, and goes with what AddMarker gave back. */
    @Test
    public void keptMarkerStaysThroughRefreshesAndIsRemovedWithItsWrapper() throws Exception {
        // Keeps the form itself, unlike openMap, because this test needs form.refresh.
        com.pelvera.android.framework.activities.EditViewHyper form = harness.openEditForm("Clientes", 0);
        XOneOpenStreetMapView map = (XOneOpenStreetMapView) form.getWindow().getDecorView().findViewWithTag("PLANO");
        // A mutable copy, because the singleton map cannot take the 'kept' entry added next.
        java.util.Map<String, Object> scope = new java.util.HashMap<>(java.util.Collections.singletonMap("map", map));
        // The value addMarker gives back to the script is stored as the global kept, so
        // removeMarker later gets that same wrapper.
        scope.put("kept", harness.run("map.addMarker({ latitude: 39.0, longitude: -1.0, tag: 'm1' });", scope));
        // Two refreshes of PLANO in a row: the kept marker must still be on the map after both.
        form.refresh("PLANO");
        form.refresh("PLANO");
        assertTrue(markers(map).stream().anyMatch(m -> m.getPosition().getLatitude() == 39.0));
        // removeMarker must report true, and the marker at latitude 39.0 must then be gone.
        assertEquals(Boolean.TRUE, harness.run("map.removeMarker(kept);", scope));
        assertFalse(markers(map).stream().anyMatch(m -> m.getPosition().getLatitude() == 39.0));
    }
}
