// Stand-in for androidx.camera.core.ImageAnalysis: its Analyzer, which receives camera frames, and the frame-dropping strategies.
package androidx.camera.core;

import android.graphics.Matrix;
import android.util.Size;

public final class ImageAnalysis {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;
    public static final int COORDINATE_SYSTEM_ORIGINAL = 0;

    private ImageAnalysis() {
    }

    /** Receives each analysed frame, which it must close. */
    public interface Analyzer {
        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() {
            return null;
        }

        default int getTargetCoordinateSystem() {
            return COORDINATE_SYSTEM_ORIGINAL;
        }

        default void updateTransform(Matrix matrix) {
        }
    }
}
