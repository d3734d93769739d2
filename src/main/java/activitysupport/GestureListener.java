/*
 * Joins the basic and double-tap gesture callback interfaces into one listener type.
 */
package activitysupport;

import android.view.GestureDetector;

public interface GestureListener extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
}
