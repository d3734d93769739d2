/*
 * Serves 256-pixel PNG tiles, zoom 4 to 12, from one server; TmsTileSource flips each row.
 */
package tile;

/**
 * ChartBundle low-altitude enroute charts.
 */
public final class ChartBundleEnrlTileSource extends TmsTileSource {

    public ChartBundleEnrlTileSource() {
        super("ChartbundleENRL", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/enrl/"});
    }
}
