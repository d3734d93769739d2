package app.render;

import android.graphics.Point;

import java.util.BitSet;

/**
 * A node of a tile's subband tree. A node (isNode) is split by one wavelet level into four children:
 * the low-pass one first, then the three high-pass ones. A leaf holds its data in a grid of blocks
 * (blockGrid, x blocks by y blocks) that the TileGrid fetches. startX and startY place the subband
 * in the tile, originX and originY in the whole image; depth is its resolution level.
 */
public class Tile {
    public boolean isNode;
    public int depth;
    public int startX;
    public int startY;
    public int originX;
    public int originY;
    public int width;
    public int height;
    public Point blockGrid = new Point();
    public TileFilter horizontalFilter;
    public TileFilter verticalFilter;
    public final Tile[] children = new Tile[4];
    /** The subbands to decode, one bit per resolution level and band (level * 4 + band). */
    public final BitSet coefficients = new BitSet();

    /** The filter of the rows, or null where the tile has none. */
    public TileFilter getType() {
        return horizontalFilter;
    }

    /** The filter of the columns. */
    public TileFilter getResultType() {
        return verticalFilter;
    }

    /** Marks band (0 low-pass, 1 to 3 high-pass) of a resolution level as one to decode. */
    public void setCoefficient(int level, int band) {
        coefficients.set(level * 4 + band);
    }

    public Tile getFirstChild() {
        return children[0];
    }

    public Tile getSecondChild() {
        return children[1];
    }

    public Tile getThirdChild() {
        return children[2];
    }

    public Tile getFourthChild() {
        return children[3];
    }
}
