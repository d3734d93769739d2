/*
 * Exposes location and geometry helpers to a Rhino JavaScript runtime. Scripts call the
 * @ScriptAllowed methods directly, or go through Invoke, which maps a lowercased method name to
 * the matching method. Script arguments are turned into LatLng values by the static parsing
 * helpers near the end, then passed to the Maps utility library's SphericalUtil and PolyUtil;
 * results go back to script as NativeObject, NativeArray or "lat,lng" strings. Some methods use
 * Android services through the application context: the location manager, the Geocoder, the
 * package manager for map apps, and ExifInterface for image files. The static typeInfo table,
 * built once at class load, supplies GetTypeInfo.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionsManager;

import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import projection.CoordinateConverter;

import activitysupport.Selectable;
import activitysupport.Modes;
import activitysupport.XoneActivityHost;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;

import typeinfo.FunctionInfoBuilder;

/**
 * Script-visible object. Because it extends BaseFunction, scripts can also call the object itself
 * like a function, which reaches call() and returns a new instance bound to the same context and
 * app.
 */
@ScriptAllowed
public final class GpsTools extends BaseFunction implements IRuntimeObject
{
    /**
     * Built once when the class loads. Keys are lowercased function names, so GetTypeInfo
     * lowercases its own argument before looking one up.
     */
    public final static Map typeInfo = createTypeInfoData();

    /**
     * Holds the application context derived from the constructor argument, not the caller's
     * context. getApp casts this object to AppContext, so the application object has to implement
     * that interface.
     */
    public final Context appContext;
    /**
     * Kept so that call() can pass the same app reference to every new instance it creates.
     */
    public final IXoneApp xoneApp;

    public GpsTools(Context context, IXoneApp xoneApp) {
        this.appContext = context.getApplicationContext();
        this.xoneApp = xoneApp;
        // Runs last in the constructor, after both fields are assigned, so
        // XOneJavascript.addFunctions receives a fully initialized instance.
        XOneJavascript.addFunctions(this);
    }

    @Override
    public String getName() {
        // Also used as the prefix of the error message Invoke throws for unknown method names.
        return "GpsTools";
    }

    @Override
    public ExecutionContext getScope() {
        // This object supplies no execution scope of its own.
        return null;
    }

    /**
     * appContext already holds an application context, so this call returns the same kind of
     * object again.
     */
    private Context getContext() { return appContext.getApplicationContext();}

    private AppContext getApp() {
        // Every helper that needs app-level services goes through this cast; it throws
        // ClassCastException if the application object is not an AppContext.
        return (AppContext) getContext();
    }

    /**
     * Picks the Activity used for launching navigation. It tries the screen controller first and
     * then the request manager, and returns null in every case where neither is usable.
     * launchNavigation gives up silently when this returns null.
     */
    private Activity getActivity() {
        AppContext app = getApp();
        // The same object is treated as a Selectable, a ScreenController and, further down, an
        // Activity, so it must be all three for the casts to succeed.
        final Selectable fragmentManager = (ScreenController) app.getFragmentManager();
        if (fragmentManager != null) {
            // A controller that reports itself as selected makes the method return null at once;
            // it does not fall back to the request manager.
            if (fragmentManager.isSelected()) return null;
            return (Activity) fragmentManager;
        }

        // Reached only when there is no screen controller at all.
        final XoneActivityHost activityHost = app.getRequestManager();
        if (activityHost == null)
            return null;

        // A running request manager is not returned; only an idle one is cast to Activity.
        if (activityHost.isRunning())
            return null;

        return (Activity) activityHost;
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Turns both an empty service name and a missing service into a NullPointerException, so
     * callers such as getLocationManager get a usable object or an exception, not null.
     */
    private Object getSystemService(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("Service name cannot be empty");
        }

        final Object systemService = getContext().getSystemService(name);
        if (systemService == null) {
            throw new NullPointerException("Cannot obtain system service " + name);
        }
        return systemService;
    }

    /**
     * The result is non-null because getSystemService throws instead of returning null.
     */
    private LocationManager getLocationManager() {
        return (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the last fix the device has cached as a script object with latitude, longitude,
     * accuracy, altitude, bearing, speed and a script Date for time. If permission is missing or
     * no fix is cached, it returns the zero placeholder from emptyLocation instead of throwing.
     */
    @ScriptAllowed
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.FROYO)
    public NativeObject getLastKnownLocation() {
        final Context context = getContext();
        // This permission gate is what the MissingPermission suppression above relies on. Without
        // it, the location manager call below could throw a SecurityException.
        if (!PermissionsManager.isGrantedIfNeeded(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return emptyLocation();
        }

        // The passive provider only reports fixes that other requests have already produced. This
        // call does not start a new fix, so it can return null or an old position.
        final Location location = getLocationManager().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location == null) {
            return emptyLocation();
        }

        // Every field is copied as a double, including accuracy, bearing and speed, which Location
        // stores as floats.
        final NativeObject result = new NativeObject();
        ScriptObjectUtils.putDouble(result, "latitude", location.getLatitude());
        ScriptObjectUtils.putDouble(result, "longitude", location.getLongitude());
        ScriptObjectUtils.putDouble(result, "accuracy", location.getAccuracy());
        ScriptObjectUtils.putDouble(result, "altitude", location.getAltitude());
        ScriptObjectUtils.putDouble(result, "bearing", location.getBearing());
        ScriptObjectUtils.putDouble(result, "speed", location.getSpeed());
        // Location time is epoch milliseconds; it is converted into a script Date so scripts can
        // use it like any other date.
        ScriptObjectUtils.putObject(result, "time", ScriptConverters.longToScriptDate(location.getTime()));
        return result;
    }

    /**
     * Placeholder returned when no real fix is available. Its fields match getLastKnownLocation so
     * scripts can read it the same way, but its time is the current moment, not zero as in
     * latLngToObject and locationToObject.
     */
    public static NativeObject emptyLocation() {
        final NativeObject result = new NativeObject();
        ScriptObjectUtils.putDouble(result, "latitude", 0.0d);
        ScriptObjectUtils.putDouble(result, "longitude", 0.0d);
        ScriptObjectUtils.putDouble(result, "accuracy", 0d);
        ScriptObjectUtils.putDouble(result, "altitude", 0d);
        ScriptObjectUtils.putDouble(result, "bearing", 0d);
        ScriptObjectUtils.putDouble(result, "speed", 0d);
        // Uses the current time, so callers cannot tell a placeholder apart from a real fix by its
        // timestamp alone; only the zero coordinates distinguish it.
        ScriptObjectUtils.putObject(result, "time", ScriptConverters.dateToScriptDate(new Date()));
        return result;
    }

    /**
     * Obtain the address object given it position
     * @return Return the first address object
     */
    @ScriptAllowed
    public NativeObject getAddressFromPosition(Object... args) {
        // Takes a single position in any form parseLocation accepts and reverse-geocodes it. Every
        // failure path, including an unparsable position or no geocoder result, returns an empty
        // NativeObject rather than null or an exception.
        Utils.checkArgsNotNull("GetAddressFromPosition", args);
        Utils.checkArgCount("GetAddressFromPosition", args, 1);

        // parseLocation returns null for (0,0) given as a string, an array or an object, so the
        // exact origin yields an empty result here.
        final LatLng location = parseLocation(args[0]);
        if (location == null) {
            return new NativeObject();
        }

        // reverseGeocode returns null when no Geocoder is present, when the lookup throws
        // IOException, or when there are no matches.
        final Address[] results = reverseGeocode(getContext(), location.latitude, location.longitude);
        if (results == null) {
            return new NativeObject();
        }

        if (results.length == 0) {
            return new NativeObject();
        }

        // Up to five candidates are fetched, but only the first one is mapped into the result.
        final Address address = results[0];
        final NativeObject result = new NativeObject();
        // Every string field falls back to "" when the Address has no value, so scripts can read
        // each key without checking it for null first.
        ScriptObjectUtils.putStringWithDefault(result, "locality", address.getLocality(), "");
        ScriptObjectUtils.putStringWithDefault(result, "subLocality", address.getSubLocality(), "");
        ScriptObjectUtils.putStringWithDefault(result, "adminArea", address.getAdminArea(), "");
        ScriptObjectUtils.putStringWithDefault(result, "subAdminArea", address.getSubAdminArea(), "");
        ScriptObjectUtils.putStringWithDefault(result, "features", address.getFeatureName(), "");
        ScriptObjectUtils.putStringWithDefault(result, "country", address.getCountryName(), "");
        ScriptObjectUtils.putStringWithDefault(result, "countryCode", address.getCountryCode(), "");
        // "full" is Address.toString(), a debug dump of the whole Address object, not a formatted
        // postal address; the readable form is under "address".
        ScriptObjectUtils.putStringWithDefault(result, "full", address.toString(), "");
        ScriptObjectUtils.putStringWithDefault(result, "street", address.getThoroughfare(), "");
        ScriptObjectUtils.putStringWithDefault(result, "number", address.getSubThoroughfare(), "");
        // Address lines are joined with newlines by formatAddressLines.
        ScriptObjectUtils.putStringWithDefault(result, "address", formatAddressLines(address), "");
        ScriptObjectUtils.putStringWithDefault(result, "postal", address.getPostalCode(), "");

        // The "extras" key is only set when the Address carries a Bundle, so scripts must check
        // that it exists before using it.
        final Bundle extras = address.getExtras();
        if (extras != null) {
            ScriptObjectUtils.putObject(result, "extras", new ScriptBundleWrapper(extras));
        }
        return result;
    }

    /**
     * Joins every address line with "\n". getMaxAddressLineIndex returns -1 when there are no
     * lines, so the loop does not run and the result is "". Example: lines "Main St 1" and
     * "Springfield" give "Main St 1\nSpringfield".
     */
    public final String formatAddressLines(Address address) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            // The separator goes before every line except the first, so the result has no leading
            // or trailing newline.
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(address.getAddressLine(i));
        }

