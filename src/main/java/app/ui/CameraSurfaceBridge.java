package app.ui;


import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.pelvera.android.hotswap.activities.QrCodeScanActivity;

/**
 * Leaves the analyzer settings at their defaults, and forwards each frame to the
 * activity's static analyzeFrame. The bridge keeps a strong reference to the activity.
 */
public final class CameraSurfaceBridge implements ImageAnalysis.Analyzer {

    public final QrCodeScanActivity activity;

    public CameraSurfaceBridge(final QrCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void updateTransform(final Matrix matrix) {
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

    @Override
    public final void analyze(final ImageProxy imageProxy) {
        QrCodeScanActivity.analyzeFrame(activity, imageProxy);
    }
}
