package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

/**
 * ChartBundle world aeronautical charts.
 */
public final class ChartBundleWacTileSource extends XYTileSource {

    public ChartBundleWacTileSource() {
        super("ChartbundleWAC", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/wac/"});
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        final int zoom = MapTileIndex.getZoom(pMapTileIndex);
        final int y = (1 << zoom) - 1 - MapTileIndex.getY(pMapTileIndex);
        return getBaseUrl() + zoom + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + y + mImageFilenameEnding;
    }
}
