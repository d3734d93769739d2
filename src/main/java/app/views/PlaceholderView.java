package app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The transparent view that XOneCameraView lays over its preview (id ml_view) to take what an ML
 * model finds in the frames; it draws nothing of its own.
 */
public class PlaceholderView extends View {

    public PlaceholderView(Context context) {
        super(context);
    }

    public PlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
