/*
 * Forwards each bottom-sheet slide and state-change notification, unchanged, to a
 * BottomSheetListener, so a listener implementation can be attached where BottomSheetBehavior
 * expects its own callback class.
 */
package app.ui.callbacks;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import listeners.BottomSheetListener;

public final class BottomSheetCallbackAdapter extends BottomSheetBehavior.BottomSheetCallback {
    /**
     * Both callbacks call this without a null check.
     */
    public final BottomSheetListener delegate;

    public BottomSheetCallbackAdapter(BottomSheetListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSlide(@NonNull View view, float slideOffset) {
        delegate.onSlide(view, slideOffset);
    }

    @Override
    public void onStateChanged(@NonNull View view, int newState) {
        delegate.onStateChanged(view, newState);
    }
}
