/*
 * Serves 256-pixel PNG tiles, zoom 0 to 19, from a single server, in top-origin rows.
 */
package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The OpenStreetMap standard layer.
 */
public final class MapnikTileSource extends XYTileSource {

    public MapnikTileSource() {
        super("Mapnik", 0, 19, 256, ".png", new String[]{"https://tile.openstreetmap.org/"});
    }
}
