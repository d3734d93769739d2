// Stand-in for org.osmdroid.views.overlay.MinimapOverlay (osmdroid map library): a small overview map in a
// corner (drawn as nothing here).
package org.osmdroid.views.overlay;

import android.content.Context;
import android.os.Handler;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MinimapOverlay extends Overlay {

    private final ITileSource mTileSource;
    private int mWidth = 100;
    private int mHeight = 100;

    public MinimapOverlay(Context context, ITileSource tileSource, Handler tileRequestCompleteHandler) {
        mTileSource = tileSource;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
