package app.render;

import android.graphics.Point;

/**
 * The geometry of a tiled image for any resolution level, given as the last argument, and the
 * subband tree of each tile.
 */
public interface TileProvider {
    int getWidth();

    int getHeight();

    Point mapPoint(Point pt);

    int getRowSpan(int y);

    void setViewport(int x, int y);

    int getColumnStart(int row);

    int getLevelWidth(int level);

    int getLevelHeight(int level);

    int getOffsetX(int col, int level);

    int getOffsetY(int col, int level);

    Tile getTile(int row, int col);

    int getTileStride(int col, int row, int level);

    int getTileSpan(int col, int level);

    int getTileWidth(int col, int row, int level);

    int getLevelCount(int level);

    int getLevelDepth(int level);

    int getLevelPixels(int col, int level);
}
