package projection;

import android.location.Location;
import android.text.TextUtils;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts a point between coordinate reference systems named as "EPSG:25830", "ESRI:..." or a
 * PROJ.4 parameter string (PROJ4J does the projection work).
 */
public final class CoordinateConverter {
    /** The geographic latitude/longitude system (WGS 84) that an empty target name stands for. */
    public static final String WGS84 = "EPSG:4326";

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    private CoordinateConverter() {
    }

    /**
     * The point (x, y) of the source system converted into the target system, as a Location whose
     * longitude is the converted x and latitude the converted y.
     */
    public static Location toLocation(String sourceSystem, String targetSystem, double x, double y) {
        if (TextUtils.isEmpty(sourceSystem)) {
            throw new IllegalArgumentException("Empty source coordinate system");
        }
        CoordinateReferenceSystem source = createSystem(sourceSystem);
        CoordinateReferenceSystem target = createSystem(TextUtils.isEmpty(targetSystem) ? WGS84 : targetSystem);
        CoordinateTransform transform = TRANSFORM_FACTORY.createTransform(source, target);
        ProjCoordinate result = new ProjCoordinate();
        transform.transform(new ProjCoordinate(x, y), result);

        Location location = new Location("CoordinateConverter");
        location.setLongitude(result.x);
        location.setLatitude(result.y);
        return location;
    }

    private static CoordinateReferenceSystem createSystem(String name) {
        String trimmed = name.trim();
        // A PROJ.4 parameter string starts with "+" (as "+proj=utm +zone=30"); anything else is
        // an authority code.
        if (trimmed.startsWith("+")) {
            return CRS_FACTORY.createFromParameters(null, trimmed);
        }
        return CRS_FACTORY.createFromName(trimmed);
    }
}
