package widgets;

import android.content.Context;
import android.widget.HorizontalScrollView;

import activitysupport.Scrollable;

/**
 * The horizontal scroll container of a frame with orientation="horizontal": it reports its
 * scroll changes to the listener set on it.
 */
public final class HorizontalScrollingView extends HorizontalScrollView implements Scrollable {
    public OnScrollChangedListener scrollListener;

    public HorizontalScrollingView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }
}
