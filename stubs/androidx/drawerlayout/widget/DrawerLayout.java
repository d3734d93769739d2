// Stand-in for androidx.drawerlayout.widget.DrawerLayout: content children fill the layout; children with START or END gravity are drawers kept outside the edge until opened.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Drawers jump open or closed with no sliding, scrim or swipe gestures; AndroidX's DrawerLayout is
 * a ViewGroup that animates drawers with a drag helper.
 */
public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;
    public static final int LOCK_MODE_UNDEFINED = 3;

    private int mLockModeLeft = LOCK_MODE_UNDEFINED;
    private int mLockModeRight = LOCK_MODE_UNDEFINED;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    private int absoluteGravity(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private int childSide(View child) {
        return absoluteGravity(((LayoutParams) child.getLayoutParams()).gravity);
    }

    boolean isDrawerView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (!(p instanceof LayoutParams)) {
            return false;
        }
        int side = childSide(child);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    View findDrawerWithGravity(int gravity) {
        int side = absoluteGravity(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && childSide(child) == side) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isDrawerView(child) || ((LayoutParams) child.getLayoutParams()).isOpen) {
                continue;
            }
            if (childSide(child) == Gravity.LEFT) {
                child.offsetLeftAndRight(-child.getRight());
            } else {
                child.offsetLeftAndRight((right - left) - child.getLeft());
            }
        }
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        openDrawer(drawer);
    }

    /**
     * Sets the flag at once with no animation, and a non-drawer view is not rejected, whereas
     * AndroidX throws IllegalArgumentException for it.
     */
    public void openDrawer(View drawerView) {
        ((LayoutParams) drawerView.getLayoutParams()).isOpen = true;
        requestLayout();
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        closeDrawer(drawer);
    }

    public void closeDrawer(View drawerView) {
        ((LayoutParams) drawerView.getLayoutParams()).isOpen = false;
        requestLayout();
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                ((LayoutParams) child.getLayoutParams()).isOpen = false;
            }
        }
        requestLayout();
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawer = findDrawerWithGravity(drawerGravity);
        return drawer != null && ((LayoutParams) drawer.getLayoutParams()).isOpen;
    }

    public void setDrawerLockMode(int lockMode) {
        setDrawerLockMode(lockMode, Gravity.LEFT);
        setDrawerLockMode(lockMode, Gravity.RIGHT);
    }

    public void setDrawerLockMode(int lockMode, int edgeGravity) {
        // START and END are resolved to a side when set, so a later layout direction change does
        // not move the lock; AndroidX keeps start and end lock modes apart and resolves them when
        // read.
        int side = absoluteGravity(edgeGravity);
        if (side == Gravity.LEFT) {
            mLockModeLeft = lockMode;
        } else if (side == Gravity.RIGHT) {
            mLockModeRight = lockMode;
        }
        if (lockMode != LOCK_MODE_UNLOCKED && lockMode != LOCK_MODE_UNDEFINED) {
            View drawer = findDrawerWithGravity(side);
            if (drawer != null) {
                if (lockMode == LOCK_MODE_LOCKED_OPEN) {
                    openDrawer(drawer);
                } else {
                    closeDrawer(drawer);
                }
            }
        }
    }

    public int getDrawerLockMode(int edgeGravity) {
        int side = absoluteGravity(edgeGravity);
        int mode = side == Gravity.LEFT ? mLockModeLeft : side == Gravity.RIGHT ? mLockModeRight : LOCK_MODE_UNDEFINED;
        return mode == LOCK_MODE_UNDEFINED ? LOCK_MODE_UNLOCKED : mode;
    }

    /** A child's place; START or END gravity makes it a drawer. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        boolean isOpen;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof FrameLayout.LayoutParams) {
                gravity = ((FrameLayout.LayoutParams) source).gravity;
            }
        }
    }
}
