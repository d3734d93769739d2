package views;

import android.content.Context;

import com.pelvera.android.framework.views.ContentFramePage;

/**
 * A content frame that can collapse: what does not fit its current height is clipped and can be
 * scrolled into view.
 */
public final class ScrollableContentFrame extends ContentFramePage {
    public ScrollableContentFrame(Context context) {
        super(context);
        setVerticalScrollBarEnabled(true);
        setClipChildren(true);
    }
}
