/*
 * Supplies 256-pixel PNG tiles at zoom 0 to 17 from a single base address, z/x/y ordered.
 */
package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Public transport lines from OpenStreetMap data.
 */
public final class PublicTransportTileSource extends XYTileSource {

    public PublicTransportTileSource() {
        super("OSMPublicTransport", 0, 17, 256, ".png", new String[]{"http://openptmap.org/tiles/"});
    }
}
