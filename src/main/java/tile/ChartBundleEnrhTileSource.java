/*
 * Serves 256-pixel PNG tiles, zoom 4 to 12, from one server with bottom-counted rows.
 */
package tile;

/**
 * ChartBundle high-altitude enroute charts.
 */
public final class ChartBundleEnrhTileSource extends TmsTileSource {

    public ChartBundleEnrhTileSource() {
        super("ChartbundleENRH", 4, 12, 256, ".png", new String[]{"https://wms.chartbundle.com/tms/v1.0/enrh/"});
    }
}
