/*
 * Finds a View by its name string rather than by numeric Android id.
 */
package activitysupport;

import android.view.View;

public interface ViewLocator {
    View findViewByName(String targetViewName);
}
