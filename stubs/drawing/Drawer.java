// Stand-in for the editor of a photo-editing library: brush and eraser strokes, straight lines,
// text and image items over a source picture, filters, undo and redo, and a capture of the result.
package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ColorMatrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Drawer implements DrawingCanvas.StrokeListener {
    private final SelectableView view;
    private final DrawingCanvas canvas;
    private final ViewComponent listener;
    /** What was added, oldest first: strokes and item views. */
    private final List<Object> history = new ArrayList<>();
    private final List<Object> redoStack = new ArrayList<>();

    private Drawer(Builder builder) {
        this.view = builder.view;
        this.listener = builder.parent;
        this.canvas = view.getDrawingCanvas();
        canvas.drawingEnabled = builder.drawingEnabled;
        canvas.gestureListener = builder.touchListener;
        canvas.strokeListener = this;
    }

    public static final class Builder {
        private SelectableView view;
        private ViewComponent parent;
        private boolean drawingEnabled;
        private View.OnTouchListener touchListener;

        /** The view to draw on. */
        public Builder setView(SelectableView view) {
            this.view = view;
            return this;
        }

        /** The listener told of every change. */
        public Builder setParent(ViewComponent parent) {
            this.parent = parent;
            return this;
        }

        public Builder setDrawingEnabled(boolean drawingEnabled) {
            this.drawingEnabled = drawingEnabled;
            return this;
        }

        /** Sees each touch first; when it consumes one (a zoom gesture), nothing is drawn. */
        public Builder setListener(View.OnTouchListener listener) {
            this.touchListener = listener;
            return this;
        }

        public Drawer build() {
            if (view == null)
                throw new IllegalStateException("No view to draw on");
            return new Drawer(this);
        }
    }

    @Override
    public void onStrokeStarted() {
        if (listener != null)
            listener.onEvent(ContentFrameAdapter.BrushDrawing);
    }

    @Override
    public void onStrokeFinished(DrawingCanvas.Stroke stroke) {
        added(stroke, ContentFrameAdapter.BrushDrawing);
        if (listener != null)
            listener.onDrawingChanged(ContentFrameAdapter.BrushDrawing);
    }

    private void added(Object item, ContentFrameAdapter type) {
        history.add(item);
        redoStack.clear();
        if (listener != null)
            listener.onEventAfter(type, history.size());
    }

    private static ContentFrameAdapter typeOf(Object item) {
        if (item instanceof DrawingCanvas.Stroke)
            return ContentFrameAdapter.BrushDrawing;
        return item instanceof TextView ? ContentFrameAdapter.Text : ContentFrameAdapter.Image;
    }

    public void setBrushEnabled(boolean enabled) {
        canvas.drawingEnabled = enabled;
        canvas.eraser = false;
        canvas.lineMode = false;
    }

    public void setEraserEnabled() {
        canvas.drawingEnabled = true;
        canvas.eraser = true;
    }

    public void setColor(int color) {
        canvas.color = color;
    }

    public void setBrushSize(float size) {
        canvas.brushSize = size;
    }

    public float getBrushSize() {
        return canvas.brushSize;
    }

    public void setEraserSize(float size) {
        canvas.eraserSize = size;
    }

    public float getEraserSize() {
        return canvas.eraserSize;
    }

    /** 0 to 100. */
    public void setOpacity(int opacity) {
        canvas.opacity = opacity;
    }

    public int getOpacity() {
        return canvas.opacity;
    }

    /** The next strokes are straight lines of this colour and width. */
    public void addLine(int color, int width) {
        canvas.drawingEnabled = true;
        canvas.eraser = false;
        canvas.lineMode = true;
        canvas.color = color;
        canvas.brushSize = width;
    }

    public void addImage(Bitmap bitmap) {
        ImageView imageView = new ImageView(view.getContext());
        imageView.setImageBitmap(bitmap);
        addItemView(imageView);
        added(imageView, ContentFrameAdapter.Image);
    }

    public void addText(final TextItem textItem) {
        final TextView textView = new TextView(view.getContext());
        textItem.applyTo(textView);
        if (textItem.isEditable()) {
            textView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onViewEvent(textView, textView.getText().toString(), textView.getCurrentTextColor());
            });
        }
        addItemView(textView);
        added(textView, ContentFrameAdapter.Text);
    }

    /**
     * Here an added text or image item is only centred in the view and stays where it is put; in
     * the library such items can also be dragged, scaled and removed by touch.
     */
    private void addItemView(View item) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.addView(item, params);
    }

    private void remove(Object item) {
        if (item instanceof DrawingCanvas.Stroke) {
            canvas.strokes.remove(item);
            canvas.invalidate();
        } else {
            view.removeView((View) item);
        }
    }

    private void restore(Object item) {
        if (item instanceof DrawingCanvas.Stroke) {
            canvas.strokes.add((DrawingCanvas.Stroke) item);
            canvas.invalidate();
        } else {
            addItemView((View) item);
        }
    }

    /** Takes back the last stroke or item; false when there is none. */
    public boolean undo() {
        if (history.isEmpty())
            return false;
        Object item = history.remove(history.size() - 1);
        remove(item);
        redoStack.add(item);
        if (listener != null)
            listener.onEventUpdate(typeOf(item), history.size());
        return true;
    }

    /** Puts back the last item taken back; false when there is none. */
    public boolean redo() {
        if (redoStack.isEmpty())
            return false;
        Object item = redoStack.remove(redoStack.size() - 1);
        restore(item);
        history.add(item);
        if (listener != null)
            listener.onEventAfter(typeOf(item), history.size());
        return true;
    }

    /** Removes every stroke and item; the source picture and its filter stay. */
    public void clear() {
        for (Object item : history)
            if (!(item instanceof DrawingCanvas.Stroke))
                view.removeView((View) item);
        history.clear();
        redoStack.clear();
        canvas.strokes.clear();
        canvas.invalidate();
    }

    /** Applies the filter to the source picture, in place of the one before. */
    public void applyFilter(FilterEffect effect) {
        ImageView source = view.getSource();
        source.setScaleX(effect == FilterEffect.FlipHorizontal ? -1f : 1f);
        source.setScaleY(effect == FilterEffect.FlipVertical ? -1f : 1f);
        source.setRotation(effect == FilterEffect.Rotate ? 180f : 0f);
        ColorMatrix matrix = effect == null ? null : effect.colorMatrix();
        source.setColorFilter(matrix == null ? null : new ColorMatrixColorFilter(matrix));
    }

    /** The picture with everything drawn over it, at the view's size; null before it is laid out. */
    public Bitmap captureBitmap() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
