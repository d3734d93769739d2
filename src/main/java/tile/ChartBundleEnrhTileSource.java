package tile;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * ChartBundle high-altitude enroute charts.
 */
public final class ChartBundleEnrhTileSource extends XYTileSource {

    public ChartBundleEnrhTileSource() {
        super("ChartbundleENRH", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/enrh/"});
    }
}
