package interaction;

import android.view.View;

/**
 * Receives the taps on the items of a list.
 */
public interface ClickHandler {
    void onItemClick(int position, View view);
}
