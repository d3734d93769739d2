// Stand-in for org.osmdroid.util.MapTileIndex (osmdroid map library): a tile's zoom, x and y packed in one long.
package org.osmdroid.util;

public final class MapTileIndex {

    private MapTileIndex() {
    }

    public static long getTileIndex(int zoom, int x, int y) {
        return ((long) zoom << 58) | ((long) x << 29) | y;
    }

    public static int getZoom(long index) {
        return (int) (index >>> 58);
    }

    public static int getX(long index) {
        return (int) ((index >>> 29) & 0x1FFFFFFF);
    }

    public static int getY(long index) {
        return (int) (index & 0x1FFFFFFF);
    }
}
