/*
 * Map operations exposed to scripts, with every method marked ScriptAllowed. Most of them take
 * Object varargs and leave parsing the arguments to the implementation. They cover panels toggled
 * on and off (POI menu, compass, minimap, scale, street view), camera and zoom control, markers,
 * areas, lines, circles, WMS tiles and GeoJSON layers, user location, and routes. drawArea,
 * drawEncodeArea, drawEncode and captureImage return a String. removeMarker, removeArea and
 * removePolylines report a boolean. The street view and WMS overlay calls return a MapApi.
 */
package activitysupport;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;

import org.json.JSONException;

public interface MapApi {
    @ScriptAllowed
    void showPoisMenu();
    @ScriptAllowed
    void hidePoisMenu();
    @ScriptAllowed
    void togglePoisMenu();
    @ScriptAllowed
    void stopDistanceMeter();
    @ScriptAllowed
    void hideCompass();
    @ScriptAllowed
    void toggleCompass();
    /**
     * Location, center and bounds come back as plain Object, so callers must know the concrete
     * type the implementation returns.
     */
    @ScriptAllowed
    Object getUserLocation();
    @ScriptAllowed
    boolean isUserLocationEnabled();
    @ScriptAllowed
    void showMinimap();
    @ScriptAllowed
    void hideMinimap();
    @ScriptAllowed
    MapApi showStreetView(Object... args);
    @ScriptAllowed
    MapApi removeStreetView(Object... args);
    @ScriptAllowed
    void showCompass();
    @ScriptAllowed
    void showScale();
    @ScriptAllowed
    void hideScale();
    @ScriptAllowed
    void setZoom(Object... args);
    @ScriptAllowed
    double getZoom();
    @ScriptAllowed
    Object getMapCenter();
    @ScriptAllowed
    Object getMapBounds();
    @ScriptAllowed
    String getMapType();
    @ScriptAllowed
    boolean zoomToEncodeData(Object... args);
    @ScriptAllowed
    Object addMarker(Object... args);
    @ScriptAllowed
    boolean removeMarker(Object... args);
    @ScriptAllowed
    void routeTo(Object... args);
    @ScriptAllowed
    Object downloadTiles(Object... args);
    @ScriptAllowed
    String drawArea(Object... args);
    @ScriptAllowed
    String drawEncodeArea(Object... args);
    @ScriptAllowed
    String captureImage(Object... args);
    @ScriptAllowed
    boolean removeArea(Object... args);
    @ScriptAllowed
    void clearAllAreas();
    @ScriptAllowed
    void clearAllLines();
    @ScriptAllowed
    void drawLine(Object... args);
    @ScriptAllowed
    void clearLine(Object... args);
    @ScriptAllowed
    void clearAllPolylines();
    @ScriptAllowed
    boolean removePolylines(Object... args);
    @ScriptAllowed
    void enableUserLocation();
    @ScriptAllowed
    void disableUserLocation();
    @ScriptAllowed
    void enableRotation();
    @ScriptAllowed
    void disableRotation();
    @ScriptAllowed
    Object zoomToMyLocation(Object... args);
    @ScriptAllowed
    String drawEncode(Object... args);
    @ScriptAllowed
    void drawRoute(Object... args);
    @ScriptAllowed
    void zoomToBounds(Object... args);
    @ScriptAllowed
    void zoomTo(Object... args);
    @ScriptAllowed
    IXoneCollection getContentCollection();
    @ScriptAllowed
    Object drawCircle(Object... args);
    @ScriptAllowed
    MapApi addWmsTileOverlay(Object... args);
    @ScriptAllowed
    MapApi removeWmsTileOverlay(Object... args);
    @ScriptAllowed
    void setFollowUserLocation(Object... args);
    /**
     * This is the only member that declares a checked exception, so a JSONException may reach the
     * script caller.
     */
    @ScriptAllowed
    void addGeoJson(Object... args) throws JSONException;
    @ScriptAllowed
    void removeGeoJson(Object... args);
    @ScriptAllowed
    void startDistanceMeter(Object... args);
    @ScriptAllowed
    void restrictMapToBounds(Object... args);
    @ScriptAllowed
    void setMinZoom(Object... args);
    @ScriptAllowed
    void setMaxZoom(Object... args);
    @ScriptAllowed
    void resetMinMaxZoom(Object... args);
    @ScriptAllowed
    void moveTo(Object... args);
    @ScriptAllowed
    void setMapType(Object... args);
    /**
     * Takes String varargs rather than Object, so the vehicleId values are passed already typed as
     * strings, while clearAllRoutes takes none.
     */
    @ScriptAllowed
    void clearRoute(String... vehicleId);
    @ScriptAllowed
    void clearAllRoutes();
}
