package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A script's ToGeographicalCoordinate converts between coordinate systems named by code or by PROJ.4 parameters. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateConversionTest {

    private static NativeObject convert(String source, String target, double x, double y) {
        NativeObject params = new NativeObject();
        params.put("sourceCoordinateSystem", params, source);
        if (target != null) params.put("targetCoordinateSystem", params, target);
        params.put("x", params, x);
        params.put("y", params, y);
        return new GpsTools(RuntimeEnvironment.getApplication(), null).toGeographicalCoordinate(params);
    }

    @Test
    public void utmPointsBecomeLatitudeAndLongitude() {
        // The false origin of UTM zone 30 (EPSG:25830) lies on the equator at its central meridian, 3 degrees west.
        NativeObject zone30 = convert("EPSG:25830", null, 500000, 0);
        assertEquals(0.0, ((Number) zone30.get("latitude")).doubleValue(), 1e-9);
        assertEquals(-3.0, ((Number) zone30.get("longitude")).doubleValue(), 1e-9);

        NativeObject zone31 = convert("+proj=utm +zone=31 +ellps=GRS80 +units=m +no_defs", "", 500000, 0);
        assertEquals(3.0, ((Number) zone31.get("longitude")).doubleValue(), 1e-9);

        // Into Web Mercator the longitude slot holds x: the earth radius times 3 degrees in radians, westward.
        NativeObject mercator = convert("EPSG:25830", "EPSG:3857", 500000, 0);
        assertEquals(-6378137 * Math.toRadians(3), ((Number) mercator.get("longitude")).doubleValue(), 1e-3);
    }
}
