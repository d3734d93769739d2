// Stand-in for org.osmdroid.tileprovider.tilesource.ITileSource (osmdroid map library): where a map's tiles
// come from.
package org.osmdroid.tileprovider.tilesource;

public interface ITileSource {

    String name();

    int getMinimumZoomLevel();

    int getMaximumZoomLevel();

    int getTileSizePixels();
}
