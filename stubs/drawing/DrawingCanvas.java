// Part of the stand-in for a photo-editing library: the surface brush and eraser strokes are drawn on.
package drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class DrawingCanvas extends View {
    /** One finished stroke: its path and the paint it was drawn with. */
    static final class Stroke {
        final Path path;
        final Paint paint;

        Stroke(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    interface StrokeListener {
        void onStrokeStarted();

        void onStrokeFinished(Stroke stroke);
    }

    final List<Stroke> strokes = new ArrayList<>();
    boolean drawingEnabled;
    boolean eraser;
    boolean lineMode;
    int color = Color.BLACK;
    float brushSize = 25f;
    float eraserSize = 50f;
    int opacity = 100;
    View.OnTouchListener gestureListener;
    StrokeListener strokeListener;

    private Path currentPath;
    private Paint currentPaint;
    private float startX;
    private float startY;

    DrawingCanvas(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (eraser) {
            paint.setStrokeWidth(eraserSize);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(brushSize);
            paint.setColor(color);
            paint.setAlpha(Math.round(opacity * 255 / 100f));
        }
        return paint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureListener != null && gestureListener.onTouch(this, event)) {
            // A gesture (a zoom) takes the touch: the stroke it interrupted is dropped.
            currentPath = null;
            invalidate();
            return true;
        }
        if (!drawingEnabled || !isEnabled())
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPaint = newPaint();
                currentPath.moveTo(x, y);
                startX = x;
                startY = y;
                if (strokeListener != null)
                    strokeListener.onStrokeStarted();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath == null)
                    return true;
                if (lineMode && !eraser) {
                    currentPath.reset();
                    currentPath.moveTo(startX, startY);
                }
                currentPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath == null)
                    return true;
                if (x == startX && y == startY)
                    currentPath.lineTo(x + 0.1f, y + 0.1f);
                else if (lineMode && !eraser) {
                    currentPath.reset();
                    currentPath.moveTo(startX, startY);
                    currentPath.lineTo(x, y);
                }
                Stroke stroke = new Stroke(currentPath, currentPaint);
                strokes.add(stroke);
                currentPath = null;
                if (strokeListener != null)
                    strokeListener.onStrokeFinished(stroke);
                break;
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (Stroke stroke : strokes)
            canvas.drawPath(stroke.path, stroke.paint);
        if (currentPath != null)
            canvas.drawPath(currentPath, currentPaint);
        canvas.restoreToCount(save);
    }
}
