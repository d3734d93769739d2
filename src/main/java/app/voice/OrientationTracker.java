package app.voice;

import android.content.Context;
import android.view.OrientationEventListener;

import com.pelvera.android.framework.views.XOneCameraView;

/**
 * Follows the device's orientation while enabled and tells the camera view, rounded to 0, 90, 180
 * or 270 degrees. An unknown orientation (device lying flat) leaves the last one.
 */
public final class OrientationTracker extends OrientationEventListener {

    public final XOneCameraView cameraView;

    public OrientationTracker(Context context, XOneCameraView cameraView) {
        super(context);
        this.cameraView = cameraView;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN)
            return;

        cameraView.setCurrentDeviceOrientation(((orientation + 45) / 90 % 4) * 90);
    }
}
