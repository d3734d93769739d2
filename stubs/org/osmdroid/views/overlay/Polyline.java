// Stand-in for org.osmdroid.views.overlay.Polyline (osmdroid map library): a line through points.
package org.osmdroid.views.overlay;

import android.graphics.Color;
import android.graphics.Paint;

public class Polyline extends PolyOverlayWithIW {

    public Polyline() {
        mOutlinePaint.setColor(Color.BLACK);
        mOutlinePaint.setStrokeWidth(10.0f);
    }

    public void setColor(int color) {
        mOutlinePaint.setColor(color);
    }

    public int getColor() {
        return mOutlinePaint.getColor();
    }

    public void setWidth(float width) {
        mOutlinePaint.setStrokeWidth(width);
    }

    public float getWidth() {
        return mOutlinePaint.getStrokeWidth();
    }

    public Paint getPaint() {
        return mOutlinePaint;
    }
}
