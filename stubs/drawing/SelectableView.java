// Stand-in for the editor view of a photo-editing library: a frame holding the source image and,
// on top of it, the surface that brush strokes are drawn on; text and image items are added over both.
package drawing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SelectableView extends RelativeLayout {
    private final ImageView source;
    private final DrawingCanvas drawingCanvas;

    public SelectableView(Context context) {
        this(context, null);
    }

    public SelectableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        source.setAdjustViewBounds(true);
        addView(source, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawingCanvas = new DrawingCanvas(context);
        addView(drawingCanvas, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Enables or disables drawing on the surface with the view. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        drawingCanvas.setEnabled(enabled);
    }

    /** The image view of the background picture. */
    public ImageView getSource() {
        return source;
    }

    DrawingCanvas getDrawingCanvas() {
        return drawingCanvas;
    }
}
