// Stand-in for org.osmdroid.tileprovider.MapTileProviderBasic (osmdroid map library): the usual tile provider
// (cache and network; no tile is loaded here).
package org.osmdroid.tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileProviderBasic extends MapTileProviderBase {

    public MapTileProviderBasic(Context context, ITileSource tileSource) {
        super(tileSource);
    }
}
