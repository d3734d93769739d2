package app.ui;

import app.camera.CameraPreviewCompat;
import app.camera.CameraSurfaceContract.SurfaceRequestListener;

import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import com.pelvera.android.hotswap.activities.QrCodeScanActivity;

/**
 * Forwards each surface callback to CameraPreviewCompat with this bridge, and each frame to the
 * activity's static analyzeFrame. The bridge keeps a strong reference to the activity.
 */
public final class CameraSurfaceBridge implements SurfaceRequestListener {

    public final QrCodeScanActivity activity;

    public CameraSurfaceBridge(final QrCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setTransform(final Matrix matrix) {
        CameraPreviewCompat.setTransform(this, matrix);
    }

    @Override
    public Size getTargetSize() {
        return CameraPreviewCompat.getTargetSize(this);
    }

    @Override
    public int getRotation() {
        return CameraPreviewCompat.getRotation(this);
    }

    @Override
    public final void onImageProxy(final ImageProxy imageProxy) {
        QrCodeScanActivity.analyzeFrame(activity, imageProxy);
    }
}
