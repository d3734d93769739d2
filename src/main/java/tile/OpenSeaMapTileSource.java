/*
 * Supplies 256-pixel PNG tiles, zoom 3 to 18, from one server in z/x/y order.
 */
package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * OpenSeaMap: nautical marks over the map.
 */
public final class OpenSeaMapTileSource extends XYTileSource {

    public OpenSeaMapTileSource() {
        super("OpenSeaMap", 3, 18, 256, ".png", new String[]{"https://tiles.openseamap.org/seamark/"});
    }
}
