// Stand-in for androidx.wear.widget.WearableRecyclerView: a RecyclerView for round screens; centering and circular scrolling are kept as settings.
package androidx.wear.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class WearableRecyclerView extends RecyclerView {

    private boolean mEdgeItemsCenteringEnabled;
    private boolean mCircularScrollingGestureEnabled;

    public WearableRecyclerView(Context context) {
        this(context, null);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the flag and lays out again; WearableRecyclerView in the library also pads the
     * list so edge items can center.
     */
    public void setEdgeItemsCenteringEnabled(boolean isEnabled) {
        mEdgeItemsCenteringEnabled = isEnabled;
        requestLayout();
    }

    public boolean isEdgeItemsCenteringEnabled() {
        return mEdgeItemsCenteringEnabled;
    }

    public void setCircularScrollingGestureEnabled(boolean circularScrollingGestureEnabled) {
        mCircularScrollingGestureEnabled = circularScrollingGestureEnabled;
    }

    public boolean isCircularScrollingGestureEnabled() {
        return mCircularScrollingGestureEnabled;
    }
}
