/*
 * Static helpers convert between osmdroid GeoPoint values and Rhino script objects, arrays and
 * coordinate text, and derive BoundingBox values from points, encoded polylines, a radius or a
 * zoom level. boundsAround builds four points with destinationPoint and boxes them through
 * boundsOfPoints. toLatLng sends script input to the object, array or text parser that matches its
 * type, and the list helpers reuse it per element. fetchText and checkHttpResponse handle plain
 * HTTP GETs, turning non-200 statuses and I/O failures into exceptions from ExceptionWrapper.wrap.
 * The class holds no state, and every method is static.
 */
package app.route;

import app.script.ScriptObjectUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.pelvera.android.utils.Utils;

import utils.NumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import app.tls.CertificateUtils;
import errors.ExceptionWrapper;
import app.common.HttpStatus;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class GeoUtils {
    /**
     * Takes the points that lie meters away due north, east, south and west of center along a
     * great circle and boxes them, so the box spans about twice meters on each axis; for example,
     * 1000 m around (0, 0) gives roughly ±0.009 degrees of latitude and longitude.
     */
    public static BoundingBox boundsAround(GeoPoint center, double meters) {
        List points = new ArrayList();
        points.add(destinationPoint(center, meters, 0.0d));
        points.add(destinationPoint(center, meters, 90.0d));
        points.add(destinationPoint(center, meters, 180.0d));
        points.add(destinationPoint(center, meters, 270.0d));
        return boundsOfPoints(points);
    }

    /**
     * A box around center of about the ground width that a 256-pixel tile shows at the given zoom.
     */
    public static BoundingBox boundsAroundWithZoom(GeoPoint center, double zoom) {
        // 156543.03392 is the ground width in meters of one pixel at zoom 0 on the equator for
        // 256-pixel Web Mercator tiles. Dividing by 2^zoom and scaling by cos(latitude) gives
        // meters per pixel at this point: about 152.9 m at zoom 10 on the equator, and about 76.4
        // m at latitude 60.
        double metersPerPixel = 156543.03392d * Math.cos(Math.toRadians(center.getLatitude())) / Math.pow(2.0d, zoom);
        // 128 pixels is half a tile, so the box reaches 128 pixels each way from center; at zoom
        // 10 on the equator that radius is about 19,568 m.
        return boundsAround(center, metersPerPixel * 128.0d);
    }

    /**
     * Decodes the polyline and boxes its points; an empty string decodes to no points and yields
     * the inverted sentinel box described at boundsOfList.
     */
    public static BoundingBox boundsFromPolyline(String encodedPolyline) {
        List points = decodePolyline(encodedPolyline);
        return boundsOfList(points);
    }

    /**
     * Decodes each polyline and boxes all their points together, so the result covers every line;
     * a null array throws NullPointerException in the for-each.
     */
    public static BoundingBox boundsFromPolylines(String[] polylines) {
        List allPoints = new ArrayList();
        for (String polyline : polylines) {
            allPoints.addAll(decodePolyline(polyline));
        }
        return boundsOfPoints(allPoints);
    }

    /**
     * Starts min and max at the int limits, as doubles, so the first point replaces all four; an
     * empty list leaves them unchanged, giving maxLat -2147483648 below minLat 2147483647.
     * Longitude is compared as a plain number, so points at 179 and -179 give a box from -179 to
     * 179 rather than one across the 180 line.
     */
    public static BoundingBox boundsOfList(List<GeoPoint> points) {
        double minLat = 2.147483647E9d;
        double maxLat = -2.147483648E9d;
        double minLng = 2.147483647E9d;
        double maxLng = -2.147483648E9d;
        for (GeoPoint point : points) {
            double lat = point.getLatitude();
            double lng = point.getLongitude();
            if (lat < minLat) {
                minLat = lat;
            }
            if (lat > maxLat) {
                maxLat = lat;
            }
            if (lng < minLng) {
                minLng = lng;
            }
            if (lng > maxLng) {
                maxLng = lng;
            }
        }
        // The BoundingBox constructor takes (maxLat, maxLng, minLat, minLng) in that order.
        return new BoundingBox(maxLat, maxLng, minLat, minLng);
    }

    /**
     * Same min/max scan, sentinels and empty-list result as boundsOfList; boundsAround,
     * boundsFromPolylines and worldBounds build their boxes through this method.
     */
    public static BoundingBox boundsOfPoints(List<GeoPoint> points) {
        double minLat = 2.147483647E9d;
        double maxLat = -2.147483648E9d;
        double minLng = 2.147483647E9d;
        double maxLng = -2.147483648E9d;
        for (GeoPoint point : points) {
            double lat = point.getLatitude();
            double lng = point.getLongitude();
            if (lat < minLat) {
                minLat = lat;
            }
            if (lat > maxLat) {
                maxLat = lat;
            }
            if (lng < minLng) {
                minLng = lng;
            }
            if (lng > maxLng) {
                maxLng = lng;
            }
        }
        return new BoundingBox(maxLat, maxLng, minLat, minLng);
    }

    /**
     * getResponseCode sends the request if it has not gone out yet, so this runs before the body
     * is read. Any status other than 200, including 204 or a redirect that was not followed,
     * becomes an IOException whose message lists the code, HttpStatus's description and the
     * server's reason phrase when present. That exception, or one from the connection itself, is
     * rethrown via ExceptionWrapper.wrap; because the method declares no checked exception, what
     * it throws is unchecked.
     */
    public static void checkHttpResponse(HttpURLConnection conn) {
        try {
            int status = conn.getResponseCode();
            if (status != 200) {
                String reason = conn.getResponseMessage();
                StringBuilder message = new StringBuilder();
                message.append("HTTP status code: ");
                message.append(status);
                message.append("\nDescription: ");
                message.append(HttpStatus.getDescription(status));
                if (!TextUtils.isEmpty(reason)) {
                    message.append("\nServer response: ");
                    message.append(reason);
                }
                throw new IOException(message.toString());
            }
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    public static boolean isClosedRing(List<GeoPoint> points) {
        // An empty list throws IndexOutOfBoundsException, and a single point counts as closed.
        // Equality is whatever GeoPoint.equals decides.
        return points.get(0).equals(points.get(points.size() - 1));
    }

    /**
     * Pumps bytes through an 8 KB buffer until read returns -1 and returns the total copied. It
     * neither flushes nor closes either stream, so the caller keeps ownership of both.
     */
    public static long copyStream(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                return total;
            }
            to.write(buf, 0, r);
            total += r;
        }
    }

    /**
     * The limits are inclusive, so 90 and -180 pass while 90.000001 throws. NaN makes every
     * comparison false and so passes all four checks.
     */
    public static void validateCoordinates(double lat, double lng) {
        if (lat < -90.0d) {
            throw new IllegalArgumentException("Latitude cannot be smaller than -90");
        }
        if (lat > 90.0d) {
            throw new IllegalArgumentException("Latitude cannot be bigger than 90");
        }
        if (lng < -180.0d) {
            throw new IllegalArgumentException("Longitude cannot be smaller than -180");
        }
        if (lng > 180.0d) {
            throw new IllegalArgumentException("Longitude cannot be bigger than 180");
        }
    }

    /**
     * Reading the coordinates throws NullPointerException when latLng is null.
     */
    public static void validateLatLng(GeoPoint latLng) {
        validateCoordinates(latLng.getLatitude(), latLng.getLongitude());
    }

    public static GeoPoint latLngFromJsArray(NativeArray latLng) {
        if (latLng == null) {
            return null;
        }
        double lat = NumberUtils.toDouble(latLng.size() > 0 ? latLng.get(0) : latLng.get("latitude"), 0.0d);
        double lng = NumberUtils.toDouble(latLng.size() > 1 ? latLng.get(1) : latLng.get("longitude"), 0.0d);
        return new GeoPoint(lat, lng);
    }

    /**
     * Performs a blocking GET with a required User-Agent and returns the body text, or null if the
     * connection yields no input stream. For HTTPS it installs the socket factory from the SSL
     * context that CertificateUtils gives for this context. Connect and read time out after 3 and
     * 10 seconds. Lines are joined with their breaks dropped, so "a\nb" comes back as "ab", and
     * bytes are decoded with the platform default charset. Failures are rethrown through
     * ExceptionWrapper.wrap, and the finally block closes the reader, stream reader and stream and
     * disconnects on every path.
     */
    public static String fetchText(Context context, String url, String userAgent) {
        if (TextUtils.isEmpty(userAgent)) {
            throw new IllegalArgumentException("Empty user agent");
        }
        String result = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory socketFactory = CertificateUtils.getSslContext(context).getSocketFactory();
                ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.addRequestProperty("User-Agent", userAgent);
            is = conn.getInputStream();
            int status = conn.getResponseCode();
            if (status != 200) {
                String description = HttpStatus.getDescription(status);
                throw new IOException("Server returned HTTP status code: " + status + " " + description);
            }
            if (is != null) {
                isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                StringBuilder content = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    content.append(line);
                }
                result = content.toString();
            }
            return result;
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            Utils.closeAllQuietly(reader, isr, is);
            Utils.disconnectQuietly(conn);
        }
    }

    /**
     * Moves distance meters from source along a great circle, at heading degrees clockwise from
     * north, on a sphere of radius 6371009 m. distance2 is that distance as an angle in radians;
     * sinLat is the sine of the new latitude, and the atan2 term is the change in longitude. The
     * longitude is not wrapped into ±180, so 222 km east from (0, 179) gives about 181.
     */
    public static GeoPoint destinationPoint(GeoPoint source, double distance, double heading) {
        double distance2 = distance / 6371009.0d;
        double heading2 = Math.toRadians(heading);
        double sourceLat = Math.toRadians(source.getLatitude());
        double sourceLng = Math.toRadians(source.getLongitude());
        double cosDistance = Math.cos(distance2);
        double sinDistance = Math.sin(distance2);
        double sinSourceLat = Math.sin(sourceLat);
        double cosSourceLat = Math.cos(sourceLat);
        double sinLat = (cosSourceLat * sinDistance * Math.cos(heading2)) + (sinSourceLat * cosDistance);
        double lng = Math.atan2((sinDistance * cosSourceLat) * Math.sin(heading2), cosDistance - (sinSourceLat * sinLat));
        return new GeoPoint(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(sourceLng + lng));
    }

    // Decodes an encoded polyline (5 decimal digits of precision) into points.
    public static List<GeoPoint> decodePolyline(String encoded) {
        int index;
        int index2;
        int index3 = 0;
        int lat = 0;
        int lng = 0;
        List<GeoPoint> points = new ArrayList<>();
        // Each pass reads one latitude and then one longitude as deltas added to the running lat
        // and lng totals, so each point is relative to the previous one and the first is relative
        // to zero. A string that ends inside a value throws StringIndexOutOfBoundsException from
        // charAt.
        while (index3 < encoded.length()) {
            int result = 1;
            int shift = 0;
            while (true) {
                index = index3 + 1;
                // Each character carries five data bits, lowest group first. Subtracting 64 rather
                // than the usual 63 makes continuation chunks 31 or more and the final chunk below
                // 31. The starting value of 1 cancels the extra -1 each chunk carries, so the sum
                // equals the usual five-bit accumulation.
                int chunk = encoded.charAt(index3) - '@';
                result += chunk << shift;
                shift += 5;
                if (chunk < 31) {
                    break;
                }
                index3 = index;
            }
            // The lowest bit is the sign: odd values are inverted and even values are halved.
            // Single-character examples: 'A' gives chunk 1, result 2 and delta +1; '@' gives chunk
            // 0, result 1 and delta ~0 = -1; '?' gives chunk -1, result 0 and delta 0.
            lat += ((result & 1) != 0 ? ~(result >> 1) : result >> 1);
            int result2 = 1;
            int shift2 = 0;
            while (true) {
                index2 = index + 1;
                int chunk2 = encoded.charAt(index) - '@';
                result2 += chunk2 << shift2;
                shift2 += 5;
                if (chunk2 < 31) {
                    break;
                }
                index = index2;
            }
            lng += ((result2 & 1) != 0 ? ~(result2 >> 1) : result2 >> 1);
            // The integer totals are scaled by 1e-5, so a running lat of 3850000 becomes 38.5
            // degrees.
            double latitude = lat * 1.0E-5d;
            double longitude = lng * 1.0E-5d;
            points.add(new GeoPoint(latitude, longitude));
            // index2 points just past the longitude's last character, so the next point starts
            // there.
            index3 = index2;
        }
        return points;
    }

    /**
     * A resId of 0 means no resource and yields null without a resource lookup.
     */
    public static Bitmap bitmapFromResource(Context context, int resId) {
        if (resId == 0) {
            return null;
        }
        return drawableToBitmap(ContextCompat.getDrawable(context, resId));
    }

    /**
     * A BitmapDrawable hands back the bitmap it holds rather than a new one, so a caller that
     * recycles or edits it also changes the drawable. Other drawables are drawn at their intrinsic
     * size into a new ARGB_8888 bitmap; one with no intrinsic size reports -1, which makes
     * createBitmap throw IllegalArgumentException. Before Lollipop the drawable is first wrapped
     * with DrawableCompat and mutated.
     */
    public static Bitmap drawableToBitmap(Drawable userDraw) {
        Drawable drawable;
        if (userDraw == null) {
            return null;
        }
        if (userDraw instanceof BitmapDrawable) {
            return ((BitmapDrawable) userDraw).getBitmap();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = userDraw;
        } else {
            drawable = DrawableCompat.wrap(userDraw).mutate();
        }
        Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return b;
    }

    public static int dpToPx(DisplayMetrics displayMetrics, float dp) {
        // The cast truncates: 10.6 dp at density 2.0 gives 21.2, returned as 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * For any coordinate between the int limits, each clamp keeps the point's own value, so the
     * result is a zero-area box on the point; (10, 20) gives north and south 10 and east and west
     * 20.
     */
    public static BoundingBox pointToBounds(GeoPoint point) {
        double minLat;
        double maxLat;
        double minLng;
        double maxLng;
        if (point.getLatitude() < 2.147483647E9d) {
            minLat = point.getLatitude();
        } else {
            minLat = 2.147483647E9d;
        }
        if (point.getLatitude() > -2.147483648E9d) {
            maxLat = point.getLatitude();
        } else {
            maxLat = -2.147483648E9d;
        }
        if (point.getLongitude() < 2.147483647E9d) {
            minLng = point.getLongitude();
        } else {
            minLng = 2.147483647E9d;
        }
        if (point.getLongitude() > -2.147483648E9d) {
            maxLng = point.getLongitude();
        } else {
            maxLng = -2.147483648E9d;
        }
        return new BoundingBox(maxLat, maxLng, minLat, minLng);
    }

    /**
     * Rhino objects go through latLngFromLooseObject and may add null when neither key pair is
     * set. Other elements are turned into text and split on commas, and the first two parts are
     * used: "1.5,2.5,9" gives (1.5, 2.5), and "7" is skipped. Non-numeric parts throw
     * NumberFormatException, and a null element throws NullPointerException at toString.
     */
    public static List<GeoPoint> parseLatLngList(NativeArray array) {
        List points = new ArrayList();
        Iterator it = array.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof NativeObject) {
                points.add(latLngFromLooseObject((NativeObject) obj));
            } else {
                String[] coords = TextUtils.split(obj.toString(), ",");
                if (coords.length >= 2) {
                    points.add(new GeoPoint(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
                }
            }
        }
        return points;
    }

    /**
     * Expects space-separated "lat,lng" pairs such as "1,2 3,4". Tokens with fewer than two comma
     * parts are skipped, including the empty ones left by doubled spaces.
     */
    public static List<GeoPoint> parseLatLngString(String path) {
        List<GeoPoint> points = new ArrayList<>();
        for (String str : path.split(" ")) {
            String[] coords = TextUtils.split(str, ",");
            if (coords.length >= 2) {
                points.add(new GeoPoint(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
            }
        }
        return points;
    }

    /**
     * A missing latitude or longitude falls back to the 0.0 passed to ScriptObjectUtils.getDouble;
     * only a null object yields null.
     */
    public static GeoPoint latLngFromObject(NativeObject latLng) {
        if (latLng == null) {
            return null;
        }
        double lat = ScriptObjectUtils.getDouble(latLng, "latitude", 0.0d);
        double lng = ScriptObjectUtils.getDouble(latLng, "longitude", 0.0d);
        return new GeoPoint(lat, lng);
    }

    /**
     * Null gives an empty list, not null. Each element goes through toLatLng, so null elements, or
     * text that does not split into exactly two parts, add null entries, and an unsupported
     * element type throws IllegalArgumentException.
     */
    public static List<GeoPoint> latLngListFromArray(NativeArray array) {
        List<GeoPoint> points = new ArrayList<>();
        if (array == null) {
            return points;
        }
        int length = array.size();
        for (int i = 0; i < length; i++) {
            points.add(toLatLng(array.get(i)));
        }
        return points;
    }

    /**
     * Tries the latitude and longitude keys first and then latitud and longitud, treating (0, 0)
     * as not found, so a point exactly at (0, 0) yields null. If only latitude is set, to 5, the
     * result is (5, 0) and the fallback keys are not read.
     */
    public static GeoPoint latLngFromLooseObject(NativeObject latLng) {
        double lng;
        double lat = ScriptObjectUtils.getDouble(latLng, "latitude", 0.0d);
        double lng2 = ScriptObjectUtils.getDouble(latLng, "longitude", 0.0d);
        if (lat == 0.0d && lng2 == 0.0d) {
            lat = ScriptObjectUtils.getDouble(latLng, "latitud", 0.0d);
            lng = ScriptObjectUtils.getDouble(latLng, "longitud", 0.0d);
            if (lat == 0.0d && lng == 0.0d) {
                return null;
            }
        } else {
            lng = lng2;
        }
        return new GeoPoint(lat, lng);
    }

    /**
     * Needs exactly two comma-separated parts. "48.1, 11.5" is trimmed to (48.1, 11.5), and
     * "1,2,3" gives null, while "1,2," also parses because String.split drops trailing empty
     * parts. Non-numeric parts throw NumberFormatException.
     */
    public static GeoPoint parseLatLngText(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] latLng = text.toString().split(",");
        if (latLng == null) {
            return null;
        }
        if (latLng.length != 2) {
            return null;
        }
        String lat = latLng[0].trim();
        String lng = latLng[1].trim();
        return new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng));
    }

    /**
     * Latitude stops at ±85 degrees, near the Web Mercator limit, while longitude spans the full
     * ±180.
     */
    public static BoundingBox worldBounds() {
        List points = new ArrayList();
        points.add(new GeoPoint(85.0d, -180.0d));
        points.add(new GeoPoint(-85.0d, 180.0d));
        return boundsOfPoints(points);
    }

    public static GeoPoint toLatLng(Object obj) {
        if (obj == null) {
            return null;
        }
        // Accepted forms are a script object, a script array of two numbers, or "lat,lng"
        // text. Null gives null, and any other type throws.
        if (obj instanceof NativeObject) {
            return latLngFromObject((NativeObject) obj);
        }
        if (obj instanceof NativeArray) {
            return latLngFromJsArray((NativeArray) obj);
        }
        if (obj instanceof CharSequence) {
            CharSequence text = (CharSequence) obj;
            return parseLatLngText(text);
        }
        throw new IllegalArgumentException("Unknown argument of type " + obj.getClass().getSimpleName());
    }

    /**
     * Arrays go to parseLatLngList. Text with a space after its first character is read as
     * space-separated pairs; any other text, including text whose only space is at index 0, is
     * decoded as a polyline. Any other type yields null.
     */
    public static List<GeoPoint> toLatLngList(Object obj) {
        List<GeoPoint> latLngs = null;
        if (obj instanceof NativeArray) {
            NativeArray array = (NativeArray) obj;
            // An array whose length is below 1 yields null rather than an empty list.
            if (array.getLength() >= 1) {
                latLngs = parseLatLngList(array);
            }
        } else if (obj instanceof CharSequence) {
            String latLngsText = obj.toString();
            if (latLngsText.indexOf(" ") > 0) {
                latLngs = parseLatLngString(latLngsText);
            } else {
                latLngs = decodePolyline(latLngsText);
            }
        } else {
            return latLngs;
        }
        return latLngs;
    }

    /**
     * Each element must be a Rhino object whose latitude and longitude values are Double objects;
     * any other element or value type fails its cast with ClassCastException.
     */
    public static List<GeoPoint> latLngListFromMaps(NativeArray latLngs) {
        List<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < latLngs.size(); i++) {
            NativeObject map = (NativeObject) latLngs.get(i);
            Double lat = (Double) map.get("latitude");
            Double lng = (Double) map.get("longitude");
            points.add(new GeoPoint(lat.doubleValue(), lng.doubleValue()));
        }
        return points;
    }

    /**
     * The list is sized to the input and keeps its order. Each entry follows toLatLng's rules, so
     * null inputs become null entries.
     */
    public static List<GeoPoint> latLngListFromObjects(Object[] points) {
        List latLngs = new ArrayList(points.length);
        for (Object object : points) {
            latLngs.add(toLatLng(object));
        }
        return latLngs;
    }

    /**
     * Returns [northEast, southWest] as script objects in the shape latLngToJsObject builds; a
     * null box gives two (0, 0) objects.
     */
    public static NativeArray boundsToJsArray(BoundingBox bounds) {
        NativeObject southWest;
        NativeObject northEast;
        if (bounds != null) {
            GeoPoint pNorthEast = new GeoPoint(bounds.getLatNorth(), bounds.getLonEast());
            northEast = latLngToJsObject(pNorthEast);
            GeoPoint pSouthWest = new GeoPoint(bounds.getLatSouth(), bounds.getLonWest());
            southWest = latLngToJsObject(pSouthWest);
        } else {
            GeoPoint defaultLatLng = new GeoPoint(0.0d, 0.0d);
            northEast = latLngToJsObject(defaultLatLng);
            southWest = latLngToJsObject(defaultLatLng);
        }
        return new NativeArray(new NativeObject[]{northEast, southWest});
    }

    /**
     * Besides the coordinates, which are 0.0 for a null point, the object always gets altitude,
     * accuracy, bearing, speed and time set to zero, so every object built here has the same set
     * of keys.
     */
    public static NativeObject latLngToJsObject(GeoPoint latLng) {
        NativeObject latLngObject = new NativeObject();
        if (latLng != null) {
            ScriptObjectUtils.putDouble(latLngObject, "latitude", latLng.getLatitude());
            ScriptObjectUtils.putDouble(latLngObject, "longitude", latLng.getLongitude());
        } else {
            ScriptObjectUtils.putDouble(latLngObject, "latitude", 0.0d);
            ScriptObjectUtils.putDouble(latLngObject, "longitude", 0.0d);
        }
        ScriptObjectUtils.putDouble(latLngObject, "altitude", 0.0d);
        ScriptObjectUtils.putFloat(latLngObject, "accuracy", 0.0f);
        ScriptObjectUtils.putFloat(latLngObject, "bearing", 0.0f);
        ScriptObjectUtils.putFloat(latLngObject, "speed", 0.0f);
        ScriptObjectUtils.putLong(latLngObject, "time", 0L);
        return latLngObject;
    }

    /**
     * Logs at info level under one fixed tag through Utils.logInfo.
     */
    public static void log(CharSequence message) {
        Utils.logInfo("AcmeOpenStreetMap", message);
    }
}
