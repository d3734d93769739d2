/*
 * Robolectric tests that start each GPS service the way the app does, feed a simulated fix through
 * the shadowed LocationManager and read it back through CGSGPSConnection as a row of the GPS
 * table. Before every test, locationOn grants fine location and enables location with both the GPS
 * and network providers. The first test checks the row's fields and the foreground notification's
 * content intent. The second checks that a read consumes the fix, so the next read gives a
 * placeholder row with STATUS 0.
 */
package com.pelvera.maps.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.db.commons.Recordset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** The GPS services, started as the app starts them, keep the host's fixes as the rows that the GPS connection reads. */
@RunWith(RobolectricTestRunner.class)
public class GpsServicesTest {
    private xoneApp app;
    private ShadowLocationManager host;

    @Before
    public void locationOn() {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host = shadowOf(app.getSystemService(LocationManager.class));
        host.setLocationEnabled(true);
        host.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a fix stamped with the current time and pushes it to the shadow. It then idles the
     * main looper so the service's listener has stored the fix before the caller reads it.
     */
    private void simulate(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        host.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Recordset readGpsConnection() {
        // The connection is opened with timeout=5; a read that yields no row fails the assertion
        // right here.
        Recordset rows = new CGSGPSConnection(app, "timeout=5").executeQuery("SELECT * FROM GPS");
        assertTrue(rows.next());
        return rows;
    }

    @Test
    public void serviceV1KeepsNetworkFixesForTheGpsConnection() {
        // As for an app with gps-service-max-priority="true": the service runs in the foreground.
        XoneGPSService.setMaxPriority(true);
        // startGpsService only records the start intent. The controller then creates the service
        // and delivers onStartCommand with flags 0 and start id 1.
        app.startGpsService();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<XoneGPSService> service =
                Robolectric.buildService(XoneGPSService.class, started).create().startCommand(0, 1);

        simulate(LocationManager.NETWORK_PROVIDER, 40.4168, -3.7038);

        Recordset row = readGpsConnection();
        assertEquals("40.4168", row.getFieldValue("LATITUD", 1));
        assertEquals("-3.7038", row.getFieldValue("LONGITUD", 1));
        assertEquals("network", row.getFieldValue("FUENTE", 1));
        // STATUS 1 marks a row that holds a real fix, unlike the placeholder's 0 in the other
        // test.
        assertEquals("1", row.getFieldValue("STATUS", 1));
        // Its notification opens nothing that another app could change.
        assertTrue(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).isImmutable());
        service.destroy();
        // setMaxPriority is static, so it is set back to false to keep foreground mode out of
        // later tests.
        XoneGPSService.setMaxPriority(false);
    }

    @Test
    public void serviceV2HandsEachFixToTheGpsConnectionOnce() {
        app.startGps("gps", 1000, 0);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<XoneGPSServiceV2> service =
                Robolectric.buildService(XoneGPSServiceV2.class, started).create().startCommand(0, 1);

        simulate(LocationManager.GPS_PROVIDER, 41.3874, 2.1686);

        Recordset row = readGpsConnection();
        assertEquals("41.3874", row.getFieldValue("LATITUD", 1));
        assertEquals("gps", row.getFieldValue("FUENTE", 1));
        // Reading consumes the fix: the next read gives the placeholder row.
        assertEquals("0", readGpsConnection().getFieldValue("STATUS", 1));
        // Destroying the service ends it, so it does not outlive this test.
        service.destroy();
    }
}
