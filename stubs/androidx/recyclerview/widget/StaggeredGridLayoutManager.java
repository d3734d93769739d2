// Stand-in for androidx.recyclerview.widget.StaggeredGridLayoutManager: items in spanCount columns (or rows), laid out as a plain grid.
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int mSpanCount;
    private int mOrientation;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        mSpanCount = spanCount;
        mOrientation = orientation;
    }

    @Override
    int layoutOrientation() {
        return mOrientation;
    }

    @Override
    int layoutSpanCount() {
        return mSpanCount;
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * The value is not checked here, while StaggeredGridLayoutManager throws
     * IllegalArgumentException for anything but HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }
}
