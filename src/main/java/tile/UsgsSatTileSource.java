/*
 * Supplies 256-pixel imagery tiles, zoom 0 to 15, whose addresses put the row before the column
 * and carry no extension.
 */
package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

/**
 * USGS National Map imagery layer.
 */
public final class UsgsSatTileSource extends XYTileSource {

    public UsgsSatTileSource() {
        super("USGS_National_Map_Sat", 0, 15, 256, "", new String[]{"https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/"});
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // Orders zoom/y/x: zoom 5, x 9, y 12 gives the base plus 5/12/9.
        return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex)
                + "/" + MapTileIndex.getX(pMapTileIndex) + mImageFilenameEnding;
    }
}
