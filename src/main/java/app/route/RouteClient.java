/*
 * Fetches a route between two coordinates from a routing server in three blocking HTTP GETs.
 * routeBetween validates its inputs, looks up each end with requestNearest (cmd=fv), then passes
 * both results' ids to requestRoute (cmd=fr), whose GeoJSON body RouteResponseParser turns into a
 * Route. The route request needs both nearest results, so this order is fixed. Each request reads
 * the whole body into memory, decodes it as UTF-8, and reports empty bodies, bad JSON and I/O
 * errors through ExceptionWrapper.wrap.
 */
package app.route;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import org.osmdroid.util.GeoPoint;
import app.geo.Route;
import errors.ExceptionWrapper;
import app.routing.NearestResult;
import app.routing.parser.RouteResponseParser;

public abstract class RouteClient {
    /**
     * Appends "?cmd=fv&lat=..&lon=.." with the coordinates in Double.toString form, so very small
     * values appear as, for example, 1.0E-5. checkHttpResponse sends the request and rejects any
     * non-200 status before the body is read. The body collects in a ByteArrayOutputStream that
     * starts empty and grows, is decoded as UTF-8 and is handed to NearestResult. A body with no
     * bytes, or one that decodes to empty text, throws IOException, which is wrapped like any
     * other failure.
     */
    public static NearestResult requestNearest(String baseUrl, GeoPoint latLng) {
        InputStream is = null;
        HttpURLConnection conn = null;
        double lat = latLng.getLatitude();
        double lng = latLng.getLongitude();
        String url = baseUrl;
        // Adds a trailing slash when it is missing, so base URLs with and without one produce the
        // same request URL.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        try {
            url = url + "?cmd=fv&lat=" + lat + "&lon=" + lng;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            GeoUtils.checkHttpResponse(conn);
            is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(0);
            byte[] buffer = newBuffer();
            while (true) {
                int bytesRead = is.read(buffer);
                if (-1 != bytesRead) {
                    baos.write(buffer, 0, bytesRead);
                } else {
                    byte[] data = baos.toByteArray();
                    if (data != null && data.length != 0) {
                        String content = decodeUtf8(data);
                        if (!TextUtils.isEmpty(content)) {
                            return new NearestResult(content);
                        }
                        throw new IOException("Empty response from server");
                    }
                    throw new IOException("Empty byte array response from server");
                }
            }
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            Utils.closeQuietly(is);
            Utils.disconnectQuietly(conn);
        }
    }

    /**
     * Sends the two NearestResult ids as source and target with fixed options, always asking for
     * GeoJSON. Reading and the empty-body checks match requestNearest. Text that
     * JsonUtils.toJsonObject cannot turn into an object raises an IOException quoting the whole
     * body, and a JSONException from parsing is wrapped as well.
     */
    public static Route requestRoute(String baseUrl, NearestResult sourceNearest, NearestResult targetNearest) {
        InputStream is = null;
        HttpURLConnection conn = null;
        String url = baseUrl;
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        try {
            String routeUrl = url + "?cmd=fr&source=" + sourceNearest.getId() + "&target=" + targetNearest.getId() + "&findShortestPath=false&ignoreRestrictions=false&ignoreOneWays=false&routerId=0&heuristicFactor=0.0&maxCost=0.0&hull=false&format=geojson";
            conn = (HttpURLConnection) new URL(routeUrl).openConnection();
            conn.setRequestMethod("GET");
            GeoUtils.checkHttpResponse(conn);
            is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(0);
            byte[] buffer = newBuffer();
            while (true) {
                int bytesRead = is.read(buffer);
                if (-1 != bytesRead) {
                    baos.write(buffer, 0, bytesRead);
                } else {
                    byte[] data = baos.toByteArray();
                    if (data != null && data.length != 0) {
                        String content = decodeUtf8(data);
                        if (!TextUtils.isEmpty(content)) {
                            JSONObject jsObject = JsonUtils.toJsonObject(content);
                            if (jsObject != null) {
                                return new RouteResponseParser(jsObject).parse();
                            }
                            throw new IOException("Invalid response from server: " + content);
                        }
                        throw new IOException("Empty response from server");
                    }
                    throw new IOException("Empty byte array response from server");
                }
            }
        } catch (IOException | JSONException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            Utils.closeQuietly(is);
            Utils.disconnectQuietly(conn);
        }
    }

    /**
     * Each call allocates a fresh 8 KB buffer, so concurrent requests do not share one.
     */
    public static byte[] newBuffer() {
        return new byte[8192];
    }

    /**
     * Rejects an empty base URL and out-of-range coordinates before any network call; a null point
     * throws NullPointerException in validateLatLng.
     */
    public static Route routeBetween(String baseUrl, GeoPoint source, GeoPoint target) {
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalArgumentException("Empty base URL");
        }
        GeoUtils.validateLatLng(source);
        GeoUtils.validateLatLng(target);
        NearestResult sourceNearest = requestNearest(baseUrl, source);
        NearestResult targetNearest = requestNearest(baseUrl, target);
        return requestRoute(baseUrl, sourceNearest, targetNearest);
    }

    /**
     * StandardCharsets is available from KitKat on. Older versions look UTF-8 up by name, and
     * since every Java platform must support UTF-8, the catch is not expected to run.
     */
    public static String decodeUtf8(byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new String(data, StandardCharsets.UTF_8);
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }
}
