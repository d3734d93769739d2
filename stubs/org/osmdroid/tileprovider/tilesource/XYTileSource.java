// Stand-in for org.osmdroid.tileprovider.tilesource.XYTileSource (osmdroid map library): tiles addressed as
// zoom/x/y.
package org.osmdroid.tileprovider.tilesource;

public class XYTileSource extends OnlineTileSourceBase {

    public XYTileSource(String name, int minimumZoomLevel, int maximumZoomLevel, int tileSizePixels,
                        String imageFilenameEnding, String[] baseUrls) {
        super(name, minimumZoomLevel, maximumZoomLevel, tileSizePixels, imageFilenameEnding, baseUrls);
    }
}
