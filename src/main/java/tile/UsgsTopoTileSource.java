/*
 * Supplies 256-pixel topographic tiles, zoom 0 to 15, addressed row before column with no file
 * extension appended.
 */
package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

/**
 * USGS National Map topographic layer.
 */
public final class UsgsTopoTileSource extends XYTileSource {

    public UsgsTopoTileSource() {
        super("USGS_National_Map_Topo", 0, 15, 256, "", new String[]{"https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/"});
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // The ending is empty, so for zoom 7, x 30, y 50 the path ends 7/50/30.
        return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex)
                + "/" + MapTileIndex.getX(pMapTileIndex) + mImageFilenameEnding;
    }
}
