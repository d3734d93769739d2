// Stand-in for org.osmdroid.views.overlay.TilesOverlay (osmdroid map library): a layer of tiles from a tile
// provider (drawn as nothing here).
package org.osmdroid.views.overlay;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;

public class TilesOverlay extends Overlay {

    protected final MapTileProviderBase mTileProvider;
    private int mLoadingBackgroundColor;

    public TilesOverlay(MapTileProviderBase tileProvider, Context context) {
        mTileProvider = tileProvider;
    }

    public MapTileProviderBase getTileProvider() {
        return mTileProvider;
    }

    public void setLoadingBackgroundColor(int color) {
        mLoadingBackgroundColor = color;
    }
}
