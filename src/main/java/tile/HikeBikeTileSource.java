package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Hike and bike map from OpenStreetMap data.
 */
public final class HikeBikeTileSource extends XYTileSource {

    public HikeBikeTileSource() {
        super("HikeBikeMap", 0, 18, 256, ".png", new String[]{"https://tiles.wmflabs.org/hikebike/"});
    }
}
