/*
 * A named value source whose selected indices map to a ValueHolder, and which takes change notices
 * through ValueObserver.
 */
package activitysupport;

import java.util.Vector;

public interface SelectableSource extends ValueProvider, ValueObserver {
    String getName();

    boolean hasSelection();

    int[] getSelectedIndices();

    ValueHolder getSelectionFor(int[] indices);

    Vector getSelectionList();
}
