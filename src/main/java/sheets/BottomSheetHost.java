package sheets;

import app.ui.callbacks.BottomSheetCallbackAdapter;
import listeners.BottomSheetListener;

/**
 * A view that can be a bottom sheet: it listens to its sheet and gives the one callback adapter
 * that every behavior it is placed in registers.
 */
public interface BottomSheetHost extends BottomSheetListener {
    BottomSheetCallbackAdapter getBottomSheetCallback();
}
