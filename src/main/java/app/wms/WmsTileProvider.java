/*
 * Supplies Google Maps tiles by requesting each one as a WMS image whose bounding box is computed
 * in Web Mercator from the tile's x, y and zoom. The Builder assembles a String.format template,
 * with four %f bounding-box placeholders by default, and build() hands it to the provider. getTile
 * turns coordinates into a URL through tileBounds and buildTileUrl, fetches the bytes with
 * downloadTile, and, when a cache directory is set, reads and writes one file per tile. getTile is
 * synchronized, so fetches on one provider run one at a time.
 */
package app.wms;

import app.tls.CertificateUtils;
import errors.ExceptionWrapper;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public final class WmsTileProvider implements TileProvider {

    /**
     * Minimum and maximum of the square Web Mercator extent, used for both x and y; its width
     * divided by 2^zoom gives one tile's side.
     */
    public static final double[] MERCATOR_EXTENT = new double[]{-20037508.34789244, 20037508.34789244};

    public final File certDir;
    public final boolean debug;
    /**
     * String.format template; buildTileUrl fills it with min x, min y, max x and max y in that
     * order, so literal percent signs must appear as %%.
     */
    public final String formatUrl;
    /**
     * Null disables caching; otherwise the constructor creates the directory if it is missing.
     */
    public final File cacheDir;
    /**
     * Pixel size handed to every Tile; build() resolves it to 256 when not set.
     */
    public final int tileWidth;
    public final int tileHeight;
    public final String name;

    public WmsTileProvider(File certDir, String name, File cacheDir, String formatUrl, int tileWidth,
                           int tileHeight, boolean debug) {
        this.certDir = certDir;
        this.name = name;
        this.cacheDir = cacheDir;
        this.formatUrl = formatUrl;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.debug = debug;

        // A cache directory that neither exists nor can be created fails construction at once.
        if (cacheDir != null) {
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw ExceptionWrapper.fromMessage("Cannot create tile cache directory: " + cacheDir.getAbsolutePath());
            }
        }
    }

    /**
     * Without a cache every call downloads. With one, a readable cached file is returned first,
     * and a successful download is written to the cache before it is returned. An IOException from
     * the download or the cache write is thrown through ExceptionWrapper, not turned into NO_TILE.
     */
    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        Tile tile;

        if (cacheDir == null) {
            byte[] tileBytes = downloadTile(buildTileUrl(x, y, zoom));

            if (tileBytes == null) {
                return TileProvider.NO_TILE;
            }

            return new Tile(tileWidth, tileHeight, tileBytes);
        }

        // read from cache
        String fileName = "tile" + '_' + x + '_' + y + '_' + zoom;
        // The file name holds all three coordinates; for example x=3, y=5, zoom=4 gives
        // tile_3_5_4, so each zoom level has its own files.
        tile = readCachedTile(fileName);

        if (tile != null) {
            return tile;
        }

        // no cached tile found, download
        byte[] tileBytes = downloadTile(buildTileUrl(x, y, zoom));

        // A non-200 response gives TileProvider.NO_TILE and nothing is cached, so the tile is tried again next
        // time.
        if (tileBytes == null) {
            return TileProvider.NO_TILE;
        }

        // store in cache
        writeCachedTile(tileBytes, fileName);

        return new Tile(tileWidth, tileHeight, tileBytes);
    }

    /**
     * Returns the error body of a failed response as text, or an empty string when the connection
     * is null, it has no error stream, or reading throws; the stream is closed on every path.
     */
    public static String readErrorStream(HttpURLConnection connectionGh) {
        if (connectionGh == null) {
            return "";
        }

        InputStream streamGh = null;
        try {
            streamGh = connectionGh.getErrorStream();
            if (streamGh == null) {
                return "";
            }

            byte[] responseBuffer = new byte[8192];
            int bytesRead;

            ByteArrayOutputStream streamGh2 = new ByteArrayOutputStream();
            while (-1 != (bytesRead = streamGh.read(responseBuffer))) {
                streamGh2.write(responseBuffer, 0, bytesRead);
            }

            // Decodes with the platform default charset.
            return streamGh2.toString();
        } catch (Exception e) {
            return "";
        } finally {
            Utils.closeQuietly(streamGh);
        }
    }

    /**
     * Returns the whole response body for status 200, or null for any other status. An IOException
     * from connecting or reading is thrown through ExceptionWrapper. The stream and the connection
     * are closed in finally on every path.
     */
    public final byte[] downloadTile(URL url) {
        // tag this thread's network traffic
        try {
            // Tags sockets opened by this thread so Android's traffic statistics count them under
            // this tag; a failure is only printed and the download goes on.
            TrafficStats.setThreadStatsTag(5069);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // HTTPS connections use a socket factory from an SSL context that CertificateUtils
            // builds from certDir.
            if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(CertificateUtils.createSslContext(this.certDir).getSocketFactory());
			}

            connection.setRequestMethod("GET");
            ((URLConnection) connection).setRequestProperty("Cache-Control", "no-cache");
            connection.connect();

            // Only 200 counts as success; any other status, including other 2xx codes, gives null.
            if (connection.getResponseCode() != 200) {
                if (debug) {
                    Utils.logMessage("SampleAndroidFramework", "Error downloading tile: " +
                            readErrorStream(connection));
                }

                return null;
            }

            inputStream = connection.getInputStream();

            byte[] responseBuffer = new byte[8192];
            int bytesRead;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Copies the body in 8 KB chunks until end of stream, so the whole tile is held in
            // memory.
            while ((bytesRead = inputStream.read(responseBuffer)) != -1) {
                byteArrayOutputStream.write(responseBuffer, 0, bytesRead);
            }

            byte[] result = byteArrayOutputStream.toByteArray();

            return result;
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            // Close failures are swallowed so they cannot replace the returned bytes or an
            // exception already in flight.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /*
     * Bounding box
     *
     * Return bounding box of a given tile
     */
    public final double[] tileBounds(int tx, int ty, int zoom) {
        // The tile side is the extent width over 2^zoom; at zoom 1 it is 20037508.34, so tile
        // (0,0) spans x from -20037508.34 to 0 and y from 0 to 20037508.34. Rows count down from
        // the top edge, so a larger ty lies further south.
        double tileSize = (MERCATOR_EXTENT[1] - MERCATOR_EXTENT[0]) / Math.pow(2, zoom);
        double minX = MERCATOR_EXTENT[0] + tileSize * tx;
        double maxX = MERCATOR_EXTENT[0] + tileSize * (tx + 1);
        double minY = MERCATOR_EXTENT[1] - tileSize * (ty + 1);
        double maxY = MERCATOR_EXTENT[1] - tileSize * ty;

        // The array order is minX, maxX, minY, maxY; buildTileUrl reorders it into min x, min y,
        // max x, max y.
        return new double[]{minX, maxX, minY, maxY};
    }

    /**
     * Returns null when no regular file exists or reading fails; an unreadable file is deleted so
     * the next getTile downloads it again.
     */
    public final Tile readCachedTile(String filename) {
        File file = new File(cacheDir, filename);

        if (!file.isFile()) {
            return null;
        }

        try {
            byte[] tileBytes = Utils.readFileBytes(file);
            return new Tile(tileWidth, tileHeight, tileBytes);
        } catch (IOException e) {
            e.printStackTrace();

            if (!file.delete()) {
                Utils.logMessage("SampleAndroidFramework", "Cannot delete cached broken tile: " + file.getAbsolutePath());
            }

            return null;
        }
    }

    public final URL buildTileUrl(int x, int y, int zoom) {
        double[] bbox = tileBounds(x, y, zoom);
        // min x, min y, max x, max y
        String formattedUrl = String.format(Locale.US, formatUrl, bbox[0], bbox[2], bbox[1], bbox[3]);

        if (debug) {
            Utils.logMessage("SampleAndroidFramework", "URL: " + formattedUrl);
        }

        // A template that does not form a valid URL is thrown through ExceptionWrapper.
        try {
            return new URL(formattedUrl);
        } catch (MalformedURLException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * An existing file is deleted first; if that fails, it is only logged and the write still
     * runs. A write IOException is thrown through ExceptionWrapper, so getTile fails even though
     * the bytes were downloaded.
     */
    public final void writeCachedTile(byte[] tileBytes, String filename) {
        File file = new File(cacheDir, filename);

        if (file.isFile()) {
            if (!file.delete()) {
                Utils.logMessage("SampleAndroidFramework", "Cannot replace cached tile: " + file.getAbsolutePath());
            }
        }

        try {
            Utils.writeBytes(file, false, tileBytes);
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("WmsTileProviderGoogle object.");

        if (!TextUtils.isEmpty(name)) {
            builder.append("\nName: ").append(name);
        }

        if (!TextUtils.isEmpty(formatUrl)) {
            builder.append("\nFormat URL: ").append(formatUrl);
        }

        return builder.toString();
    }

    /**
     * Collects WMS request parameters through public fields or chained setters; build() checks the
     * name and domain and folds the rest into the URL template, leaving empty values out or
     * filling defaults.
     */
    public static final class Builder {
        public File certDir;
        public String name;
        public File cacheDir;
        public URL domainUrl;
        public String version;
        public String request;
        public String cqlFilter;
        public String layers;
        public String bbox;
        public String bgColor;
        public int width;
        public int height;
        public String srs;
        public String format;
        /**
         * Null leaves the transparent parameter out of the URL.
         */
        public Boolean transparent;
		public boolean debug;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        /**
         * A malformed domain string fails here through ExceptionWrapper, not later in build().
         */
        public Builder setDomain(String domain) {
            try {
                return setDomainUrl(new URL(domain));
            } catch (MalformedURLException e) {
                throw ExceptionWrapper.wrap(e);
            }
        }

        public Builder setDomainUrl(URL domainUrl) {
            this.domainUrl = domainUrl;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setRequest(String request) {
            this.request = request;
            return this;
        }

        public Builder setCqlFilter(String cqlFilter) {
            this.cqlFilter = cqlFilter;
            return this;
        }

        public Builder setLayers(String layers) {
            this.layers = layers;
            return this;
        }

        public Builder setBbox(String bbox) {
            this.bbox = bbox;
            return this;
        }

        public Builder setBgColor(String bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setSrs(String srs) {
            this.srs = srs;
            return this;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder setTransparent(boolean transparent) {
            this.transparent = transparent;
            return this;
        }

        /**
         * Uses the application context's cache directory with a certificates subfolder; this
         * method does not create the folder.
         */
        public Builder setCertDir(Context context) {
            context = context.getApplicationContext();
            this.certDir = new File(context.getCacheDir(), "certificates");
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Throws IllegalStateException when the name is empty or no domain URL is set.
         */
        public WmsTileProvider build() {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalStateException("Name argument cannot be empty");
            }

            if (domainUrl == null) {
                throw new IllegalStateException("You must provide a domain URL first");
            }

            StringBuilder builder = new StringBuilder();

            // Percent signs in the domain are doubled so that String.format in buildTileUrl writes
            // them literally.
            builder.append(domainUrl.toString().replace("%", "%%")).append("?service=WMS");

            // version
            builder.append("&version=");
            if (!TextUtils.isEmpty(version)) {
                builder.append(version);
            } else {
                // With no version or request set, the template asks for version 1.1.1 and GetMap.
                builder.append("1.1.1");
            }

            // request
            builder.append("&request=");
            if (!TextUtils.isEmpty(request)) {
                builder.append(request);
            } else {
                builder.append("GetMap");
            }

            if (!TextUtils.isEmpty(cqlFilter)) {
                builder.append("&cql_filter=").append(cqlFilter.replace("%", "%%"));
            }

            if (!TextUtils.isEmpty(layers)) {
                builder.append("&layers=").append(layers.replace("%", "%%"));
            }

            // bbox
            builder.append("&bbox=");
            // A fixed bbox replaces the placeholders, so every tile requests the same area;
            // String.format ignores the four coordinates it then receives.
            if (!TextUtils.isEmpty(bbox)) {
                builder.append(bbox.replace("%", "%%"));
            } else {
                // min x, min y, max x, max y
                builder.append("%f,%f,%f,%f");
            }

            if (!TextUtils.isEmpty(bgColor)) {
                // A leading # is dropped and 0x added, so #FFFFFF becomes bgcolor=0xFFFFFF; this
                // also rewrites the bgColor field itself.
                if (bgColor.startsWith("#")) {
                    bgColor = bgColor.substring(1);
                }
                builder.append("&bgcolor=0x").append(bgColor);
            }

            builder.append("&width=");
            // Width and height fall back to 256 when zero or negative; the same resolved values
            // become the provider's tile size.
            if (width > 0) {
                builder.append(width);
            } else {
                builder.append(256);
            }

            builder.append("&height=");
            if (height > 0) {
                builder.append(height);
            } else {
                builder.append(256);
            }

            if (!TextUtils.isEmpty(srs)) {
                builder.append("&srs=").append(srs.replace("%", "%%"));
            }

            if (!TextUtils.isEmpty(format)) {
                builder.append("&format=").append(format.replace("%", "%%"));
            }

            if (transparent != null) {
                // The Boolean is written as true or false.
                builder.append("&transparent=").append(transparent);
            }

            return new WmsTileProvider(certDir, name, cacheDir, builder.toString(), width > 0 ? width : 256,
                    height > 0 ? height : 256, debug);
        }

        /**
         * Width and height are printed as set, so an unset size shows 0 rather than the 256 that
         * build() uses; an unset transparent shows as null.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();

            builder.append("WmsTileProviderGoogle.Builder object.");

            if (!TextUtils.isEmpty(name)) {
                builder.append("\nName: ").append(name);
            }

            if (cacheDir != null) {
                builder.append("\nCache directory: ").append(cacheDir.getAbsolutePath());
            }

            if (domainUrl != null) {
                builder.append("\nURL domain: ").append(domainUrl.toString());
            }

            if (!TextUtils.isEmpty(version)) {
                builder.append("\nVersion: ").append(version);
            }

            if (!TextUtils.isEmpty(version)) {
                builder.append("\nVersion: ").append(version);
            }

            if (!TextUtils.isEmpty(request)) {
                builder.append("\nRequest: ").append(request);
            }

            if (!TextUtils.isEmpty(cqlFilter)) {
                builder.append("\nCQL filter: ").append(cqlFilter);
            }

            if (!TextUtils.isEmpty(layers)) {
                builder.append("\nLayers: ").append(layers);
            }

            if (!TextUtils.isEmpty(bbox)) {
                builder.append("\nBounding box: ").append(bbox);
            }

            if (!TextUtils.isEmpty(bgColor)) {
                builder.append("\nBackground color: ").append(bgColor);
            }

            builder.append("\nWidth: ").append(width);
            builder.append("\nHeight: ").append(height);

            if (!TextUtils.isEmpty(srs)) {
                builder.append("\nSpatial reference system: ").append(srs);
            }

            if (!TextUtils.isEmpty(format)) {
                builder.append("\nFormat: ").append(format);
            }

            return builder
                    .append("\nTransparent: ")
                    .append(transparent)
                    .toString();
        }
    }

}
