package app.render;

import android.graphics.Point;

/**
 * The geometry of a tiled image at the resolution level chosen, with the tile in view set by
 * setViewport.
 */
public interface TileSource {
    int getWidth();

    int getHeight();

    Point mapPoint(Point pt);

    int getRowSpan(int y);

    void setViewport(int x, int y);

    int getColumnStart(int row);

    int getLevelWidth();

    int getLevelHeight();

    int getOffsetX(int col);

    int getOffsetY(int col);

    int getTileStride(int col, int row);

    int getTileSpan(int col);

    int getTileWidth(int col, int row);

    int getLevelCount();

    int getLevelDepth();

    int getLevelPixels(int col);
}
