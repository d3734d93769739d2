// Stand-in for androidx.camera.core.ExposureState: the exposure compensation index of a camera and its range.
package androidx.camera.core;

import android.util.Range;

public interface ExposureState {

    int getExposureCompensationIndex();

    Range<Integer> getExposureCompensationRange();

    boolean isExposureCompensationSupported();
}
