package listeners;

import android.view.View;

/**
 * Told when a bottom sheet slides and when its state changes.
 */
public interface BottomSheetListener {
    void onSlide(View bottomSheet, float slideOffset);

    void onStateChanged(View bottomSheet, int newState);
}
