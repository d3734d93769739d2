package drawing;

import android.view.MotionEvent;
import android.view.View;

import com.pelvera.android.framework.views.XOneDrawingV2;

/**
 * The two-finger zoom of a drawing field: while two fingers are down it takes the touch (so no
 * stroke is drawn) and scales the drawing between 1 and its zoom-max-scale, centred where the
 * fingers are; at scale 1 the drawing goes back to its place. A field with zoom-enable false
 * leaves every touch to the drawing.
 */
public final class ViewListener implements View.OnTouchListener {
    private final XOneDrawingV2 drawing;
    private float startDistance;
    private float startScale = 1f;
    private float scale = 1f;

    public ViewListener(XOneDrawingV2 drawing) {
        this.drawing = drawing;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!drawing.isZoomEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startScale = scale;
                    drawing.setIsZooming(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!drawing.isZooming() || event.getPointerCount() < 2 || startDistance <= 0f)
                    return drawing.isZooming();
                scale = Math.max(1f, Math.min(drawing.getMaxZoom(), startScale * distance(event) / startDistance));
                if (scale <= 1f)
                    drawing.zoomTo(1f, null);
                else
                    drawing.zoomTo(scale, event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                return drawing.isZooming();
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drawing.isZooming()) {
                    drawing.setIsZooming(false);
                    return true;
                }
                return false;
            default:
                return drawing.isZooming();
        }
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
