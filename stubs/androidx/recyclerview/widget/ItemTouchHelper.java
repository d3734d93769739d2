// Stand-in for androidx.recyclerview.widget.ItemTouchHelper: ties a swipe/drag Callback to a RecyclerView's touches; a swipe past the callback's threshold calls onSwiped, a long-press drag calls onMove once over each item it passes, then clearView. No animations.
package androidx.recyclerview.widget;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper extends RecyclerView.ItemDecoration {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    final Callback mCallback;
    private RecyclerView mRecyclerView;
    private GestureDetector mGestureDetector;
    private int mSlop;
    private float mInitialX, mInitialY, mDx, mDy;
    private RecyclerView.ViewHolder mSelected;
    /** The item that the dragged one last came over. */
    private RecyclerView.ViewHolder mOver;
    private int mActionState = ACTION_STATE_IDLE;
    private int mSelectedStartX, mSelectedStartY;

    /** Sees the list's touches: a move past the touch slop starts a swipe, a long press a drag. */
    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            mGestureDetector.onTouchEvent(e);
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mInitialX = e.getX();
                mInitialY = e.getY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && mSelected == null) {
                selectForSwipe(e);
            }
            if (mSelected == null) {
                return false;
            }
            track(e);
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            mGestureDetector.onTouchEvent(e);
            if (mSelected != null) {
                track(e);
            }
        }
    };

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeItemDecoration(this);
            mRecyclerView.removeOnItemTouchListener(mOnItemTouchListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(mOnItemTouchListener);
            mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            mGestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                    RecyclerView.ViewHolder holder = child == null ? null : mRecyclerView.getChildViewHolder(child);
                    if (holder != null && mSelected == null && mCallback.isLongPressDragEnabled()
                            && flags(holder, ACTION_STATE_DRAG) != 0) {
                        mInitialX = e.getX();
                        mInitialY = e.getY();
                        select(holder, ACTION_STATE_DRAG);
                    }
                }
            });
        }
    }

    private int flags(RecyclerView.ViewHolder holder, int actionState) {
        return (mCallback.getMovementFlags(mRecyclerView, holder) >> (actionState * 8)) & 0xff;
    }

    private void selectForSwipe(MotionEvent e) {
        float dx = e.getX() - mInitialX, dy = e.getY() - mInitialY;
        if (!mCallback.isItemViewSwipeEnabled() || Math.max(Math.abs(dx), Math.abs(dy)) < mSlop) {
            return;
        }
        View child = mRecyclerView.findChildViewUnder(mInitialX, mInitialY);
        RecyclerView.ViewHolder holder = child == null ? null : mRecyclerView.getChildViewHolder(child);
        // Any allowed direction on the moved axis starts a swipe. The library also needs the flag
        // for the actual direction, so a leftward move on a right-only item starts nothing there.
        int directions = Math.abs(dx) > Math.abs(dy) ? LEFT | RIGHT | START | END : UP | DOWN;
        if (holder != null && (flags(holder, ACTION_STATE_SWIPE) & directions) != 0) {
            select(holder, ACTION_STATE_SWIPE);
        }
    }

    private void select(RecyclerView.ViewHolder holder, int actionState) {
        mSelected = holder;
        mOver = null;
        mActionState = actionState;
        mDx = mDy = 0;
        mSelectedStartX = holder.itemView.getLeft();
        mSelectedStartY = holder.itemView.getTop();
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        mCallback.onSelectedChanged(holder, actionState);
    }

    /** The selected item follows the finger (drawn by the callback) along the directions it may take; the drop ends it. */
    private void track(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int directions = flags(mSelected, mActionState);
            // Only the axis is checked here. The library also clamps each offset to zero on a side
            // whose direction is not allowed.
            mDx = (directions & (LEFT | RIGHT | START | END)) != 0 ? e.getX() - mInitialX : 0;
            mDy = (directions & (UP | DOWN)) != 0 ? e.getY() - mInitialY : 0;
            if (mActionState == ACTION_STATE_DRAG) {
                moveIfNecessary();
            }
            mRecyclerView.invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            RecyclerView.ViewHolder holder = mSelected;
            // Only distance counts here; the library also completes a fling faster than the
            // callback's escape velocity.
            int direction = mActionState == ACTION_STATE_SWIPE && action == MotionEvent.ACTION_UP ? swipeDirection(holder) : 0;
            mSelected = null;
            mActionState = ACTION_STATE_IDLE;
            mCallback.onSelectedChanged(null, ACTION_STATE_IDLE);
            if (direction != 0) {
                // The swiped item stays out of sight until the list changes.
                mCallback.onSwiped(holder, direction);
            } else {
                mCallback.clearView(mRecyclerView, holder);
            }
            mRecyclerView.invalidate();
        }
    }

    /** The direction of a swipe that went past the callback's threshold, else 0. */
    private int swipeDirection(RecyclerView.ViewHolder holder) {
        boolean horizontal = Math.abs(mDx) >= Math.abs(mDy);
        float moved = horizontal ? mDx : mDy;
        int size = horizontal ? mRecyclerView.getWidth() : mRecyclerView.getHeight();
        if (moved == 0 || Math.abs(moved) < mCallback.getSwipeThreshold(holder) * size) {
            return 0;
        }
        int direction = horizontal ? (moved < 0 ? LEFT : RIGHT) : (moved < 0 ? UP : DOWN);
        int allowed = flags(holder, ACTION_STATE_SWIPE);
        if ((allowed & direction) != 0) {
            return direction;
        }
        // START and END stand for LEFT and RIGHT, left to right.
        return horizontal && (allowed & (direction << 2)) != 0 ? direction << 2 : 0;
    }

    /** A dragged item whose middle comes over another item asks once to move there. */
    private void moveIfNecessary() {
        // After a move the items take their places at the next layout.
        if (mRecyclerView.isLayoutRequested()) {
            return;
        }
        View dragged = mSelected.itemView;
        float x = mSelectedStartX + mDx + dragged.getWidth() / 2f;
        float y = mSelectedStartY + mDy + dragged.getHeight() / 2f;
        RecyclerView.ViewHolder over = null;
        for (int i = 0; i < mRecyclerView.getChildCount() && over == null; i++) {
            View child = mRecyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(child);
            if (holder.getAdapterPosition() != mSelected.getAdapterPosition()
                    && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                over = holder;
            }
        }
        if (over != null && over != mOver) {
            // The result of onMove is ignored and onMoved is never called. The library calls
            // onMoved when onMove returns true, and it picks the target by overlap against
            // getMoveThreshold, not by the middle point.
            mCallback.onMove(mRecyclerView, mSelected, over);
        }
        mOver = over;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mSelected != null) {
            View view = mSelected.itemView;
            // isCurrentlyActive is always true here; the library also draws items going back into
            // place after release, passing false.
            mCallback.onChildDraw(c, parent, mSelected, mSelectedStartX + mDx - view.getLeft(),
                    mSelectedStartY + mDy - view.getTop(), mActionState, true);
        }
    }

    /** What may be dragged or swiped, and what happens then. */
    public abstract static class Callback {

        public static int makeFlag(int actionState, int directions) {
            return directions << (actionState * 8);
        }

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return makeFlag(ACTION_STATE_IDLE, swipeFlags | dragFlags)
                    | makeFlag(ACTION_STATE_SWIPE, swipeFlags)
                    | makeFlag(ACTION_STATE_DRAG, dragFlags);
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The library's default also resets the elevation it raised while the item was active.
            viewHolder.itemView.setTranslationX(0f);
            viewHolder.itemView.setTranslationY(0f);
        }

        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return .5f;
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Only translation is set here; on API 21 and above the library also raises the active
            // item's elevation.
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }
    }

    /** A Callback with fixed drag and swipe directions. */
    public abstract static class SimpleCallback extends Callback {
        private int mDefaultSwipeDirs;
        private int mDefaultDragDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            mDefaultSwipeDirs = swipeDirs;
            mDefaultDragDirs = dragDirs;
        }

        public void setDefaultSwipeDirs(int defaultSwipeDirs) {
            mDefaultSwipeDirs = defaultSwipeDirs;
        }

        public void setDefaultDragDirs(int defaultDragDirs) {
            mDefaultDragDirs = defaultDragDirs;
        }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return mDefaultSwipeDirs;
        }

        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return mDefaultDragDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder));
        }
    }
}
