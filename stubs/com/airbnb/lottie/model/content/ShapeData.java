// Stand-in for com.airbnb.lottie.model.content.ShapeData (Lottie): an outline given as a start point and
// cubic curves, open or closed.
package com.airbnb.lottie.model.content;

import android.graphics.PointF;

import com.airbnb.lottie.model.CubicCurveData;

import java.util.ArrayList;
import java.util.List;

public class ShapeData {
    private final List<CubicCurveData> curves;
    private final PointF initialPoint;
    private final boolean closed;

    public ShapeData(PointF initialPoint, boolean closed, List<CubicCurveData> curves) {
        this.initialPoint = initialPoint;
        this.closed = closed;
        this.curves = new ArrayList<>(curves);
    }

    public PointF getInitialPoint() {
        return initialPoint;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<CubicCurveData> getCurves() {
        return curves;
    }
}
