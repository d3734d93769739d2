// Stand-in for androidx.camera.view.PreviewView: the view that shows the preview of its CameraController (blank here: there is no camera).
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {

    /** How the preview fills the view. */
    public enum ScaleType {
        FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END
    }

    private ScaleType mScaleType = ScaleType.FILL_CENTER;
    private CameraController mCameraController;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        requestLayout();
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    public void setController(CameraController cameraController) {
        if (mCameraController != null && mCameraController != cameraController) {
            mCameraController.clearPreviewSurface();
        }
        mCameraController = cameraController;
        if (cameraController != null) {
            // Attaches at once here; CameraX attaches only once the view has a display.
            cameraController.attachPreviewSurface(this);
        }
    }

    public CameraController getController() {
        return mCameraController;
    }
}
