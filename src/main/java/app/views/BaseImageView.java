/*
 * Zooms and pans an image by composing two matrices. baseMatrix fits the drawable, centred, into
 * the padded view area, and zoomMatrix holds pinch, drag and double-tap changes on top of it.
 * Every change runs through applyMatrix, which combines the two into drawMatrix, pushes any edge
 * gap back into zoomMatrix, sets the image matrix and calls onUpdated. A new drawable clears the
 * zoom, while a size change refits the base and keeps the zoom.
 */
package app.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that can be zoomed: pinch to zoom (from 1x to MAX_SCALE), drag to pan while
 * zoomed, and, when enabled, double tap to switch between 1x and DOUBLE_TAP_SCALE. The image is
 * fitted to the view (centred) whenever a new drawable or size comes.
 */
public class BaseImageView extends ImageView {

    public static final float MAX_SCALE = 5f;
    public static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix baseMatrix = new Matrix();
    /**
     * This matrix is applied after baseMatrix, in view pixels, and is reset whenever scale returns
     * to 1, so at 1x only the fit applies.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean doubleTapToZoom = true;
    private boolean zoomEnabled = true;
    /**
     * This is the total zoom over the fitted image, which zoomBy keeps between 1 and MAX_SCALE.
     * The gestures test it to decide whether panning is allowed.
     */
    private float scale = 1f;
    private TapListener singleTapListener;
    private TapListener doubleTapListener;

    /** A tap on the view; true when it was handled. */
    public interface TapListener {
        boolean onTap(MotionEvent event);
    }

    public BaseImageView(Context context) {
        super(context);
        // ImageView only applies setImageMatrix with the MATRIX scale type, so none of the zooming
        // would show without this.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!zoomEnabled)
                    return false;
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x the image is fitted and there is nothing to pan, so returning false leaves
                // the drag to the parent.
                if (scale <= 1f)
                    return false;
                // distanceX and distanceY are the old position minus the new one, so negating them
                // moves the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null && doubleTapListener.onTap(e))
                    return true;
                if (!doubleTapToZoom || !zoomEnabled)
                    return false;
                // This is a toggle: any zoom above 1x goes back to the fit, and at 1x the image
                // zooms to DOUBLE_TAP_SCALE around the tap point.
                if (scale > 1f)
                    resetZoom();
                else
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null && singleTapListener.onTap(e))
                    return true;
                return performClick();
            }
        });
    }

    public void setDoubleTapToZoom(boolean enabled) {
        this.doubleTapToZoom = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
        if (!enabled)
            resetZoom();
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setOnSingleTapListener(TapListener listener) {
        this.singleTapListener = listener;
    }

    public void setOnDoubleTapListener(TapListener listener) {
        this.doubleTapListener = listener;
    }

    /** The matrix from image pixels to view pixels, as drawn now (a copy). */
    public Matrix getDrawMatrix() {
        return new Matrix(drawMatrix);
    }

    /** Called after each change of zoom, pan or image. */
    protected void onUpdated() {
    }

    public boolean isDoubleTapToZoom() {
        return doubleTapToZoom;
    }

    public float getCurrentZoom() {
        return scale;
    }

    /** Back to the fitted image, at 1x. */
    public void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The resulting scale is clamped, and then the factor is reduced to what is actually
        // applied. For example, at scale 4 a factor of 2 gives a target of 5 and an applied factor
        // of 1.25.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        // Landing on 1x clears any leftover translation, so the image returns exactly to its
        // fitted position.
        if (scale <= 1f)
            zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null)
            return super.onTouchEvent(event);
        // The |= always evaluates the gesture detector as well, so both detectors see every event,
        // even during a pinch.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        // While the image is zoomed, the parent is asked not to intercept, so drags pan the image
        // instead of scrolling the parent.
        if (scale > 1f && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        zoomMatrix.reset();
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** The base matrix fits the whole image in the view, centred. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // Without a sized view or an image with an intrinsic size, baseMatrix stays identity and
        // the image draws at its own pixel size.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly to fit: a 1000x500 image in a 400x400 area scales by 0.4 to
            // 400x200 and is offset 100 down.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed image over the view: no empty border where the image is larger than it. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the zoom after the fit, so focus points and pan distances are in view
        // coordinates.
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null && scale > 1f) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            float dx = correction(bounds.left, bounds.right, getWidth());
            float dy = correction(bounds.top, bounds.bottom, getHeight());
            if (dx != 0 || dy != 0) {
                // The correction is written into zoomMatrix too, so it persists and later gestures
                // start from the corrected position.
                zoomMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
        onUpdated();
    }

    /**
     * Returns the shift along one axis. A span shorter than the view is centred, and a longer one
     * is moved until no gap shows at either edge. For example, start -600, end 300 and size 400
     * give 100, which brings the right edge to 400.
     */
    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size)
            return (size - length) / 2f - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
