package app.views;

import camera.CameraPreviewCompat;
import camera.CameraSurfaceContract;

import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import com.pelvera.android.framework.views.XOneCameraView;

/**
 * Forwards camera frames to the given camera view. Transform, resolution and rotation are
 * delegated to CameraPreviewCompat, which receives this listener.
 */
public final class CameraViewListener implements CameraSurfaceContract.SurfaceRequestListener {
    public final XOneCameraView cameraView;
    public CameraViewListener(XOneCameraView cameraView) {
        this.cameraView = cameraView;
    }
    @Override
    public final void onCameraFrame(ImageProxy ic) {
        XOneCameraView.dispatchImageAnalysis(this.cameraView, ic);
    }
    @Override
    public void setTargetTransform(Matrix matrix) {
        CameraPreviewCompat.setTargetTransform(this, matrix);
    }
    @Override
    public Size getTargetResolution() {
        return CameraPreviewCompat.getTargetResolution(this);
    }
    @Override
    public int getTargetRotation() {
        return CameraPreviewCompat.getTargetRotation(this);
    }
}
