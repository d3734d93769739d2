/*
 * Sends CameraX image-analysis frames to a camera view. Each frame passed to analyze goes to
 * XOneCameraView.dispatchImageAnalysis together with the view this listener was built with.
 */
package app.views;


import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.pelvera.android.framework.views.XOneCameraView;

/**
 * Forwards camera frames to the given camera view. Transform, resolution and coordinate system
 * keep the analyzer defaults.
 */
public final class CameraViewListener implements ImageAnalysis.Analyzer {
    public final XOneCameraView cameraView;
    public CameraViewListener(XOneCameraView cameraView) {
        this.cameraView = cameraView;
    }
    @Override
    public final void analyze(ImageProxy ic) {
        // The ImageProxy is passed on as is and is not closed here. CameraX delivers further
        // frames only after it has been closed.
        XOneCameraView.dispatchImageAnalysis(this.cameraView, ic);
    }
    @Override
    public void updateTransform(Matrix matrix) {
        ImageAnalysis.Analyzer.super.updateTransform(matrix);
    }
    @Override
    public Size getDefaultTargetResolution() {
        return ImageAnalysis.Analyzer.super.getDefaultTargetResolution();
    }
    @Override
    public int getTargetCoordinateSystem() {
        return ImageAnalysis.Analyzer.super.getTargetCoordinateSystem();
    }
}
