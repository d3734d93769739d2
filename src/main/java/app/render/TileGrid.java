package app.render;

/**
 * A TileProvider whose subband leaves are read block by block.
 */
public interface TileGrid extends TileProvider {
    /**
     * Returns the block (by, bx) of the leaf subband for column col, in holder where it can, with
     * x and y placed in the tile.
     */
    JsUtils fetch(int col, int by, int bx, Tile subband, JsUtils holder);
}
