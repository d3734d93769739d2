package app.model.shape;

import android.graphics.Paint;

/**
 * Line join of a stroke, as the animation file numbers it (1 miter, 2 round, 3 bevel).
 */
public enum Join {
    MITER,
    ROUND,
    BEVEL;

    public Paint.Join toPaintJoin() {
        switch (this) {
            case BEVEL:
                return Paint.Join.BEVEL;
            case MITER:
                return Paint.Join.MITER;
            case ROUND:
                return Paint.Join.ROUND;
        }
        return null;
    }
}
