package app.contentpager;

import android.view.View;

/**
 * Told which cell of a content pager page was tapped.
 */
public interface ClickHandler {
    void handleClick(View view, int position);
}
