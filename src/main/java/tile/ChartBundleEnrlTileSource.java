package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * ChartBundle low-altitude enroute charts.
 */
public final class ChartBundleEnrlTileSource extends XYTileSource {

    public ChartBundleEnrlTileSource() {
        super("ChartbundleENRL", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/enrl/"});
    }
}
