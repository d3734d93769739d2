// Stand-in for org.osmdroid.views.overlay.Polygon (osmdroid map library): a closed area with an outline and
// a fill.
package org.osmdroid.views.overlay;

import android.graphics.Paint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Polygon extends PolyOverlayWithIW {

    /** Told when the area is tapped; true when the tap was handled. */
    public interface OnClickListener {
        boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos);
    }

    protected final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected OnClickListener mOnClickListener;

    public Polygon() {
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0);
    }

    public void setStrokeColor(int color) {
        mOutlinePaint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        mOutlinePaint.setStrokeWidth(width);
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
    }

    public Paint getFillPaint() {
        return mFillPaint;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /** Hands a tap on the area to its click listener. */
    public boolean performClick(MapView mapView, GeoPoint eventPos) {
        return mOnClickListener != null && mOnClickListener.onClick(this, mapView, eventPos);
    }
}
