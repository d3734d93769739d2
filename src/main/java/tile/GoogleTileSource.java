package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Google road map layer, selected by the name "google"; it names no server, so it gives no tiles.
 */
public final class GoogleTileSource extends XYTileSource {

    public GoogleTileSource() {
        super("Google", 0, 21, 256, ".png", new String[]{});
    }
}
