package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

/**
 * ChartBundle high-altitude enroute charts.
 */
public final class ChartBundleEnrhTileSource extends XYTileSource {

    public ChartBundleEnrhTileSource() {
        super("ChartbundleENRH", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/enrh/"});
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        final int zoom = MapTileIndex.getZoom(pMapTileIndex);
        final int y = (1 << zoom) - 1 - MapTileIndex.getY(pMapTileIndex);
        return getBaseUrl() + zoom + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + y + mImageFilenameEnding;
    }
}
