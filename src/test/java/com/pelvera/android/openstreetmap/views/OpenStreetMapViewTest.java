package com.pelvera.android.openstreetmap.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import layout.LayoutItem;
import localservers.RouteServer;
import layout.LayoutNode;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * The OpenStreetMap view of a customer's "MAPA" contents (Mapa: all customers) shows them of the demo app as
 * markers, a marker that a script adds calls the script back when tapped, and a script's route
 * comes from the routing service that it names (an OSRM stand-in on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenStreetMapViewTest {
    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        appData = DemoApp.load(null);
    }

    /** Opens the first customer's edit form and makes the map of its MAPA property in it, as a frame makes a field view. */
    private XOneOpenStreetMapView openMap() throws Exception {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        Intent intent = new Intent(app, EditViewHyper.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Clientes");
        intent.putExtra("saveandquit", true);
        intent.putExtra("index", Integer.valueOf(0));
        EditViewHyper form = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
        for (int i = 0; i < 100 && !form.isDataLoaded(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        EditFramePage frame = findFrame(form.getWindow().getDecorView());
        assertNotNull(frame);
        // The form's own view of MAPA (the map button) shows where the property's view stands.
        View button = form.getWindow().getDecorView().findViewWithTag("MAPA");
        assertNotNull(button);
        IXoneObject customer = customers.get(0);
        LayoutNode node = new LayoutNode(new LayoutItem("MAPA", "prop",
                customers.getProperties().createChildElement("prop", "name", "MAPA")), LayoutNode.PROPERTY, 1);
        XOneOpenStreetMapView map = new XOneOpenStreetMapView(form);
        ((ViewGroup) button.getParent()).addView(map, new android.widget.LinearLayout.LayoutParams(400, 400));
        map.createView(form, app, frame.frameHost, customer, node, false, false, false, false, null,
                400, 400, 400, 400, 0, null, 400, 400);
        return map;
    }

    private static EditFramePage findFrame(View view) {
        if (view instanceof EditFramePage) return (EditFramePage) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditFramePage found = findFrame(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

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
        for (int i = 0; i < 200 && map.cache.getCount() < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        List<Marker> loaded = markers(map);
        assertEquals(3, loaded.size());
        List<String> titles = new ArrayList<>();
        for (Marker marker : loaded) titles.add(marker.getSnippet());
        assertTrue(titles.contains("Bruno Diaz"));
        GeoPoint madrid = loaded.get(titles.indexOf("Bruno Diaz")).getPosition();
        assertEquals(40.4168, madrid.getLatitude(), 1e-9);
        assertEquals(-3.7038, madrid.getLongitude(), 1e-9);

        // The app's script engine makes the click callback, as an app script would.
        NativeObject script = (NativeObject) XOneJavascript.evaluateScript(app, "test",
                "(function() { var taps = []; return { taps: taps, onTap: function(e) { taps.push(e); } }; })();",
                null, null);
        NativeObject options = new NativeObject();
        options.put("latitude", options, 39.0);
        options.put("longitude", options, -1.0);
        options.put("onClick", options, script.get("onTap"));
        map.addMarker(options);
        Marker added = null;
        for (Marker marker : markers(map)) {
            if (marker.getPosition().getLatitude() == 39.0) added = marker;
        }
        assertNotNull(added);
        assertTrue(added.performClick(map.getOpenStreetMap()));
        assertEquals(1L, ((NativeArray) script.get("taps")).getLength());
    }

    @Test
    public void scriptDrawsTheRouteOfTheRoutingService() throws Exception {
        XOneOpenStreetMapView map = openMap();
        RouteServer server = RouteServer.start();
        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            NativeObject options = (NativeObject) cx.evaluateString(scope,
                    "({ route: 'r1', waypoints: ['37.3891,-5.9845', '40.4168,-3.7038'], urlType: 'osrm', url: '"
                            + server.getUrl() + "' });", "test", 1, null);
            map.drawRoute(options);
        } finally {
            Context.exit();
            server.stop();
        }
        List<Polyline> lines = (List<Polyline>) map.routeLayers.get("r1");
        assertEquals(1, lines.size());
        List<GeoPoint> path = lines.get(0).getActualPoints();
        assertEquals(2, path.size());
        assertEquals(37.3891, path.get(0).getLatitude(), 1e-5);
        assertEquals(-3.7038, path.get(1).getLongitude(), 1e-5);
        assertTrue(map.getOpenStreetMap().getOverlays().contains(lines.get(0)));
    }
}
