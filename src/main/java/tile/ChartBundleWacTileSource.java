/*
 * Serves 256-pixel PNG tiles at zoom 4 to 12, rows counted from the bottom.
 */
package tile;

/**
 * ChartBundle world aeronautical charts.
 */
public final class ChartBundleWacTileSource extends TmsTileSource {

    public ChartBundleWacTileSource() {
        super("ChartbundleWAC", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/wac/"});
    }
}
