/*
 * Serves the tiles of a resolution pyramid by rebuilding each column's tile from a four-way tree
 * of blocks, and passes plain geometry queries straight to the underlying source.
 * setResolutionLevel stores the level. setViewport records each column's base depth in depths and
 * empties the tile cache. loadTile then builds a column's int or float tile once, through
 * reconstruct, and points the caller's buffer at it. reconstruct walks the tree, copying leaf
 * blocks fetched from the grid and running inverseTransform at each node within the depth limit.
 * Set the level, then the viewport, before loading tiles.
 */
package app.render;

import android.graphics.Point;

public final class PyramidTileLoader implements TileSource {

    /**
     * Same object as source, because the constructor assigns src to both; grid is used for tile
     * trees and source for geometry.
     */
    public final TileGrid grid;

    public final RequestBuilder pyramid;

    public final TileProvider source;

    /**
     * Per-column cache of reconstructed tiles. An entry is built on the first loadTile for that
     * column and cleared by setViewport.
     */
    public final JsUtils[] tiles;

    /**
     * Base tree depth per column, captured in setViewport. It shifts the depth limit used by
     * setViewport and reconstruct.
     */
    public final int[] depths;

    public final int minLevel;

    /**
     * 3 for int data and 4 for float data. loadTile sets it, and reconstruct reads it to pick the
     * scratch tile type.
     */
    public int tileType;

    /**
     * Requested resolution level, 0 until setResolutionLevel is called.
     */
    public int level;

    /**
     * Constructor.
     *
     * @param src  the source for the tiles.
     * @param pyramid the image pyramid.
     */
    public PyramidTileLoader(TileGrid src, RequestBuilder pyramid) {
        this.source = src;
        this.pyramid = pyramid;
        this.minLevel = pyramid.source.getMinLevel();
        this.grid = src;

        // The cache and depth arrays are sized once from the grid width and indexed by column
        // everywhere else.
        int rowWidth = grid.getWidth();
        tiles = new JsUtils[rowWidth];
        depths = new int[rowWidth];
    }

    @Override
    public int getWidth() {
        return source.getWidth();
    }

    @Override
    public int getHeight() {
        return source.getHeight();
    }

    @Override
    public Point mapPoint(Point pt) {
        return source.mapPoint(pt);
    }

    @Override
    public int getRowSpan(int y) {
        return source.getRowSpan(y);
    }

    @Override
    public void setViewport(int x, int y) {
        // Moves the source viewport, refreshes depths from the tiles at getTile(h, col), and
        // empties the cache so that loadTile rebuilds each tile for the new viewport.
        source.setViewport(x, y);
        int rowWidth = this.grid.getWidth();
        int h = this.grid.getHeight();

        for (int col = 0; col < rowWidth; col++)
            this.depths[col] = this.grid.getTile(h, col).depth;

        if (tiles != null) {
            for (int t = tiles.length - 1; t >= 0; t--) tiles[t] = null;
        }

        for (int col = 0; col < rowWidth; col++) {
            Tile srcTile = this.grid.getTile(h, col);
            // Uses the same limit as reconstruct. With level 2, minLevel 0 and depth 1, c runs
            // from 0 to 3: slot 0 gets coefficient 0, and each later slot gets coefficients 1, 2
            // and 3.
            for (int c = 0; c <= this.level - minLevel + srcTile.depth; c++) {
                if (c == 0) srcTile.setCoefficient(c, 0);
                else {
                    srcTile.setCoefficient(c, 1);
                    srcTile.setCoefficient(c, 2);
                    srcTile.setCoefficient(c, 3);
                }
            }
        }

    }


    @Override
    public int getColumnStart(int row) {
        return source.getColumnStart(row);
    }


    @Override
    public int getLevelWidth() {
        return source.getLevelWidth(this.level);
    }


    @Override
    public int getLevelHeight() {
        return source.getLevelHeight(this.level);
    }


    @Override
    public int getOffsetX(int col) {
        // The column's resolution offset comes from the pyramid's source, not from this loader's
        // level.
        int i = pyramid.source.getResolutionOffset(col);
        return source.getOffsetX(col, i);
    }


    @Override
    public int getOffsetY(int col) {
        int h = getHeight();
        int depth = source.getTile(h, col).depth;
        return source.getOffsetY(col, depth);
    }


    @Override
    public int getTileStride(int col, int row) {
        int depth = source.getTile(col, row).depth;
        return source.getTileStride(col, row, depth);
    }


    @Override
    public int getTileSpan(int col) {
        int h = getHeight();
        int depth = source.getTile(h, col).depth;
        return source.getTileSpan(col, depth);
    }


    @Override
    public int getTileWidth(int col, int row) {
        int depth = source.getTile(col, row).depth;
        return source.getTileWidth(col, row, depth);
    }


    @Override
    public int getLevelCount() {
        return source.getLevelCount(this.level);
    }


    @Override
    public int getLevelDepth() {
        return source.getLevelDepth(this.level);
    }


    @Override
    public int getLevelPixels(int col) {
        int i = pyramid.source.getResolutionOffset(col);
        return source.getLevelPixels(col, i);
    }


