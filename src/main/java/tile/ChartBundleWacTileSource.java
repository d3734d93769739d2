package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * ChartBundle world aeronautical charts.
 */
public final class ChartBundleWacTileSource extends XYTileSource {

    public ChartBundleWacTileSource() {
        super("ChartbundleWAC", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/wac/"});
    }
}