        return result.toString();
    }

    /**
     * Do a search given an address
     */
    @ScriptAllowed
    public NativeObject getPositionFromAddress(Object... args) {
        // Forward geocoding that returns null, not an empty object, when the text is empty or
        // nothing matches; this differs from getAddressFromPosition.
        Utils.checkArgsNotNull("GetPositionFromAddress", args);
        Utils.checkArgCount("GetPositionFromAddress", args, 1);

        // Non-string arguments are turned into text first, so a number is searched as its string
        // form.
        final String address = StringUtils.toStringOrDefault(args[0], null);
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        // geocodeAddress asks for one match only, so the result is the Geocoder's first candidate.
        final LatLng result = geocodeAddress(getContext(), address);
        if (result == null) {
            return null;
        }

        final NativeObject coords = new NativeObject();
        ScriptObjectUtils.putDouble(coords, "latitude", result.latitude);
        ScriptObjectUtils.putDouble(coords, "longitude", result.longitude);
        return coords;
    }

    /**
     * Takes four numbers: the source latitude and longitude, then the destination latitude and
     * longitude. It returns the initial great-circle heading in degrees clockwise from north, in
     * the range [-180,180). Example: from (0,0) to (0,1) the heading is 90; to (0,-1) it is -90.
     */
    @ScriptAllowed
    public static double bearingBetweenCoordinates(Object... args) {
        Utils.checkArgsNotNull("BearingBetweenCoordinates", args);
        Utils.checkArgCount("BearingBetweenCoordinates", args, 4);

        final double sRlat = NumberUtils.toDouble(args[0]);
        final double sRlong = NumberUtils.toDouble(args[1]);
        final double sNlat = NumberUtils.toDouble(args[2]);
        final double sNlong = NumberUtils.toDouble(args[3]);

        // LatLng clamps latitude to [-90,90] and wraps longitude into [-180,180), so out-of-range
        // inputs are normalized before the heading is computed.
        return SphericalUtil.computeHeading(new LatLng(sRlat, sRlong), new LatLng(sNlat, sNlong));
    }

    /**
     * Returns the great-circle distance in meters. There are two calling forms: two coordinate
     * objects with latitude/longitude keys, or four positional numbers. Example: (0,0) to (0,1) is
     * about 111,195 m on the library's spherical Earth.
     */
    @ScriptAllowed
    public static double distanceBetweenCoordinates(Object... args) {
        Utils.checkArgsNotNull("DistanceBetweenCoordinates", args);
        Utils.checkArgRange("DistanceBetweenCoordinates", args, 1, 4);

        LatLng start, end;

        // The form is chosen by the type of the first argument alone. Any non-object first
        // argument is read positionally as four numbers.
        if (args[0] instanceof NativeObject) {
            final NativeObject startPt = (NativeObject)args[0];
            final NativeObject endPt = (NativeObject)args[1];

            // The object form accepts exactly two arguments; any other count in this branch is
            // rejected with an explanation.
            if (args.length != 2) {
                throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): You must pass two coordinates");
            }

            // latLngFromObject fills missing latitude or longitude keys with 0, so an object
            // without those keys is measured from the origin instead of failing.
            start = latLngFromObject(startPt);
            end = latLngFromObject(endPt);

            if (start == null) {
                throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): Cannot obtain start location");
            }

            if (end == null) {
                throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): Cannot obtain end location");
            }
        }
        else {
            final double sRlat = NumberUtils.toDouble(args[0]);
            final double sRlong = NumberUtils.toDouble(args[1]);
            final double sNlat = NumberUtils.toDouble(args[2]);
            final double sNlong = NumberUtils.toDouble(args[3]);

            start = new LatLng(sRlat, sRlong);
            end = new LatLng(sNlat, sNlong);
        }

        // computeDistanceBetween works on a sphere, so results can differ slightly from
        // ellipsoidal tools.
        return SphericalUtil.computeDistanceBetween(start, end);
    }

    /**
     * Takes one script array of exactly two points. Each point can be an object, a [lat,lng] array
     * or a "lat,lng" string, as toLatLng allows. Example: [[0,0],[0,1]] gives about 111,195
     * meters.
     */
    @ScriptAllowed
    public static double distanceTo(Object... args) {
        Utils.checkArgsNotNull("DistanceTo", args);
        Utils.checkArgCount("DistanceTo", args, 1);

        // Only the array form returns a distance; every other argument falls through to one of the
        // exceptions below.
        if (args[0] instanceof NativeArray) {
            final NativeArray locations = (NativeArray) args[0];
            // Arrays of one, three or more points are rejected; the method does not measure along
            // a path.
            final int count = locations.size();
            if (count != 2) {
                throw new IllegalArgumentException("DistanceTo(): Invalid coordinate array size " + count);
            }

            final LatLng start = toLatLng(locations.get(0));
            final LatLng end = toLatLng(locations.get(1));

            if (start == null) {
                throw new IllegalArgumentException("DistanceTo" + "(): Cannot obtain start location");
            }

            if (end == null) {
                throw new IllegalArgumentException("DistanceTo" + "(): Cannot obtain end location");
            }
            return SphericalUtil.computeDistanceBetween(start, end);
        }

        // Distinguishes a null argument from an argument of the wrong type, so the error message
        // can name the type it got.
        if (args[0] == null) {
            throw new IllegalArgumentException("DistanceTo" + "(): Empty location array argument");
        }

        throw new IllegalArgumentException("DistanceTo(): Unknown argument of type " + args[0].getClass().getSimpleName());
    }

    /**
     * Returns the distance in meters from the first position to the segment between the second and
     * third, as computed by PolyUtil.distanceToLine. All three positions go through parseLocation.
     */
    @ScriptAllowed
    public double distanceToLine(Object... args) {
        Utils.checkArgsNotNull("DistanceToLine", args);
        Utils.checkArgCount("DistanceToLine", args, 3);

        // Because parseLocation maps (0,0) to null, any of the three positions placed exactly at
        // the origin triggers the matching "Empty" exception below.
        final LatLng location = parseLocation(args[0]);
        final LatLng start = parseLocation(args[1]);
        final LatLng end = parseLocation(args[2]);

        if (location == null) {
            throw new IllegalArgumentException("DistanceToLine" + "(): Empty location argument");
        }

        if (start == null) {
            throw new IllegalArgumentException("DistanceToLine" + "(): Empty start argument");
        }

        if (end == null) {
            throw new IllegalArgumentException("DistanceToLine" + "(): Empty end argument");
        }

        // The segment is treated as finite, so a point beyond one end is measured to the nearer
        // endpoint.
        return PolyUtil.distanceToLine(location, start, end);
    }

    /**
     * Returns the area in square meters enclosed by a path given as an array of objects with "lat"
     * and "long" keys. These key names differ from the "latitude"/"longitude" used elsewhere in
     * this class. The path is treated as closed, so the first point does not need to be repeated
     * at the end.
     */
    @ScriptAllowed
    public static double getArea(Object... args) {
        Utils.checkArgsNotNull("GetArea", args);
        Utils.checkArgCount("GetArea", args, 1);

        int i, count;
        // The cast requires a script array; any other argument fails with ClassCastException
        // before the empty check.
        final NativeArray arrArray = (NativeArray) args[0];
        final List<LatLng> listPoints = new ArrayList<LatLng>();

        // The count is assigned and tested in one expression; an empty array is rejected here
        // instead of giving an area of zero.
        if ((count = arrArray.size()) == 0) {
            throw new IllegalArgumentException("GetArea" + "(): Empty latitude/longitude array");
        }

        for (i = 0; i < count; i++) {
            final NativeObject arrArrayItem = (NativeObject) arrArray.get(i);
            // -1 is the default for a missing key, so an item that lacks "lat" or "long" is
            // reported with its index. A coordinate whose actual value is exactly -1 is reported
            // the same way.
            final double pLat = ScriptObjectUtils.getDouble(arrArrayItem, "lat", -1d);
            final double pLong = ScriptObjectUtils.getDouble(arrArrayItem, "long", -1d);

            if (pLat == -1d) {
                throw new IllegalArgumentException("GetArea" + "(): Empty latitude in array position " + i);
            }

            if (pLong == -1d) {
                throw new IllegalArgumentException("GetArea" + "(): Empty longitude in array position " + i);
            }

            listPoints.add(new LatLng(pLat, pLong));
        }

        // SphericalUtil.computeArea returns an unsigned area on a spherical Earth. A path of one
        // or two points encloses nothing and gives 0.
        return SphericalUtil.computeArea(listPoints);
    }
    
    
    /**
     * Same input format and validation as getArea, but returns the length in meters of the open
     * path through the points in order. The last point is not joined back to the first. A single
     * point gives 0.
     */
    @ScriptAllowed
    public static double getLength(Object... args) {
        Utils.checkArgsNotNull("GetLength", args);
        Utils.checkArgCount("GetLength", args, 1);

        int i, count;
        final NativeArray arrArray = (NativeArray)args[0];
        final List<LatLng> listPoints = new ArrayList<LatLng>();

        // An empty array throws, while a one-element array passes and yields a length of 0.
        if ((count = arrArray.size()) == 0) {
            throw new IllegalArgumentException("GetLength" + "(): Empty latitude/longitude array");
        }

        for (i = 0; i < count; i++) {
            final NativeObject arrArrayItem = (NativeObject)arrArray.get(i);
            final double pLat = ScriptObjectUtils.getDouble(arrArrayItem, "lat", -1d);
            final double pLong = ScriptObjectUtils.getDouble(arrArrayItem, "long", -1d);

            if (pLat == -1d) {
                throw new IllegalArgumentException("GetLength" + "(): Empty latitude in array position " + i);
            }

            if (pLong == -1d) {
                throw new IllegalArgumentException("GetLength" + "(): Empty longitude in array position " + i);
            }

            listPoints.add(new LatLng(pLat, pLong));
        }

        // The sum of the great-circle lengths of consecutive segments.
        return SphericalUtil.computeLength(listPoints);
    }

    /**
     * Does not read location itself. It forwards a tag, a timeout in milliseconds and an accuracy
     * value to AppContext.recordMetric and returns true when that call does not throw.
     */
    @ScriptAllowed
    public boolean startGps(Object... args) {
        try {
            long timeout = 30000L;
            int accuracy = 0;
            String tag = "";

            // With no arguments the defaults stay in place: empty tag, 30000 ms timeout and
            // accuracy 0.
            if (args != null && args.length != 0) {
                Utils.checkArgsNotNull("StartGPS", args);
                Utils.checkArgCount("StartGPS", args, 3);

                tag = StringUtils.toStringValue(args[0]);
                // Missing trailing arguments fall back to the same defaults used for the
                // no-argument call.
                timeout = args.length > 1 ? NumberUtils.toLong(args[1]) : 30000L;
                accuracy = args.length > 2 ? NumberUtils.toInt(args[2]) : 0;
            }

            getApp().recordMetric(tag, timeout, accuracy);

            return true;
        }
        catch (Exception e) {
            // Any failure, including an argument validation error, is rethrown through
            // ExceptionWrapper, so scripts see one exception type.
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Ignores its arguments and returns the app context's isDebuggable flag.
     */
    @ScriptAllowed
    public boolean stopGps(Object... args) {
        AppContext context = getApp();
        return context.isDebuggable();
    }

    /**
     * Opens an external map app at a point. params.type picks the app: "osmand", "osmand_plus",
     * "google_maps" or "googlemaps" map to known packages, and any other value is used as a
     * package name. latitude and longitude default to 0, and an optional query becomes the search
     * text. Returns this so script calls can be chained.
     */
    @ScriptAllowed
    public GpsTools launchMaps(Object... args) {
        Utils.checkArgsNotNull("LaunchMaps", args);
        Utils.checkArgCount("LaunchMaps", args, 1);

        final NativeObject params = (NativeObject) args[0];

        // A params object without a type opens Google Maps. An explicitly empty type is rejected
        // just below.
        String type = ScriptObjectUtils.getString(params, "type", "google_maps");
        double latitude = ScriptObjectUtils.getDouble(params, "latitude", 0d);
        double longitude = ScriptObjectUtils.getDouble(params, "longitude", 0d);
        final String query = ScriptObjectUtils.getString(params, "query", null);

        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("LaunchMaps" + "(): Type argument cannot be empty");
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);

        // Each branch checks that the package is installed before pinning the intent to it, so a
        // missing app produces a readable exception instead of an ActivityNotFoundException.
        switch (type) {
            case "osmand":
                checkMapAppInstalled("LaunchMaps", "net.osmand");
                intent.setPackage("net.osmand");
                break;

            case "osmand_plus":
                checkMapAppInstalled("LaunchMaps", "net.osmand.plus");
                intent.setPackage("net.osmand.plus");
                break;

            case "google_maps":
            case "googlemaps":
                checkMapAppInstalled("LaunchMaps", "com.google.android.apps.maps");
                intent.setPackage("com.google.android.apps.maps");
                break;

            // Unknown type strings are treated as package names. Example: "com.example.maps" must
            // be installed, otherwise checkMapAppInstalled throws.
            default:
                checkMapAppInstalled("LaunchMaps", type);
                intent.setPackage(type);
                break;
        }

        // Builds a geo: URI. Example: latitude 40.4, longitude -3.7 and query "Main St" give
        // "geo:40.4,-3.7?q=Main%20St"; without a query the coordinates are repeated:
        // "geo:40.4,-3.7?q=40.4,-3.7".
        final StringBuilder sbData = new StringBuilder();

        // The query is percent-encoded so spaces, commas and non-ASCII characters do not break the
        // URI.
        if (!TextUtils.isEmpty(query)) {
            sbData.append("geo:");
            sbData.append(latitude);
            sbData.append(",");
            sbData.append(longitude);
            sbData.append("?q=");
            sbData.append(Uri.encode(query));
        }
        else {
            // With no query the coordinates themselves become the q parameter, so the map app gets
            // the same point both as the center and as the search target.
            sbData.append("geo:");
            sbData.append(latitude);
            sbData.append(",");
            sbData.append(longitude);
            sbData.append("?q=");
            sbData.append(latitude);
            sbData.append(",");
            sbData.append(longitude);
        }

        intent.setData(Uri.parse(sbData.toString()));
        // The activity is started from the application context, not from an Activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Throws ActivityNotFoundException if the chosen package has no activity that handles
        // ACTION_VIEW for geo: URIs.
        getContext().startActivity(intent);
        return this;
    }

    /**
     * Checks that a package is installed and throws IllegalArgumentException if it is not. The
     * three known map packages get friendly app names in the message; any other package is named
     * by its package string.
     */
    private void checkMapAppInstalled(String functionName, String packageName) {
        if (TextUtils.isEmpty(functionName)) {
            throw new IllegalArgumentException("Empty function name argument");
        }

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("" + functionName + "(): Empty package name argument");
        }

        // getApplicationInfo throws NameNotFoundException for a package that is not installed;
        // that exception is the only signal this method checks.
        final PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
        }
        catch(PackageManager.NameNotFoundException ex) {
            // Dispatches on the package name so the message can use a readable app name.
            switch (packageName) {
                case "net.osmand":
                    throw new IllegalArgumentException("" + functionName + "(): OsmAnd is not installed on this device");
                case "net.osmand.plus":
                    throw new IllegalArgumentException("" + functionName + "(): OsmAnd+ is not installed on this device");
                case "com.google.android.apps.maps":
                    throw new IllegalArgumentException("" + functionName + "(): Google Maps is not installed on this device");
                default:
                    throw new IllegalArgumentException("" + functionName + "(): Map application " + packageName + " is not installed on this device");
            }
        }
    }

    /**
     * Reads the navigation target from params and hands it to launchNavigation. -1 marks a missing
     * coordinate. The mode defaults to "driving".
     */
    private void startNavigation(NativeObject params, String packageName) {
        double destinationLatitude = ScriptObjectUtils.getDouble(params, "destinationLatitude", -1d);
        double destinationLongitude = ScriptObjectUtils.getDouble(params, "destinationLongitude", -1d);
        final String destinationAddress = ScriptObjectUtils.getString(params, "address", null);
        String mode = ScriptObjectUtils.getString(params, "mode", "driving");
        LatLng destination = null;

        // A destination is built if either coordinate was supplied, so the missing one keeps -1.
        // Example: only destinationLatitude 40 gives LatLng(40,-1). When both are absent, the
        // "address" text is used instead.
        if (destinationLatitude != -1d || destinationLongitude != -1d) {
            destination = new LatLng(destinationLatitude, destinationLongitude);
        }

        // Only the first letter of the mode is passed on
        if (TextUtils.isEmpty(mode)) {
            // An empty mode maps to "d", the same letter that the "driving" default produces.
            mode = "d";
        }
        else {
            // Example: "walking" becomes "w", "bicycling" becomes "b", "driving" becomes "d".
            mode = mode.substring(0, 1);
        }

        launchNavigation(destinationAddress, destination, mode, packageName);
    }

    /**
     * Builds a google.navigation URI and starts it in the given package. Coordinates take
     * precedence over the address text. If neither is available, or no usable Activity exists, it
     * returns without launching anything and without reporting an error.
     */
    private void launchNavigation(String destinationAddress, LatLng destinationLocation, String mode, String packageName) {
        final StringBuilder sbUri = new StringBuilder();

        // Example result: destination (40.4,-3.7) with mode "d" gives
        // "google.navigation:q=40.4,-3.7&mode=d".
        sbUri.append("google.navigation:q=");

        if (destinationLocation != null) {
            sbUri.append(destinationLocation.latitude);
            sbUri.append(",");
            sbUri.append(destinationLocation.longitude);
        }
        else {
            // With no coordinates and no address there is nothing to navigate to, so the method
            // returns before building an intent.
            if (TextUtils.isEmpty(destinationAddress)) {
                return;
            }

            sbUri.append(Uri.encode(destinationAddress));
        }

        // startNavigation always passes at least one letter here, so for that caller the mode
        // parameter is appended every time.
        if (!TextUtils.isEmpty(mode)) {
            sbUri.append("&mode=");
            sbUri.append(mode);
        }

        Uri gmmIntentUri = Uri.parse(sbUri.toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Pinning the package keeps the navigation URI from opening in whichever app would
        // otherwise handle it.
        mapIntent.setPackage(packageName);
        // Uses an Activity, not the application context, so no NEW_TASK flag is added here, unlike
        // in launchMaps.
        Activity activity = getActivity();

        if (activity == null)
            return;

        activity.startActivity(mapIntent);
    }

    // Interfaces estandares
    @Override
    public Object GetPropertyManager(String propertyName, Object[] args) {
        // This object exposes no property managers; every name returns null.
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Exposed to script, so string conversion in script yields the plain name "GpsTools".
     */
    @Override
    @ScriptAllowed
    public String toString() {
        return "GpsTools";
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new GpsTools(getContext(), xoneApp);
    }

    /**
     * Name-based entry point. The method name is lowercased and matched against a fixed list of
     * cases. Each case forwards the whole args array, and unknown names throw
     * IllegalArgumentException.
     */
    @Override
    public Object Invoke(String methodName, int nActionCode, Object[] args) {
        // Locale.US keeps lowercasing independent of the device locale. Under a Turkish locale,
        // "GETAREA" would lowercase to a dotless ı and miss its case.
        String key = methodName.toLowerCase(Locale.US);

        switch(key) {
            case "startgps":
                return startGps(args);

            case "stopgps":
                return stopGps(args);

            case "distancebetweencoordinates":
                return distanceBetweenCoordinates(args);

            case "bearingbetweencoordinates":
                return bearingBetweenCoordinates(args);

            case "getarea":
                return getArea(args);

            case "getlength":
                return getLength(args);

            case "encode":
                return encode(args);

            case "calculateencodebounds":
                return calculateEncodeBounds(args);

            case "distancetoline":
                return distanceToLine(args);

            case "computeoffset":
                return computeOffset(args);

            case "decode":
                return decode(args);

            case "isclosedpolygon":
                return isClosedPolygon(args);

            case "islocationonedge":
                return isLocationOnEdge(args);

            case "islocationonpath":
                return isLocationOnPath(args);

            case "containslocation":
                return containsLocation(args);

            case "getaddressfromposition":
                return getAddressFromPosition(args);

            case "getpositionfromaddress":
                return getPositionFromAddress(args);

            case "getlastknownlocation":
                // Takes no arguments; any passed through Invoke are ignored.
                return getLastKnownLocation();

            case "launchmaps":
                return launchMaps(args);

            case "simplifypolyline":
                return simplifyPolyline(args);

            case "addexiflocationtofile":
                return addExifLocationToFile(args);

            case "calculatecenterbounds":
                return calculateCenterBounds(args);

            case "togeographicalcoordinate":
                return toGeographicalCoordinate(args);

            default:
                // The message includes the name exactly as the caller wrote it, not the lowercased
                // key.
                throw new IllegalArgumentException("" + getName() + ": Function/method/property " + methodName + " not implemented");
        }
    }

    /**
     * Looks up metadata for a script-visible function by name, case-insensitively. Returns null
     * for names that have no entry.
     */
    @Override
    public NamedNode GetTypeInfo(String propertyName) {
        // Matches the lowercase keys written by createTypeInfoData.
        propertyName = propertyName.toLowerCase(Locale.US);
        if (typeInfo.containsKey(propertyName)) {
            return (NamedNode) typeInfo.get(propertyName);
        }

        return null;
    }

    /**
     * Builds one FunctionInfoBuilder per script function and stores it under its lowercased name.
     * A function only gets metadata from GetTypeInfo if it is registered here, which is separate
     * from its case in Invoke.
     */
    private static Map createTypeInfoData() {
        Map result = new Hashtable();
        FunctionInfoBuilder f;
        String key;

        // Each builder is keyed by its own getName() result, so the lookup key and the display
        // name cannot drift apart.
        f = new FunctionInfoBuilder("StartGPS", Modes.MODE_SINGLE);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("StopGPS", Modes.MODE_SINGLE);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("DistanceBetweenCoordinates", Modes.MODE_SINGLE);
        // Parameters are declared in the order the method reads them positionally: source
        // latitude, source longitude, destination latitude, destination longitude.
        f.addParameter("sourcelatitude", 5, false);
        f.addParameter("sourcelongitude", 5, false);
        f.addParameter("destinationlatitude", 5, false);
        f.addParameter("destinationlongitude", 5, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("BearingBetweenCoordinates", Modes.MODE_SINGLE);
        f.addParameter("sourcelatitude", 5, false);
        f.addParameter("sourcelongitude", 5, false);
        f.addParameter("destinationlatitude", 5, false);
        f.addParameter("destinationlongitude", 5, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("SimplifyPolyline", Modes.MODE_SINGLE);
        f.addParameter("options", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("GetArea", Modes.MODE_SINGLE);
        f.addParameter("locationsArray", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("GetLength", Modes.MODE_SINGLE);
        f.addParameter("locationsArray", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("Encode", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("CalculateEncodeBounds", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("DistanceToLine", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("ComputeOffset", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("Decode", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("IsClosedPolygon", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("IsLocationOnEdge", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("IsLocationOnPath", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("ContainsLocation", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("GetAddressFromPosition", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("GetPositionFromAddress", Modes.MODE_SINGLE);
        f.addParameter("address", 1, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("GetLastKnownLocation", Modes.MODE_SINGLE);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("LaunchMaps", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("AddExifLocationToFile", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        f = new FunctionInfoBuilder("ToGeographicalCoordinate", Modes.MODE_SINGLE);
        f.addParameter("object", 8, false);
        key = f.getName().toLowerCase(Locale.US);
        result.put(key, f);

        // A Hashtable rejects null keys and values; every key here comes from a non-null builder
        // name.
        return result;
    }

    // Operaciones con strings de posicion
    public static LatLng parseLocation(Object location) {
        // Converts a script value into a LatLng. It accepts a LatLng, an object with
        // latitude/longitude (or latitud/longitud) keys, an array whose first two elements are the
        // coordinates, or a "lat,lng" string. Anything else, and (0,0) in the object, array and
        // string forms, gives null.
        if (location instanceof LatLng) {
            return (LatLng)location;
        }

        if (location instanceof NativeObject) {
            return latLngOrNull((NativeObject)location);
        }

        // Elements beyond the second are ignored. Example: [40.4,-3.7,650] gives (40.4,-3.7).
        if (location instanceof NativeArray) {
            final NativeArray pair = (NativeArray)location;

            // Arrays with fewer than two elements cannot hold a pair, so they map to null rather
            // than throwing.
            if (pair.getLength() < 2) {
                return null;
            }

            return latLngOf(pair.get(0), pair.get(1));
        }

        // Accepts any CharSequence, so script strings and Java strings both work.
        if (location instanceof CharSequence) {
            final String text = location.toString();
            // Extra comma parts are ignored. Example: "40.4,-3.7" gives (40.4,-3.7), and "1,2,3"
            // gives (1,2).
            final String[] pair = text.split(",");
            
            if (pair.length < 2) {
                return null;
            }
            
            final String latitude = pair[0];
            final String longitude = pair[1];
            
            return latLngOf(latitude, longitude);
        }

        // Numbers, booleans and other types fall through to null.
        return null;
    }

    /**
     * Formats a point as "lat,lng" using Java's double formatting. Example: (40.5,-3.0) gives
     * "40.5,-3.0", which parseLocation and parseLatLng can read back.
     */
    public static String latLngToString(LatLng point) {
        return point.latitude + "," + point.longitude;
    }

    /**
     * Wraps a point in the same field layout that locationToObject uses, minus "provider".
     * altitude, accuracy, bearing, speed and time are all zero. A null point becomes the origin
     * instead of throwing.
     */
    public static NativeObject latLngToObject(LatLng point) {
        final NativeObject result = new NativeObject();

        if (point != null) {
            ScriptObjectUtils.putDouble(result, "latitude", point.latitude);
            ScriptObjectUtils.putDouble(result, "longitude", point.longitude);
        } else {
            ScriptObjectUtils.putDouble(result, "latitude", 0.0);
            ScriptObjectUtils.putDouble(result, "longitude", 0.0);
        }

        // The non-coordinate fields are filled with zero so scripts can read them without checking
        // whether they exist.
        ScriptObjectUtils.putDouble(result, "altitude", 0d);
        ScriptObjectUtils.putFloat(result, "accuracy", 0f);
        ScriptObjectUtils.putFloat(result, "bearing", 0f);
        ScriptObjectUtils.putFloat(result, "speed", 0f);
        ScriptObjectUtils.putLong(result, "time", 0L);
        return result;
    }

    /**
     * Returns a two-element array with the northeast corner first and the southwest corner second.
     * Null bounds give two origin points.
     */
    public static NativeArray boundsToArray(LatLngBounds bounds) {
        final NativeObject[] corners = new NativeObject[2];

        if (bounds != null) {
            // The order is northeast then southwest; scripts that read the array positionally
            // depend on it.
            corners[0] = latLngToObject(bounds.northeast);
            corners[1] = latLngToObject(bounds.southwest);
        } else {
            final LatLng origin = new LatLng(0.0, 0.0);
            corners[0] = latLngToObject(origin);
            corners[1] = latLngToObject(origin);
        }

        return new NativeArray(corners);
    }

    /**
     * Converts an Android Location into a script object that includes the provider name. time
     * stays as raw epoch milliseconds, unlike getLastKnownLocation, which converts it to a script
     * Date.
     */
    public static NativeObject locationToObject(Location location) {
        if (location != null) {
            final NativeObject result = new NativeObject();
            ScriptObjectUtils.putDouble(result, "latitude", location.getLatitude());
            ScriptObjectUtils.putDouble(result, "longitude", location.getLongitude());
            ScriptObjectUtils.putDouble(result, "altitude", location.getAltitude());
            ScriptObjectUtils.putFloat(result, "accuracy", location.getAccuracy());
            ScriptObjectUtils.putFloat(result, "bearing", location.getBearing());
            ScriptObjectUtils.putFloat(result, "speed", location.getSpeed());
            // Kept as a long, not a Date, so scripts get a millisecond number.
            ScriptObjectUtils.putLong(result, "time", location.getTime());
            ScriptObjectUtils.putString(result, "provider", location.getProvider());
            return result;
        }

        // A null Location gives a zeroed object with an empty provider, in the same shape.
        final NativeObject result = new NativeObject();
        ScriptObjectUtils.putDouble(result, "latitude", 0.0);
        ScriptObjectUtils.putDouble(result, "longitude", 0.0);
        ScriptObjectUtils.putDouble(result, "altitude", 0.0);
        ScriptObjectUtils.putFloat(result, "accuracy", 0f);
        ScriptObjectUtils.putFloat(result, "bearing", 0f);
        ScriptObjectUtils.putFloat(result, "speed", 0f);
        ScriptObjectUtils.putLong(result, "time", 0L);
        ScriptObjectUtils.putString(result, "provider", "");
        return result;
    }

    /**
     * Check if a point is contained on a shape
     */
    @ScriptAllowed
    public boolean containsLocation(Object... args) {
        // Takes a position, a polygon in any form toLatLngList accepts, and an optional geodesic
        // flag. Unparsable input returns false instead of throwing. PolyUtil treats the polygon as
        // closed, so the last vertex does not need to repeat the first.
        Utils.checkArgsNotNull("ContainsLocation", args);
        Utils.checkArgRange("ContainsLocation", args, 2, 3);

        // Because parseLocation maps (0,0) to null, a point exactly at the origin is reported as
        // not contained.
        final LatLng point = parseLocation(args[0]);
        if (point == null) {
            return false;
        }

        final List<LatLng> polygon = toLatLngList(args[1]);
        if (polygon == null) {
            return false;
        }

        // The flag is read from its string form; a missing or unrecognized value means straight
        // rhumb-line edges instead of great-circle edges.
        final boolean geodesic = args.length >= 3 ? StringUtils.toBoolean(StringUtils.toStringValue(args[2]), false) : false;
        return PolyUtil.containsLocation(point, polygon, geodesic);
    }

    /**
     * Compute the offset in meters given distance and heading
     */
    @ScriptAllowed
    public String computeOffset(Object... args) {
        // Moves a position by a distance in meters along a heading in degrees clockwise from
        // north, and returns the result as a "lat,lng" string, not an object. Example: from
        // "10,0", 111195 m at heading 0 gives roughly "11.0,0.0".
        Utils.checkArgsNotNull("ComputeOffset", args);
        Utils.checkArgCount("ComputeOffset", args, 3);

        final LatLng location = parseLocation(args[0]);
        // A missing or non-numeric distance or heading becomes 0; a zero distance returns the
        // start point unchanged.
        final double distance = NumberUtils.toDoubleOrDefault(args[1], 0d);
        final double heading = NumberUtils.toDoubleOrDefault(args[2], 0d);

        if (location == null) {
            throw new IllegalArgumentException("" + "ComputeOffset" + "(): Empty location argument");
        }

        final LatLng result = SphericalUtil.computeOffset(location, distance, heading);
        return latLngToString(result);
    }

    /**
     * Chooses between two input layouts: a script array as the first argument, whose elements are
     * points, or the arguments themselves as individual points.
     */
    public static LatLngBounds boundsFromArgs(Object... args) {
        final Object first = args[0];

        if (first instanceof NativeArray) {
            // Arrays
            return boundsFromArray((NativeArray) first);
        }

        // Simple values
        return boundsFromValues(args);
    }

    /**
     * Builds the smallest bounds containing every element of the array, using toLatLng for each
     * element. Any element that resolves to null stops the build with an exception.
     */
    public static LatLngBounds boundsFromArray(NativeArray args) {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A null array reaches build() with no points included, and the Maps builder rejects that
        // with IllegalStateException; an empty array takes the same path.
        if (args == null) {
            return builder.build();
        }

        for (int i = 0, count = args.size(); i < count; i++) {
            final LatLng location = toLatLng(args.get(i));
            if (location == null) {
                throw new IllegalArgumentException("Cannot obtain location");
            }

            // include() grows the box to cover each point, so the order of the points does not
            // affect the result.
            builder.include(location);
        }

        return builder.build();
    }

    /**
     * Decodes each string as an encoded polyline and fits one bounding box around the points of
     * all of them. Example: two polylines covering different areas give a box that spans both.
     */
    public static LatLngBounds boundsFromStrings(String[] args) {
        final LatLngBounds.Builder builder = LatLngBounds.builder();

        for (String arg : args) {
            // Each entry is an encoded polyline
            includeAll(builder, PolyUtil.decode(arg));
        }

        return builder.build();
    }

    /**
     * Raw List parameter. The elements are cast to LatLng as they are iterated, so a list holding
     * anything else fails with ClassCastException inside the loop.
     */
    public static void includeAll(LatLngBounds.Builder builder, List points) {
        for (LatLng point : (List<LatLng>) points) {
            builder.include(point);
        }
    }

    /**
     * Adds each argument to one bounding box. Objects go through latLngFromLocationMap, which
     * accepts the origin. Strings are split on commas and need at least two numeric parts.
     */
    public static LatLngBounds boundsFromValues(Object[] args) {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (final Object arg : args) {
            if (arg instanceof NativeObject) {
                final NativeObject location = (NativeObject)arg;
                // latLngFromLocationMap returns (0,0) rather than null for an object without
                // coordinates, so such an object stretches the box to include the origin.
                builder.include(latLngFromLocationMap(location));
            }
            else {
                final String text = arg.toString();
                // TextUtils.split returns an empty array for an empty string, so blank entries are
                // skipped by the length check below.
                final String[] pair = TextUtils.split(text, ",");

                if (pair.length >= 2) {
                    final String latitudeText = pair[0];
                    final String longitudeText = pair[1];
                    // Non-numeric text throws NumberFormatException here, not the
                    // IllegalArgumentException the validators use.
                    final double latitude = Double.parseDouble(latitudeText);
                    final double longitude = Double.parseDouble(longitudeText);

                    builder.include(new LatLng(latitude, longitude));
                }
            }
        }

        return builder.build();
    }

    /**
     * Get the coordinates of the center of the bounds of a set of polylines
     */
    @ScriptAllowed
    public NativeObject calculateCenterBounds(Object... args) {
        // Takes one array of encoded polyline strings. It returns the center of the box that
        // covers all of their points, as an object with latitude and longitude only. Any other
        // argument type returns null.
        Utils.checkArgsNotNull("CalculateCenterBounds", args);
        Utils.checkArgCount("CalculateCenterBounds", args, 1);

        Object first = args[0];
        if (!(first instanceof NativeArray)) {
            return null;
        }

        // Every array element is converted to a string before decoding, so non-string elements are
        // decoded from their string form.
        final String[] sArray = StringUtils.toStringArray(((NativeArray) first).toArray());
        final LatLngBounds bounds = boundsFromStrings(sArray);
        // getCenter takes the latitude midpoint and a longitude midpoint that accounts for boxes
        // crossing the 180° meridian.
        final LatLng result = bounds.getCenter();

        final NativeObject oResult = new NativeObject();

        ScriptableObject.putProperty(oResult, "latitude", Double.valueOf(result.latitude));
        ScriptableObject.putProperty(oResult, "longitude", Double.valueOf(result.longitude));
        return oResult;
    }

    /**
     * Obtain the NE and SW points of a set of polylines
     */
    @ScriptAllowed
    public NativeObject calculateEncodeBounds(Object... args) {
        // Same input as calculateCenterBounds, but returns the corners as "lat,lng" strings under
        // the "NE" and "SW" keys.
        Utils.checkArgsNotNull("CalculateEncodeBounds", args);
        Utils.checkArgCount("CalculateEncodeBounds", args, 1);

        Object first = args[0];
        if (!(first instanceof NativeArray)) {
            return null;
        }

        final String[] sArray = StringUtils.toStringArray(((NativeArray) first).toArray());
        final LatLngBounds bounds = boundsFromStrings(sArray);

        final NativeObject result = new NativeObject();
        // The corners are strings from latLngToString, not objects, so scripts split them on the
        // comma to get numbers.
        ScriptableObject.putProperty(result, "NE", latLngToString(bounds.northeast));
        ScriptableObject.putProperty(result, "SW", latLngToString(bounds.southwest));
        return result;
    }

    /**
     * Decode a polyline
     */
    @ScriptAllowed
    public NativeArray decode(Object... args) {
        // Turns one encoded polyline string into an array of point objects. Each object also
        // carries the zeroed extra fields that latLngToObject adds.
        Utils.checkArgsNotNull("Decode", args);
        Utils.checkArgCount("Decode", args, 1);

        final String data = StringUtils.toStringValue(args[0]);
        // An empty polyline is rejected instead of returning an empty array.
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("" + "Decode" + "(): Empty polyline argument");
        }

        final List<LatLng> polyline = PolyUtil.decode(data);
        return latLngListToArray(polyline);
    }

    /**
     * Check if a polyline forms a closed polygon
     */
    @ScriptAllowed
    public boolean isClosedPolygon(Object... args) {
        // Reads the points through pathFromArgs, so it takes either one array or several point
        // arguments. PolyUtil reports a closed polygon when the first and last points are equal.
        Utils.checkArgsNotNull("IsClosedPolygon", args);
        Utils.checkArgCount("IsClosedPolygon", args, 1);

        final List<LatLng> polyline = pathFromArgs(args);
        if (polyline == null) {
            throw new IllegalArgumentException("" + "IsClosedPolygon" + "(): Empty polyline argument");
        }

        return PolyUtil.isClosedPolygon(polyline);
    }

    /**
     * Takes a point, a polygon, an optional geodesic flag and an optional tolerance in meters
     * (default 0.1). It checks whether the point lies within that tolerance of any edge. Because
     * it is an edge check, the segment from the last vertex back to the first counts too.
     */
    @ScriptAllowed
    public boolean isLocationOnEdge(Object... args) {
        Utils.checkArgsNotNull("IsLocationOnEdge", args);
        Utils.checkArgRange("IsLocationOnEdge", args, 2, 4);

        final LatLng point = parseLocation(args[0]);
        if (point == null) {
            return false;
        }

        final List<LatLng> polyline = toLatLngList(args[1]);
        if (polyline == null) {
            return false;
        }

        final boolean geodesic = args.length >= 3 ? StringUtils.toBoolean(StringUtils.toStringValue(args[2]), false) : false;
        // The tolerance is in meters. A larger value accepts points farther from the edges; for
        // example, 5 accepts points up to five meters away.
        final double tolerance = args.length >= 4 ? NumberUtils.toDoubleOrDefault(args[3], 0.1d) : 0.1d;
        return PolyUtil.isLocationOnEdge(point, polyline, geodesic, tolerance);
    }

    /**
     * Same arguments and defaults as isLocationOnEdge, but treats the points as an open path. The
     * last point is not joined back to the first, so only the segments between consecutive points
     * count.
     */
    @ScriptAllowed
    public boolean isLocationOnPath(Object... args) {
        Utils.checkArgsNotNull("IsLocationOnPath", args);
        Utils.checkArgRange("IsLocationOnPath", args, 2, 4);

        final LatLng point = parseLocation(args[0]);
        if (point == null) {
            return false;
        }

        final List<LatLng> polyline = toLatLngList(args[1]);
        if (polyline == null) {
            return false;
        }

        final boolean geodesic = args.length >= 3 ? StringUtils.toBoolean(StringUtils.toStringValue(args[2]), false) : false;
        final double tolerance = args.length >= 4 ? NumberUtils.toDoubleOrDefault(args[3], 0.1d) : 0.1d;
        return PolyUtil.isLocationOnPath(point, polyline, geodesic, tolerance);
    }

    /**
     * Converts each array element into a point. Objects go through latLngOrNull, so an object
     * without coordinates, or at the origin, adds a null entry. Strings with fewer than two comma
     * parts are skipped. Extra parts are ignored.
     */
    public static List listFromArray(NativeArray args) {
        final List list = new ArrayList<LatLng>();

        for (Object arg : args) {
            if (arg instanceof NativeObject) {
                list.add(latLngOrNull((NativeObject) arg));
                continue;
            }

            // Non-object elements, numbers included, are handled through their string form; a
            // single number has no comma and is skipped.
            final String text = arg.toString();
            final String[] pair = TextUtils.split(text, ",");
            if (pair.length < 2) {
                continue;
            }

            // Non-numeric parts throw NumberFormatException and abort the whole conversion.
            final double latitude = Double.parseDouble(pair[0]);
            final double longitude = Double.parseDouble(pair[1]);

            list.add(new LatLng(latitude, longitude));
        }

        return list;
    }

    /**
     * Same conversion as listFromArray, applied to a varargs array; objects without coordinates
     * also add null entries here.
     */
    public static List pathFromValues(Object[] args) {
        final List list = new ArrayList<LatLng>();

        for (final Object arg : args) {
            if (arg instanceof NativeObject) {
                list.add(latLngOrNull((NativeObject)arg));
            }
            else {
                final String text = arg.toString();
                final String[] pair = TextUtils.split(text, ",");

                if (pair.length >= 2) {
                    final String latitudeText = pair[0];
                    final String longitudeText = pair[1];
                    final double latitude = Double.parseDouble(latitudeText);
                    final double longitude = Double.parseDouble(longitudeText);

                    list.add(new LatLng(latitude, longitude));
                }
            }
        }

        return list;
    }

    /**
     * Parses space-separated "lat,lng" pairs. Example: "1,2 3,4" gives two points. Consecutive
     * spaces produce empty parts, which are skipped because TextUtils.split returns no elements
     * for them.
     */
    public static List parsePath(String string) {
        final List list = new ArrayList<LatLng>();
        final String[] parts = string.split(" ");

        for (String part : parts) {
            String[] pair = TextUtils.split(part, ",");

            if (pair.length >= 2) {
                final double latitude = Double.parseDouble(pair[0]);
                final double longitude = Double.parseDouble(pair[1]);
                list.add(new LatLng(latitude, longitude));
            }
        }

        return list;
    }

    /**
     * An array as the first argument is read as the whole path; otherwise every argument is one
     * point.
     */
    public static List pathFromArgs(Object... args) {
        final Object first = args[0];

        if (first instanceof NativeArray) {
            return listFromArray((NativeArray) first);
        }

        return pathFromValues(args);
    }

    /**
     * Converts each array element with toLatLng and keeps null results in the list, so the list
     * size matches the array size. A null array gives an empty list.
     */
    public static List<LatLng> latLngListFromArray(NativeArray args) {
        final List path = new ArrayList<LatLng>();
        if (args == null) {
            return path;
        }

        for (int i = 0, count = args.size(); i < count; i++) {
            final LatLng location = toLatLng(args.get(i));
            path.add(location);
        }

        return path;
    }

    /**
     * Converts points into script objects by position. A null list gives an empty array, and null
     * elements become origin objects because latLngToObject accepts null.
     */
    public static NativeArray latLngListToArray(List<LatLng> args) {
        if (args == null) {
            return new NativeArray(0L);
        }

        final int count = args.size();
        final NativeArray result = new NativeArray(count);

        for (int i = 0; i < count; i++) {
            final LatLng location = args.get(i);
            ScriptableObject.putProperty(result, i, latLngToObject(location));
        }

        return result;
    }

    /**
     * Simplify a polyline with the given tolerance and return an array of coordinates
     */
    @ScriptAllowed
    public static NativeArray simplifyPolyline(Object... args) {
        // Reads "polyline", an array of points, and "tolerance", in meters with a default of 1. It
        // returns the simplified points. PolyUtil.simplify uses Douglas-Peucker, which keeps the
        // endpoints and drops points closer to the line than the tolerance.
        Utils.checkArgsNotNull("SimplifyPolyline", args);
        Utils.checkArgCount("SimplifyPolyline", args, 1);

        NativeObject params = (NativeObject)args[0];

        final NativeArray polyline = ScriptObjectUtils.getArray(params, "polyline", null);
        final double tolerance = ScriptObjectUtils.getDouble(params, "tolerance", 1d);

        // The array is passed as a single argument, so pathFromArgs reads it through
        // listFromArray.
        final List<LatLng> source = pathFromArgs(polyline);
        final List<LatLng> result = PolyUtil.simplify(source, tolerance);
        return latLngListToArray(result);
    }

    /**
     * Encode a list of coordinates as a polyline
     */
    @ScriptAllowed
    public String encode(Object... args) {
        // Encodes an array of points into the compact polyline string format that decode reverses.
        // Each point can take any form toLatLng accepts. A non-array argument gives "".
        Utils.checkArgsNotNull("Encode", args);
        Utils.checkArgCount("Encode", args, 1);

        Object first = args[0];
        if (!(first instanceof NativeArray)) {
            return "";
        }

        List<LatLng> polyline = latLngListFromArray((NativeArray) first);
        // The encoding rounds coordinates to five decimal places, so decoding the result can
        // differ slightly from the input.
        return PolyUtil.encode(polyline);
    }

    /**
     * Turns a value into a list of points. An array with at least one element goes through
     * listFromArray. A string containing a space after its first character is read as
     * space-separated pairs. Any other string is decoded as an encoded polyline. Other types give
     * null.
     */
    public static List<LatLng> toLatLngList(Object value) {
        if (value instanceof NativeArray) {
            final NativeArray array = (NativeArray)value;
            if (array.getLength() < 1) {
                return null;
            }

            return listFromArray(array);
        }

        if (value instanceof CharSequence) {
            final String text = value.toString();

            // indexOf(" ") > 0 means a string starting with a space is not treated as a pair list;
            // it goes to the polyline decoder instead.
            if (text.indexOf(" ") > 0) {
                return parsePath(text);
            }

            return PolyUtil.decode(text);
        }

        return null;
    }

    /**
     * Parses "lat,lng" with exactly two comma-separated parts, trimming spaces around each.
     * Example: "40.4, -3.7" gives (40.4,-3.7); "1,2,3" gives null. Unlike latLngOf, this accepts
     * the origin.
     */
    public static LatLng parseLatLng(CharSequence location) {
        if (TextUtils.isEmpty(location)) {
            return null;
        }

        final String[] pair = location.toString().split(",");
        if (pair == null) {
            return null;
        }

        if (pair.length != 2) {
            return null;
        }

        final String text1 = pair[0].trim();
        final String text2 = pair[1].trim();
        // Non-numeric parts throw NumberFormatException instead of returning null.
        return new LatLng(Double.parseDouble(text1), Double.parseDouble(text2));
    }

    /**
     * Dispatches a single value to the matching converter. Null gives null, and any unsupported
     * type throws instead of being skipped.
     */
    public static LatLng toLatLng(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof NativeObject) {
            return latLngFromObject((NativeObject) value);
        }

        if (value instanceof NativeArray) {
            return latLngFromArray((NativeArray) value);
        }

        if (value instanceof CharSequence) {
            return parseLatLng((CharSequence) value);
        }

        throw new IllegalArgumentException("Unknown argument of type " + value.getClass().getSimpleName());
    }

    /**
     * Builds a point from two loosely typed values, with non-numeric values becoming 0. Exactly
     * (0,0) returns null, so it cannot be expressed this way, while a single zero is fine:
     * ("0","5") gives (0,5).
     */
    public static LatLng latLngOf(Object latitude, Object longitude) {

        final double lat = NumberUtils.toDoubleOrDefault(latitude, 0d);
        final double lng = NumberUtils.toDoubleOrDefault(longitude, 0d);

        if (lat == 0 && lng == 0) {
            return null;
        }

        return new LatLng(lat, lng);
    }

    /**
     * Only a null object gives null; missing keys default to 0, so an empty object becomes the
     * origin.
     */
    public static LatLng latLngFromObject(NativeObject location) {
        if (location == null) {
            return null;
        }

        final double lat = ScriptObjectUtils.getDouble(location, "latitude", 0d);
        final double lng = ScriptObjectUtils.getDouble(location, "longitude", 0d);
        return new LatLng(lat, lng);
    }

    /**
     * Reads the "latitude"/"longitude" keys, and falls back to "latitud"/"longitud" when both of
     * the first pair are zero or missing. Example: {latitud: 40, longitud: -3} gives (40,-3). If
     * both pairs are zero it returns null.
     */
    public static LatLng latLngOrNull(NativeObject location) {
        double latitud;
        double longitud;

        latitud = ScriptObjectUtils.getDouble(location, "latitude", 0d);
        longitud = ScriptObjectUtils.getDouble(location, "longitude", 0d);

        // The first pair is accepted when either coordinate is non-zero, so (0,5) is a valid
        // point.
        if (latitud != 0d || longitud != 0d) {
            return new LatLng(latitud, longitud);
        }
        else {
            latitud = ScriptObjectUtils.getDouble(location, "latitud", 0d);
            longitud = ScriptObjectUtils.getDouble(location, "longitud", 0d);

            if (latitud != 0d || longitud != 0d) {
                return new LatLng(latitud, longitud);
            }
        }

        return null;
    }

    /**
     * Same key fallback as latLngOrNull, but returns the origin instead of null when neither pair
     * has a value.
     */
    public static LatLng latLngFromLocationMap(NativeObject location) {
        double latitude = ScriptObjectUtils.getDouble(location, "latitude", 0d);
        double longitude = ScriptObjectUtils.getDouble(location, "longitude", 0d);

        if (latitude == 0d && longitude == 0d) {
            latitude = ScriptObjectUtils.getDouble(location, "latitud", 0d);
            longitude = ScriptObjectUtils.getDouble(location, "longitud", 0d);
        }

        return new LatLng(latitude, longitude);
    }

    /**
     * Reads index 0 and 1 when present, and otherwise falls back to the named "latitude" and
     * "longitude" properties of the array object. Example: [40.4,-3.7] gives (40.4,-3.7). An empty
     * array with no named properties gives the origin.
     */
    public static LatLng latLngFromArray(NativeArray args) {
        if (args == null) {
            return null;
        }

        // With exactly one element, the latitude comes from index 0 and the longitude from the
        // "longitude" property.
        final double latitud = NumberUtils.toDoubleOrDefault(args.size() > 0 ? args.get(0) : args.get("latitude"), 0d);
        final double longitud = NumberUtils.toDoubleOrDefault(args.size() > 1 ? args.get(1) : args.get("longitude"), 0d);

        return new LatLng(latitud, longitud);
    }

    /**
     * Synchronous reverse lookup through the platform Geocoder that returns up to five addresses.
     * It returns null when no geocoder is present, when there are no matches, or when the lookup
     * throws IOException, which is printed and not rethrown.
     */
    public static Address[] reverseGeocode(Context context, double latitude, double longitude) {
        try {
            if (!Geocoder.isPresent()) {
                return null;
            }

            final Geocoder geocoder = new Geocoder(context);
            // The call blocks until the geocoding backend answers.
            List<Address> matches = geocoder.getFromLocation(latitude, longitude, 5);

            if (matches == null || matches.isEmpty()) {
                return null;
            }

            return matches.toArray(new Address[0]);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Forward lookup that asks for a single match and returns its coordinates. It uses the same
     * null conventions as reverseGeocode.
     */
    public static LatLng geocodeAddress(Context context, String addressText) {
        try {
            if (!Geocoder.isPresent()) {
                return null;
            }

            final Geocoder geocoder = new Geocoder(context);
            final List<Address> matches = geocoder.getFromLocationName(addressText, 1);

            if (matches == null || matches.isEmpty()) {
                return null;
            }

            final Address address = matches.get(0);
            return new LatLng(address.getLatitude(), address.getLongitude());
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Build an option Intent and send to the maps app (external)
     */
    @ScriptAllowed
    public void routeTo(Object... args) {
        // Takes one params object whose "source" picks the target. "internal", the default also
        // used for an empty value, only removes the "source" key. "external" and "google_maps"
        // open Google Maps, the osmand values open OsmAnd, and any other value is treated as a
        // package name. A non-object argument returns without doing anything.
        Utils.checkArgsNotNull("RouteTo", args);
        Utils.checkArgCount("RouteTo", args, 1);

        final Object first = args[0];
        if (!(first instanceof NativeObject)) {
            return;
        }

        final NativeObject params = (NativeObject)first;
        String destinationPackage = ScriptObjectUtils.getString(params, "source", "internal");
        if (TextUtils.isEmpty(destinationPackage)) {
            destinationPackage = "internal";
        }

        switch (destinationPackage) {
            case "internal":
                // Removes "source" from the caller's own object, so the script sees that change
                // afterwards.
                params.remove("source");
                break;

            case "external":
            case "google_maps":
                // The installation check throws before any navigation URI is built, so a missing
                // app never leads to a half-started launch.
                checkMapAppInstalled("RouteTo", "com.google.android.apps.maps");
                startNavigation(params, "com.google.android.apps.maps");
                break;

            case "osmand":
                checkMapAppInstalled("RouteTo", "net.osmand");
                startNavigation(params, "net.osmand");
                break;

            case "osmand_plus":
                checkMapAppInstalled("RouteTo", "net.osmand.plus");
                startNavigation(params, "net.osmand.plus");
                break;

            default:
                checkMapAppInstalled("RouteTo", destinationPackage);
                startNavigation(params, destinationPackage);
                break;
        }
    }

    /**
     * Write the GPS location data into the EXIF attributes of an image file
     */
    @ScriptAllowed
    public GpsTools addExifLocationToFile(Object... args) {
        // Reads "file", "latitude", "longitude" and an optional "date" from a params object. It
        // writes them into the image's EXIF GPS tags and returns this. Example: latitude -33.5 is
        // stored with GPSLatitudeRef "S", and the magnitude goes into GPSLatitude.
        Utils.checkArgCount("AddExifLocationToFile", args, 1);

        NativeObject params = (NativeObject)args[0];
        String filePath = ScriptObjectUtils.getString(params, "file", "");
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("" + "AddExifLocationToFile" + "(): Empty file path argument");
        }

        double latitude = ScriptObjectUtils.getDouble(params, "latitude", 0d);
        double longitude = ScriptObjectUtils.getDouble(params, "longitude", 0d);
        // The value is cast to Scriptable, so a "date" that is present but not a script object
        // throws ClassCastException.
        final Scriptable date = (Scriptable)ScriptObjectUtils.getValue(params, "date", null);
        final AppContext app = getApp();
        // The path is resolved against the app's files path through Utils.getFileFromExecutionPath
        // before any checks run.
        final File file = Utils.getFileFromExecutionPath(app.getUserAgent(), app.getAppFilesPath(), filePath, false);

        // Existence and file type are checked first so a bad path gives a clear message, instead
        // of an IOException from ExifInterface.
        if (!file.exists()) {
            throw new IllegalArgumentException("AddExifLocationToFile(): Image file " + file.getAbsolutePath() + " does not exist");
        }

        if (!file.isFile()) {
            throw new IllegalArgumentException("AddExifLocationToFile(): Image file " + file.getAbsolutePath() + " is not a file");
        }

        try {
            final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute("GPSLatitude", toExifCoordinate(latitude));
            // EXIF stores unsigned magnitudes; the sign of the coordinate goes into the Ref tag
            // instead, and toExifCoordinate drops it from the degrees.
            exif.setAttribute("GPSLatitudeRef", latitude < 0 ? "S" : "N");
            exif.setAttribute("GPSLongitude", toExifCoordinate(longitude));
            exif.setAttribute("GPSLongitudeRef", longitude < 0 ? "W" : "E");

            if (date != null) {
                final Date instant = ScriptConverters.toJavaDate(date);
                // Both stamps are formatted in UTC, as EXIF defines for the GPS tags. The
                // "yyyy:MM:dd" pattern matches the colon-separated EXIF date layout.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                exif.setAttribute("GPSDateStamp", dateFormat.format(instant));
                exif.setAttribute("GPSTimeStamp", timeFormat.format(instant));
            }

            // Nothing reaches the file until saveAttributes(). An IOException from reading or writing is
            // rethrown wrapped, so a failed call never returns this.
            exif.saveAttributes();
        }
        catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }

        return this;
    }

    /**
     * Convert a coordinate from one coordinate system into a geographical latitude/longitude
     */
    @ScriptAllowed
    public NativeObject toGeographicalCoordinate(Object... args) {
        // Reads "sourceCoordinateSystem", "targetCoordinateSystem", "x" and "y" from params, with
        // empty strings and zero as defaults. It returns only the latitude and longitude of the
        // Location that CoordinateConverter produces.
        Utils.checkArgCount("ToGeographicalCoordinate", args, 1);

        final NativeObject params = (NativeObject)args[0];
        final Location location = CoordinateConverter.toLocation(
                ScriptObjectUtils.getString(params, "sourceCoordinateSystem", ""),
                ScriptObjectUtils.getString(params, "targetCoordinateSystem", ""),
                ScriptObjectUtils.getDouble(params, "x", 0d),
                ScriptObjectUtils.getDouble(params, "y", 0d));

        final NativeObject result = new NativeObject();
        ScriptObjectUtils.putDouble(result, "latitude", location.getLatitude());
        ScriptObjectUtils.putDouble(result, "longitude", location.getLongitude());
        return result;
    }

    /**
     * Converts a decimal coordinate into the EXIF rational triple
     * degrees/1,minutes/1,seconds/10000. Example: -3.7038 gives "-3:42:13.68" from
     * Location.convert, which becomes "3/1,42/1,136800/10000".
     */
    public static String toExifCoordinate(double coordinate) {
        final String textCoordinate = Location.convert(coordinate, Location.FORMAT_SECONDS);
        final String[] tokens = textCoordinate.split(":");
        // abs drops the sign, so -3 becomes 3; the hemisphere is recorded separately in the Ref
        // tag.
        final int degrees = Math.abs(Integer.parseInt(tokens[0]));
        final String minutes = tokens[1];
        // Location.convert formats using the default locale, which can produce a comma as the
        // decimal separator, so it is normalized before parsing.
        final double fractionalSeconds = Double.parseDouble(tokens[2].replace(',', '.'));
        // Seconds are scaled to ten-thousandths and truncated, not rounded. Example: 13.68 becomes
        // 136800.
        final int seconds = (int)(fractionalSeconds * 10000);
        return degrees + "/1," + minutes + "/1," + seconds + "/10000";
    }
}