    /**
     * Returns buffer, or a replacement of the matching data type, pointed at the cached
     * reconstructed tile for col.
     */
    public JsUtils loadTile(JsUtils buffer, int col) {
        int h = getHeight();
        // Type codes: 3 holds int data, 4 holds float data
        if (this.grid.getTile(h, col).getType() == null) this.tileType = 3;
        else this.tileType = this.grid.getTile(h, col).getType().getCode();

        if (tiles[col] == null) {
            // Allocates a tile of the size given by getTileWidth and getTileStride; reconstruct
            // then fills it in place.
            switch (this.tileType) {
                case 3:
                    tiles[col] =
                            new IntTile(0, 0, this.getTileWidth(h, col),
                                    this.getTileStride(h, col));
                    break;
                case 4:
                    tiles[col] =
                            new FloatTile(0, 0, this.getTileWidth(h, col),
                                    this.getTileStride(h, col));
                    break;


            }
            this.reconstruct(tiles[col], this.grid.getTile(h, col), col);
            this.grid.getWidth();
        }

        // If the caller's buffer holds the other data type, a new tile with the same position and
        // size replaces it. Callers must therefore use the returned object, not the reference they
        // passed in.
        if (buffer.getDataType() != this.tileType) {
            if (this.tileType == 3) {
                buffer = new IntTile
                        (buffer.x, buffer.y, buffer.width, buffer.height);
            } else {
                buffer = new FloatTile
                        (buffer.x, buffer.y, buffer.width, buffer.height);
            }
        }


        // Point the buffer at the reconstructed tile data
        buffer.setData(tiles[col].getData());
        int scanWidth = tiles[col].width;
        // Places the buffer's origin inside the tile data. For example, scanWidth 64 with x 3 and
        // y 2 gives offset 2*64+3 = 131.
        buffer.offset = buffer.y * scanWidth + buffer.x;
        buffer.scanWidth = scanWidth;
        buffer.progressive = false;

        return buffer;
    }


    /**
     * Only negative values are rejected. Cached tiles are not cleared here, so call setViewport
     * afterwards for the new level to affect loadTile.
     */
    public void setResolutionLevel(int level) {
        if (level < 0) {
            throw new IllegalArgumentException("Resolution level index " +
                    "cannot be negative.");
        }

        this.level = level;

    }


