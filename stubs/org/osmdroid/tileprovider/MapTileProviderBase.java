// Stand-in for org.osmdroid.tileprovider.MapTileProviderBase (osmdroid map library): gives a map its tiles
// from a tile source and tells handlers when a tile request completes (no tile is loaded here).
package org.osmdroid.tileprovider;

import android.os.Handler;

import org.osmdroid.tileprovider.tilesource.ITileSource;

import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class MapTileProviderBase {

    private final Collection<Handler> mTileRequestCompleteHandlers = new LinkedHashSet<>();
    private ITileSource mTileSource;

    public MapTileProviderBase(ITileSource tileSource) {
        mTileSource = tileSource;
    }

    public ITileSource getTileSource() {
        return mTileSource;
    }

    public void setTileSource(ITileSource tileSource) {
        mTileSource = tileSource;
    }

    public Collection<Handler> getTileRequestCompleteHandlers() {
        return mTileRequestCompleteHandlers;
    }

    public void detach() {
        mTileRequestCompleteHandlers.clear();
    }
}
