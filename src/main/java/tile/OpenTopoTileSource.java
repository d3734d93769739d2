/*
 * Supplies 256-pixel PNG tiles, zoom 0 to 17, in z/x/y order.
 */
package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * OpenTopoMap: topographic map from OpenStreetMap data.
 */
public final class OpenTopoTileSource extends XYTileSource {

    public OpenTopoTileSource() {
        // With three base addresses, each tile's URL takes one of them from getBaseUrl().
        super("OpenTopoMap", 0, 17, 256, ".png", new String[]{"https://a.tile.opentopomap.org/", "https://b.tile.opentopomap.org/", "https://c.tile.opentopomap.org/"});
    }
}
