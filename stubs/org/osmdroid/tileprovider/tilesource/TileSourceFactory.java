// Stand-in for org.osmdroid.tileprovider.tilesource.TileSourceFactory (osmdroid map library): the known tile
// sources; the default is the OpenStreetMap standard layer.
package org.osmdroid.tileprovider.tilesource;

public final class TileSourceFactory {

    public static final OnlineTileSourceBase MAPNIK = new XYTileSource("Mapnik", 0, 19, 256, ".png",
            new String[]{"https://tile.openstreetmap.org/"});

    public static final OnlineTileSourceBase DEFAULT_TILE_SOURCE = MAPNIK;

    private TileSourceFactory() {
    }

    public static ITileSource getDefaultTileSource() {
        return DEFAULT_TILE_SOURCE;
    }
}
