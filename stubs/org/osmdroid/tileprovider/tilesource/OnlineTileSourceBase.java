// Stand-in for org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase (osmdroid map library): a tile
// source on tile servers (no tile is fetched here).
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.util.MapTileIndex;

public abstract class OnlineTileSourceBase implements ITileSource {

    private final String mName;
    private final int mMinimumZoomLevel;
    private final int mMaximumZoomLevel;
    private final int mTileSizePixels;
    protected final String mImageFilenameEnding;
    private final String[] mBaseUrls;

    public OnlineTileSourceBase(String name, int minimumZoomLevel, int maximumZoomLevel, int tileSizePixels,
                                String imageFilenameEnding, String[] baseUrls) {
        mName = name;
        mMinimumZoomLevel = minimumZoomLevel;
        mMaximumZoomLevel = maximumZoomLevel;
        mTileSizePixels = tileSizePixels;
        mImageFilenameEnding = imageFilenameEnding;
        mBaseUrls = baseUrls;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public int getMinimumZoomLevel() {
        return mMinimumZoomLevel;
    }

    @Override
    public int getMaximumZoomLevel() {
        return mMaximumZoomLevel;
    }

    @Override
    public int getTileSizePixels() {
        return mTileSizePixels;
    }

    public String imageFilenameEnding() {
        return mImageFilenameEnding;
    }

    /**
     * Here the first base URL is always used, whereas osmdroid picks one at random on each call.
     */
    public String getBaseUrl() {
        return mBaseUrls == null || mBaseUrls.length == 0 ? "" : mBaseUrls[0];
    }

    /** The address of a tile: base url, zoom, x and y. */
    public String getTileURLString(long pMapTileIndex) {
        // In osmdroid this method is abstract in OnlineTileSourceBase, and XYTileSource builds
        // this zoom/x/y address.
        return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/"
                + MapTileIndex.getY(pMapTileIndex) + mImageFilenameEnding;
    }

    @Override
    public String toString() {
        return mName;
    }
}
