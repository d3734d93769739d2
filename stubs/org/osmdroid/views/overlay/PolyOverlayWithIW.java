// Stand-in for org.osmdroid.views.overlay.PolyOverlayWithIW (osmdroid map library): a line or area given by
// its points, drawn with an outline paint.
package org.osmdroid.views.overlay;

import android.graphics.Paint;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class PolyOverlayWithIW extends OverlayWithIW {

    protected final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Points and the geodesic flag are only stored and nothing is drawn, whereas osmdroid draws
     * the shape, along great circles when geodesic.
     */
    protected final List<GeoPoint> mPoints = new ArrayList<>();
    protected boolean mGeodesic;

    protected PolyOverlayWithIW() {
        mOutlinePaint.setStyle(Paint.Style.STROKE);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints.clear();
        mPoints.addAll(points);
    }

    public List<GeoPoint> getActualPoints() {
        return mPoints;
    }

    public Paint getOutlinePaint() {
        return mOutlinePaint;
    }

    public void setGeodesic(boolean geodesic) {
        mGeodesic = geodesic;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }
}
