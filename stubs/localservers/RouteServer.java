package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stands in for an OSRM routing server (the "osrm" route service of a map: its url is pointed at
 * getUrl()), on this machine only (127.0.0.1, a free port). It has no road network: the route of
 * "GET /{mode}/{lng,lat;lng,lat;...}" goes straight from each point to the next. It answers as
 * OSRM does: {"code":"Ok","routes":[{"geometry": encoded polyline (5 digits), "distance": metres
 * along the great circles, "duration": seconds at the mode's speed}]}; fewer than two points, or
 * points that cannot be read, answer {"code":"InvalidQuery"} with status 400.
 */
public final class RouteServer {
    private static final double EARTH_RADIUS = 6371009.0d;
    private final HttpServer server;

    private RouteServer(HttpServer server) {
        this.server = server;
    }

    public static RouteServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        RouteServer instance = new RouteServer(server);
        server.createContext("/", instance::handle);
        server.start();
        return instance;
    }

    /** The base url of the service: "http://127.0.0.1:port/route/v1/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/route/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String body;
        int status = HttpURLConnection.HTTP_OK;
        try {
            String mode = parts[parts.length - 2];
            String[] pairs = parts[parts.length - 1].split(";");
            if (pairs.length < 2) {
                throw new IllegalArgumentException("two points at least");
            }
            double[] lats = new double[pairs.length];
            double[] lngs = new double[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                String[] lngLat = pairs[i].split(",");
                lngs[i] = Double.parseDouble(lngLat[0]);
                lats[i] = Double.parseDouble(lngLat[1]);
            }
            double distance = 0;
            for (int i = 1; i < pairs.length; i++) {
                distance += distance(lats[i - 1], lngs[i - 1], lats[i], lngs[i]);
            }
            double duration = distance / speed(mode);
            body = String.format(Locale.US,
                    "{\"code\":\"Ok\",\"routes\":[{\"geometry\":\"%s\",\"distance\":%.1f,\"duration\":%.1f}]}",
                    encode(lats, lngs).replace("\\", "\\\\"), distance, duration);
        } catch (RuntimeException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            body = "{\"code\":\"InvalidQuery\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Metres per second: walking 1.4, cycling 4.2, anything else (driving) 13.9. */
    private static double speed(String mode) {
        switch (mode) {
            case "walking":
            case "foot":
                return 1.4d;
            case "cycling":
            case "bike":
                return 4.2d;
            default:
                return 13.9d;
        }
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The points as an encoded polyline with 5 decimal digits. */
    private static String encode(double[] lats, double[] lngs) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (int i = 0; i < lats.length; i++) {
            long lat = Math.round(lats[i] * 1e5);
            long lng = Math.round(lngs[i] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
