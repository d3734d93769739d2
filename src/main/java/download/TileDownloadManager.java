package download;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stores the tiles that show the given points, at every zoom of a range, in the map library's tile
 * cache, for use without a connection. A tile already in the cache is not fetched again. The
 * downloads of one manager run one after another, on its own thread.
 */
public final class TileDownloadManager {
    public final MapView mapView;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TileDownloadManager(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * The result is the number of tiles that are in the cache at the end (fetched or already
     * there).
     */
    public Future<Integer> downloadAreaAsync(final List<GeoPoint> points, final int minZoom, final int maxZoom,
                                             final TileDownloadCallback callback) {
        final ITileSource tileSource = mapView.getTileSource();
        return executor.submit(() -> download(tileSource, points, minZoom, maxZoom, callback));
    }

    public static List<int[]> tilesOf(List<GeoPoint> points, int minZoom, int maxZoom) {
        final Set<String> seen = new LinkedHashSet<>();
        final List<int[]> tiles = new ArrayList<>();
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            final int n = 1 << zoom;
            for (GeoPoint point : points) {
                final double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.getLatitude())));
                int x = (int) Math.floor((point.getLongitude() + 180.0) / 360.0 * n);
                int y = (int) Math.floor((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * n);
                x = Math.max(0, Math.min(n - 1, x));
                y = Math.max(0, Math.min(n - 1, y));
                if (seen.add(zoom + "/" + x + "/" + y)) {
                    tiles.add(new int[]{zoom, x, y});
                }
            }
        }
        return tiles;
    }

    private static Integer download(ITileSource tileSource, List<GeoPoint> points, int minZoom, int maxZoom,
                                    TileDownloadCallback callback) {
        final List<int[]> tiles = tilesOf(points, minZoom, maxZoom);
        final int total = tiles.size();
        int downloaded = 0;
        int cached = 0;
        int errors = 0;
        if (callback != null) {
            callback.onStarted(total);
        }
        final File cacheDir = Configuration.getInstance().getOsmdroidTileCache();
        for (int[] tile : tiles) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            final String ending = tileSource instanceof OnlineTileSourceBase ? ((OnlineTileSourceBase) tileSource).imageFilenameEnding() : "";
            final File file = new File(cacheDir, tileSource.name() + "/" + tile[0] + "/" + tile[1] + "/" + tile[2] + ending);
            if (file.isFile()) {
                cached++;
            } else if (tileSource instanceof OnlineTileSourceBase && fetch(((OnlineTileSourceBase) tileSource).getTileURLString(MapTileIndex.getTileIndex(tile[0], tile[1], tile[2])), file)) {
                downloaded++;
            } else {
                errors++;
            }
            if (callback != null) {
                callback.onProgress(total, downloaded, cached, errors);
            }
        }
        if (callback != null) {
            callback.onCompleted(downloaded + cached);
        }
        return downloaded + cached;
    }

    private static boolean fetch(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", Configuration.getInstance().getUserAgentValue());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            final File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
