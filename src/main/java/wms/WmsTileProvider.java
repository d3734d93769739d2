package wms;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import tile.WmsTileSourceConfig;

/**
 * The tile provider of an OpenStreetMap view's WMS layer: it takes its tiles from the WMS server
 * that its config names.
 */
public final class WmsTileProvider extends MapTileProviderBasic {
    public WmsTileSourceConfig config;

    public WmsTileProvider(Context context, ITileSource tileSource) {
        super(context, tileSource);
    }

    public void setConfig(WmsTileSourceConfig config) {
        this.config = config;
    }

    public WmsTileSourceConfig getConfig() {
        return config;
    }
}
