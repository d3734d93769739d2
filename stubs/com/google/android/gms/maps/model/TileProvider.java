// Stand-in for com.google.android.gms.maps.model.TileProvider: gives the tile at x, y and zoom (NO_TILE when there is none).
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
