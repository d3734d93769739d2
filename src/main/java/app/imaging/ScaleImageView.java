package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import app.views.BaseImageView;

/**
 * A zoomable image (see BaseImageView) that converts between view and image coordinates, for
 * views that draw over the image at image positions.
 */
public class ScaleImageView extends BaseImageView {

    private int minimumDpi;

    public ScaleImageView(Context context) {
        super(context);
    }

    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    /** Kept for the callers; the zoom limit is BaseImageView.MAX_SCALE whatever the density. */
    public void setMinimumDpi(int dpi) {
        this.minimumDpi = dpi;
    }

    public int getMinimumDpi() {
        return minimumDpi;
    }

    /** View pixels per image pixel. */
    public float getScale() {
        float[] values = new float[9];
        getDrawMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The image point under the view point. */
    public PointF viewToImagePoint(float x, float y) {
        Matrix inverse = new Matrix();
        float[] point = {x, y};
        if (getDrawMatrix().invert(inverse))
            inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /** The view point where the image point is drawn. */
    public PointF toViewPoint(float x, float y) {
        float[] point = {x, y};
        getDrawMatrix().mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /** The current zoom, or null while there is no image. */
    public ViewState getState() {
        if (getDrawable() == null)
            return null;
        PointF center = viewToImagePoint(getWidth() / 2f, getHeight() / 2f);
        return new ViewState(getScale(), center.x, center.y);
    }
}
