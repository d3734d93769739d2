package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

/**
 * Tiles of a TMS endpoint, whose rows count up from the bottom of the map: the map's top-origin
 * row is flipped in each tile's address.
 */
abstract class TmsTileSource extends XYTileSource {

    TmsTileSource(String name, int minimumZoomLevel, int maximumZoomLevel, int tileSizePixels,
                  String imageFilenameEnding, String[] baseUrls) {
        super(name, minimumZoomLevel, maximumZoomLevel, tileSizePixels, imageFilenameEnding, baseUrls);
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        final int zoom = MapTileIndex.getZoom(pMapTileIndex);
        final int y = (1 << zoom) - 1 - MapTileIndex.getY(pMapTileIndex);
        return getBaseUrl() + zoom + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + y + mImageFilenameEnding;
    }
}
