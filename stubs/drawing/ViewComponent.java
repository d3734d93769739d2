// Stand-in for the editor listener of a photo-editing library: the drawing surface reports its changes through it.
package drawing;

import android.view.View;

public interface ViewComponent {
    /** A change of the given kind starts (a stroke is begun). */
    void onEvent(ContentFrameAdapter type);

    /** An item of the given kind was added; count is the number of items now on the surface. */
    void onEventAfter(ContentFrameAdapter type, int count);

    /** An editable text item was touched: its view, its text and its colour. */
    void onViewEvent(View view, String text, int color);

    /** An item of the given kind was removed (undo); count is the number of items left. */
    void onEventUpdate(ContentFrameAdapter type, int count);

    /** A change of the given kind ended (a stroke is finished). */
    void onDrawingChanged(ContentFrameAdapter type);
}
