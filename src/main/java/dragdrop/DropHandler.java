package dragdrop;

import android.view.DragEvent;
import android.view.View;

/**
 * A view that takes what is dropped on it; true when the drop was taken.
 */
public interface DropHandler {
    boolean onDrop(View view, DragEvent event);
}