    /**
     * Works in place on buffer's data over src's rectangle. It filters every row first, then every
     * column; each line is copied into temp and synthesized back from its two halves.
     */
    public final void inverseTransform(JsUtils buffer, Tile src) {
        if (src.width == 0 || src.height == 0) return;
        Object data = buffer.getData();
        int startHorizontalLowpass = src.startX;
        int startVerticalLowpass = src.startY;

        int horizontalLowpassLength = src.width;
        int verticalLowpassLength = src.height;

        int type = src.getType().getCode();
        // temp is sized to the longer side so that it can hold either a row or a column. Type
        // codes other than 3 or 4 leave it null and throw.
        Object temp = null;     // Holds copies of sequences
        switch (type) {
            case 3:
                temp = new int[Math.max(horizontalLowpassLength,
                        verticalLowpassLength)];
                break;
            case 4:
                temp = new float[Math.max(horizontalLowpassLength,
                        verticalLowpassLength)];
                break;
        }

        if (temp == null) throw new NullPointerException("buf == null");

        // Index of src's top-left corner within buffer. For example, buffer width 64 at (0,0) with
        // src at (4,2) gives 2*64+4 = 132.
        int idxVert = (startVerticalLowpass - buffer.y) * buffer.width +
                startHorizontalLowpass - buffer.x;

        // Filter each row
        if (src.originX % 2 == 0) {
            for (int h = 0; h < verticalLowpassLength; h++) {
                System.arraycopy(data, idxVert, temp, 0, horizontalLowpassLength);

                int half = (horizontalLowpassLength + 1) / 2;
                src.horizontalFilter.synthesizeEven(temp, 0, half, 1, temp, half,
                        horizontalLowpassLength / 2, 1, data, idxVert, 1);

                idxVert += buffer.width;

            }
        } else {
            for (int h = 0; h < verticalLowpassLength; h++) {
                System.arraycopy(data, idxVert,
                        temp, 0, horizontalLowpassLength);

                int half = horizontalLowpassLength / 2;
                src.horizontalFilter.synthesizeOdd(temp, 0, half, 1, temp, half,
                        (horizontalLowpassLength + 1) / 2, 1, data, idxVert, 1);

                idxVert += buffer.width;
            }
        }

        // Returns to the same top-left corner for the column pass.
        int idxHoriz = (startVerticalLowpass - buffer.y) * buffer.width +
                startHorizontalLowpass - buffer.x;

        // Filter each column
        switch (src.getResultType().getCode()) {
            case 3:
                int[] out = (int[]) data;
                if (!(temp instanceof int[])) {
                    throw new ClassCastException("buf not an instance of int[]");
                }
                int[] tempInt = (int[]) temp;
                if (src.originY % 2 == 0) {
                    // Each column is copied into temp[0..n-1] by stepping buffer.width through the
                    // data, from bottom to top. It is then synthesized back into data with output
                    // stride buffer.width.
                    for (int k = 0; k < horizontalLowpassLength; k++) {
                        int idx = (idxHoriz + (verticalLowpassLength - 1) * buffer.width);
                        int l = verticalLowpassLength - 1;
                        while (l >= 0) {
                            tempInt[l] = out[idx];
                            l--;
                            idx -= buffer.width;
                        }
                        int half = (verticalLowpassLength + 1) / 2;
                        src.verticalFilter.synthesizeEven(temp, 0, half, 1, temp, half,
                                verticalLowpassLength / 2, 1, data, idxHoriz, buffer.width);
                        idxHoriz += 1;

                    }
                } else {
                    for (int k = 0; k < horizontalLowpassLength; k++) {
                        int idx = (idxHoriz + (verticalLowpassLength - 1) * buffer.width);
                        int l = verticalLowpassLength - 1;
                        while (l >= 0) {
                            tempInt[l] = out[idx];
                            l--;
                            idx -= buffer.width;
                        }
                        int half = verticalLowpassLength / 2;
                        src.verticalFilter.synthesizeOdd(temp, 0, half, 1, temp, half,
                                (verticalLowpassLength + 1) / 2, 1, data, idxHoriz, buffer.width);
                        idxHoriz++;

                    }
                }
                break;
            case 4:

                float[] outFloat = (float[]) data;
                if (!(temp instanceof float[])) {
                    throw new ClassCastException("buf not an instance of int[]");
                }
                float[] tempFloat = (float[]) temp;
                // Same column pass as the int case, but on float arrays; the originY parity picks
                // the half sizes as it does for rows.
                if (src.originY % 2 == 0) {
                    for (int k = 0; k < horizontalLowpassLength; k++) {
                        int idx = (idxHoriz + (verticalLowpassLength - 1) * buffer.width);
                        int l = verticalLowpassLength - 1;
                        while (l >= 0) {
                            tempFloat[l] = outFloat[idx];
                            l--;
                            idx -= buffer.width;
                        }
                        int half = (verticalLowpassLength + 1) / 2;
                        src.verticalFilter.synthesizeEven(temp, 0, half, 1, temp, half,
                                verticalLowpassLength / 2, 1, data, idxHoriz, buffer.width);
                        idxHoriz += 1;
                    }
                } else {
                    for (int k = 0; k < horizontalLowpassLength; k++) {
                        int idx = (idxHoriz + (verticalLowpassLength - 1) * buffer.width);
                        int l = verticalLowpassLength - 1;
                        while (l >= 0) {
                            tempFloat[l] = outFloat[idx];
                            l--;
                            idx -= buffer.width;
                        }
                        int half = verticalLowpassLength / 2;
                        src.verticalFilter.synthesizeOdd(temp, 0, half, 1, temp, half,
                                (verticalLowpassLength + 1) / 2, 1, data, idxHoriz, buffer.width);
                        idxHoriz += 1;
                    }
                }
                break;
        }
    }


    /**
     * Recursive. A leaf copies its fetched blocks into buf. A node always handles its first child,
     * and merges the other three children only when its depth is within the limit.
     */
    public final void reconstruct(JsUtils buf, Tile srcRoot, int row) {

        if (!srcRoot.isNode) {


            if (srcRoot.width == 0 || srcRoot.height == 0) return;

            JsUtils jsutils;
            if (this.tileType == 3)
                jsutils = new IntTile();
            else
                jsutils = new FloatTile();

            // blockGrid gives the number of blocks along x and y.
            Point size = srcRoot.blockGrid;

            Object dstData = buf.getData();
            // Copy data from subtiles to buf
            for (int by = 0; by < size.y; by++) {
                for (int bx = 0; bx < size.x; bx++) {

                    // The same scratch tile object is passed in and returned each time, so one
                    // object is reused for every block.
                    jsutils = this.grid.fetch(row, by, bx, srcRoot, jsutils);
                    Object data = jsutils.getData();

                    /**
                     * actual copying of data
                     */
                    for (int k = jsutils.height - 1; k >= 0; k--)
                        System.arraycopy(data, jsutils.offset + k * jsutils.scanWidth,
                                dstData, jsutils.x + (jsutils.y + k) * buf.width,
                                jsutils.width);

                }
            }


        } else {
            this.reconstruct(buf, srcRoot.getFirstChild(), row);
            // The limit is level - minLevel + depths[row]. With level 3, minLevel 1 and depth 0,
            // nodes at depth 2 or less merge all four children. Deeper nodes copy only their first
            // child's data, and no synthesis runs for them.
            if (srcRoot.depth <= this.level - this.minLevel + this.depths[row]) {
                this.reconstruct(buf, srcRoot.getSecondChild(), row);
                this.reconstruct(buf, srcRoot.getThirdChild(), row);
                this.reconstruct(buf, srcRoot.getFourthChild(), row);
                // Runs after all four children are written, so the whole rectangle is present in
                // buf before the filters read it.
                this.inverseTransform(buf, srcRoot);

            }
        }
    }

}
