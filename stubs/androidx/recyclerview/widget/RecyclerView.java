// Stand-in for androidx.recyclerview.widget.RecyclerView: binds every item of its adapter and lays the item views out as its LayoutManager says (a list or a grid), without recycling.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private final List<ItemDecoration> mDecorations = new ArrayList<>();
    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final State mState = new State();
    private final List<OnItemTouchListener> mTouchListeners = new ArrayList<>();
    private OnItemTouchListener mActiveTouchListener;
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        /** A changed item is bound again in its own holder and view. */
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            if (mRebuilding || positionStart + itemCount > mHolders.size()) {
                rebuild();
                return;
            }
            for (int i = positionStart; i < positionStart + itemCount; i++) {
                mAdapter.bindViewHolder(mHolders.get(i), i);
            }
        }

        /** A moved item keeps its holder and view, so that a drag goes on with them. */
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (mRebuilding || Math.max(fromPosition, toPosition) >= mHolders.size()) {
                rebuild();
                return;
            }
            ViewHolder holder = mHolders.remove(fromPosition);
            mHolders.add(toPosition, holder);
            removeViewAt(fromPosition);
            addView(holder.itemView, toPosition);
            for (int i = 0; i < mHolders.size(); i++) {
                mHolders.get(i).mPosition = i;
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
            mAdapter.onDetachedFromRecyclerView(this);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            adapter.onAttachedToRecyclerView(this);
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    /**
     * This is ignored here; in the library a fixed size lets adapter updates skip a full layout.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addItemDecoration(ItemDecoration decor) {
        mDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        mDecorations.remove(decor);
        requestLayout();
        invalidate();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mTouchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        mTouchListeners.remove(listener);
        if (mActiveTouchListener == listener) {
            mActiveTouchListener = null;
        }
    }

    /** The item listeners see a gesture first; the one that takes it gets the rest of it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mActiveTouchListener = null;
        }
        return dispatchToTouchListeners(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        dispatchToTouchListeners(e);
        // There is no finger scrolling or flinging here, whereas the library scrolls its content
        // on a drag.
        return !mTouchListeners.isEmpty() || super.onTouchEvent(e);
    }

    private boolean dispatchToTouchListeners(MotionEvent e) {
        if (mActiveTouchListener != null) {
            mActiveTouchListener.onTouchEvent(this, e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mActiveTouchListener = null;
            }
            return true;
        }
        for (OnItemTouchListener listener : new ArrayList<>(mTouchListeners)) {
            if (listener.onInterceptTouchEvent(this, e)) {
                mActiveTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    /** The topmost item view at the point, as it shows (moved by its translation). */
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX(), ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x < child.getRight() + tx && y >= child.getTop() + ty && y < child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    public void scrollToPosition(int position) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return;
        }
        int dx = 0, dy = 0;
        if (orientation() == VERTICAL) {
            dy = holder.itemView.getTop() - getPaddingTop() - getScrollY();
        } else {
            dx = holder.itemView.getLeft() - getPaddingLeft() - getScrollX();
        }
        scrollBy(dx, dy);
    }

    public void smoothScrollToPosition(int position) {
        // This jumps at once; the library animates the scroll.
        scrollToPosition(position);
    }

    @Override
    public void scrollBy(int x, int y) {
        int maxX = Math.max(0, contentWidth - getWidth());
        int maxY = Math.max(0, contentHeight - getHeight());
        int nx = Math.max(0, Math.min(maxX, getScrollX() + x));
        int ny = Math.max(0, Math.min(maxY, getScrollY() + y));
        int dx = nx - getScrollX(), dy = ny - getScrollY();
        if (dx == 0 && dy == 0) {
            return;
        }
        // This uses View.scrollTo, so getScrollX and getScrollY change; the library's RecyclerView
        // does not support scrollTo and moves its children instead.
        scrollTo(nx, ny);
        for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
            l.onScrolled(this, dx, dy);
        }
    }

    public void smoothScrollBy(int dx, int dy) {
        // This moves at once; the library animates.
        scrollBy(dx, dy);
    }

    public int getScrollState() {
        // The state is always idle and onScrollStateChanged is never called here; the library
        // reports dragging and settling.
        return SCROLL_STATE_IDLE;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (position < 0 || position >= mHolders.size()) {
            return null;
        }
        return mHolders.get(position);
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) {
        return findViewHolderForAdapterPosition(position);
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        // Any unknown view gives null here; the library throws IllegalArgumentException for a view
        // whose parent is not this RecyclerView.
        return null;
    }

    public ViewHolder findContainingViewHolder(View view) {
        while (view != null) {
            ViewHolder holder = getChildViewHolder(view);
            if (holder != null) {
                return holder;
            }
            if (!(view.getParent() instanceof View)) {
                return null;
            }
            view = (View) view.getParent();
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.mPosition;
    }

    public int getChildLayoutPosition(View child) {
        return getChildAdapterPosition(child);
    }

    List<ViewHolder> holders() {
        return mHolders;
    }

    int orientation() {
        return mLayout == null ? VERTICAL : mLayout.layoutOrientation();
    }

    private int spans() {
        return mLayout == null ? 1 : Math.max(1, mLayout.layoutSpanCount());
    }

    private boolean mRebuilding;
    private boolean mRebuildAgain;

    /** Binds all items again, as the adapter now holds them; a change told while binding binds once more afterwards. */
    void rebuild() {
        if (mRebuilding) {
            mRebuildAgain = true;
            return;
        }
        mRebuilding = true;
        try {
            do {
                mRebuildAgain = false;
                bindAll();
            } while (mRebuildAgain);
        } finally {
            mRebuilding = false;
        }
    }

    private void bindAll() {
        removeAllViews();
        for (ViewHolder holder : mHolders) {
            holder.mOwner = null;
        }
        mHolders.clear();
        if (mAdapter != null) {
            int count = mAdapter.getItemCount();
            mState.mItemCount = count;
            for (int i = 0; i < count; i++) {
                int type = mAdapter.getItemViewType(i);
                ViewHolder holder = mAdapter.createViewHolder(this, type);
                holder.mOwner = this;
                holder.mPosition = i;
                holder.mItemViewType = type;
                if (mAdapter.hasStableIds()) {
                    holder.mItemId = mAdapter.getItemId(i);
                }
                mAdapter.bindViewHolder(holder, i);
                mHolders.add(holder);
                View child = holder.itemView;
                // The view is taken out of its old parent here, while the library throws when a
                // newly created holder's view already has a parent.
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }
                addView(child, lp);
            }
        } else {
            mState.mItemCount = 0;
        }
        requestLayout();
        invalidate();
    }

    private int contentWidth;
    private int contentHeight;
    private final Rect mTmpRect = new Rect();

    private Rect offsets(View child) {
        Rect out = new Rect();
        for (ItemDecoration decor : mDecorations) {
            mTmpRect.setEmpty();
            decor.getItemOffsets(mTmpRect, child, this, mState);
            out.left += mTmpRect.left;
            out.top += mTmpRect.top;
            out.right += mTmpRect.right;
            out.bottom += mTmpRect.bottom;
        }
        return out;
    }

    private static int childSpec(int size, int lpSize) {
        if (lpSize >= 0) {
            return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
        }
        if (lpSize == LayoutParams.MATCH_PARENT && size > 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        boolean vertical = orientation() == VERTICAL;
        int spans = spans();
        int cross = vertical ? widthSize - getPaddingLeft() - getPaddingRight()
                : heightSize - getPaddingTop() - getPaddingBottom();
        int cellCross = spans > 0 && cross > 0 ? cross / spans : 0;
        int main = 0;
        int maxCross = 0;
        int line = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            Rect off = offsets(child);
            LayoutParams lp = child.getLayoutParams();
            if (vertical) {
                int w = Math.max(0, cellCross - off.left - off.right);
                child.measure(childSpec(w, lp.width), childSpec(0, lp.height));
                line = Math.max(line, child.getMeasuredHeight() + off.top + off.bottom);
                maxCross = Math.max(maxCross, child.getMeasuredWidth() + off.left + off.right);
            } else {
                int h = Math.max(0, cellCross - off.top - off.bottom);
                child.measure(childSpec(0, lp.width), childSpec(h, lp.height));
                line = Math.max(line, child.getMeasuredWidth() + off.left + off.right);
                maxCross = Math.max(maxCross, child.getMeasuredHeight() + off.top + off.bottom);
            }
            if (i % spans == spans - 1 || i == count - 1) {
                main += line;
                line = 0;
            }
        }
        if (vertical) {
            contentWidth = Math.max(maxCross * Math.min(spans, Math.max(1, count)), cross) + getPaddingLeft() + getPaddingRight();
            contentHeight = main + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
        } else {
            contentWidth = main + getPaddingLeft() + getPaddingRight();
            contentHeight = Math.max(maxCross * Math.min(spans, Math.max(1, count)), cross) + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = orientation() == VERTICAL;
        int spans = spans();
        int cross = vertical ? (r - l) - getPaddingLeft() - getPaddingRight()
                : (b - t) - getPaddingTop() - getPaddingBottom();
        int cellCross = Math.max(0, cross / spans);
        int pos = vertical ? getPaddingTop() : getPaddingLeft();
        int line = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            Rect off = offsets(child);
            int col = i % spans;
            if (vertical) {
                int x = getPaddingLeft() + col * cellCross + off.left;
                int y = pos + off.top;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                line = Math.max(line, child.getMeasuredHeight() + off.top + off.bottom);
            } else {
                int x = pos + off.left;
                int y = getPaddingTop() + col * cellCross + off.top;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                line = Math.max(line, child.getMeasuredWidth() + off.left + off.right);
            }
            if (col == spans - 1 || i == count - 1) {
                pos += line;
                line = 0;
            }
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decor : mDecorations) {
            decor.onDraw(c, this, mState);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration decor : mDecorations) {
            decor.onDrawOver(c, this, mState);
        }
    }

    /** Item views of a RecyclerView. */
    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView mOwner;
        int mPosition = NO_POSITION;
        int mItemViewType = 0;
        long mItemId = NO_ID;
        private boolean mRecyclable = true;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Every position getter gives the same bound index. The library keeps adapter and layout
         * positions apart while updates are pending, and gives NO_POSITION for a removed item.
         */
        public final int getAdapterPosition() {
            return mPosition;
        }

        public final int getBindingAdapterPosition() {
            return mPosition;
        }

        public final int getAbsoluteAdapterPosition() {
            return mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        public final int getPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final long getItemId() {
            return mItemId;
        }

        public final void setIsRecyclable(boolean recyclable) {
            // The flag is only stored; with no recycling it has no effect here.
            mRecyclable = recyclable;
        }

        public final boolean isRecyclable() {
            return mRecyclable;
        }
    }

    /** Hands the data of a list to a RecyclerView. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> mObservers = new ArrayList<>();
        private boolean mHasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            // There is no check here, while the library throws IllegalStateException when
            // observers are registered.
            mHasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return mHasStableIds;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.mPosition = position;
            // Payloads are always empty here, even after notifyItemChanged with a payload; the
            // library passes them on.
            onBindViewHolder(holder, position, Collections.emptyList());
        }

        /**
         * This RecyclerView never calls this or the attach and detach callbacks below; the library
         * calls them as holders are recycled and their views attached or detached.
         */
        public void onViewRecycled(VH holder) {
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) {
                o.onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount, null);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) {
                o.onItemRangeChanged(positionStart, itemCount, payload);
            }
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) {
                o.onItemRangeInserted(positionStart, itemCount);
            }
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) {
                o.onItemRangeRemoved(positionStart, itemCount);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) {
                o.onItemRangeMoved(fromPosition, toPosition, 1);
            }
        }
    }

    /** Told when an adapter's data changes; every change comes down to onChanged here. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        /**
         * In the library these range callbacks do nothing by default.
         */
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    }

    /** Places the item views: one column (or row), or several for a grid. */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        int layoutOrientation() {
            return VERTICAL;
        }

        int layoutSpanCount() {
            return 1;
        }

        public int getChildCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return mRecyclerView == null ? null : mRecyclerView.getChildAt(index);
        }

        public int getItemCount() {
            Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }

        public View findViewByPosition(int position) {
            ViewHolder holder = mRecyclerView == null ? null : mRecyclerView.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }

        public int getPosition(View view) {
            return mRecyclerView == null ? NO_POSITION : mRecyclerView.getChildAdapterPosition(view);
        }

        public void scrollToPosition(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(position);
            }
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            // This jumps at once; the library's base LayoutManager only logs an error and does not
            // scroll.
            recyclerView.scrollToPosition(position);
        }

        public boolean canScrollVertically() {
            // The library's base LayoutManager returns false for both; there, LinearLayoutManager
            // decides by orientation.
            return layoutOrientation() == VERTICAL;
        }

        public boolean canScrollHorizontally() {
            return layoutOrientation() == HORIZONTAL;
        }

        public void requestLayout() {
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }

        /** First (or last) item whose view shows, wholly when complete is set. */
        int findVisible(boolean first, boolean complete) {
            if (mRecyclerView == null) {
                return NO_POSITION;
            }
            RecyclerView rv = mRecyclerView;
            boolean vertical = layoutOrientation() == VERTICAL;
            int start = vertical ? rv.getScrollY() : rv.getScrollX();
            int end = start + (vertical ? rv.getHeight() : rv.getWidth());
            List<ViewHolder> holders = rv.holders();
            int found = NO_POSITION;
            for (int i = 0; i < holders.size(); i++) {
                View v = holders.get(i).itemView;
                int a = vertical ? v.getTop() : v.getLeft();
                int b = vertical ? v.getBottom() : v.getRight();
                boolean shows = complete ? (a >= start && b <= end) : (b > start && a < end);
                if (rv.getHeight() == 0 && rv.getWidth() == 0) {
                    shows = true;
                }
                if (shows) {
                    if (first) {
                        return i;
                    }
                    found = i;
                }
            }
            return found;
        }
    }

    /** What a layout pass knows of the data. */
    public static class State {
        int mItemCount;

        public int getItemCount() {
            return mItemCount;
        }
    }

    /** Draws around item views and sets them apart. */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Sees the touches of the list before its item views do, and may take a gesture. */
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent e);
    }

    /** Told when the list scrolls. */
    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
