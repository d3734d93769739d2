package app.model.shape;

import android.graphics.Paint;

/**
 * Line cap of a stroke, as the animation file numbers it (1 butt, 2 round, 3 square).
 */
public enum Cap {
    BUTT,
    ROUND,
    UNKNOWN;

    public Paint.Cap toPaintCap() {
        switch (this) {
            case BUTT:
                return Paint.Cap.BUTT;
            case ROUND:
                return Paint.Cap.ROUND;
            case UNKNOWN:
            default:
                return Paint.Cap.SQUARE;
        }
    }
}
