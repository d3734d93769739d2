// Stand-in for androidx.coordinatorlayout.widget.CoordinatorLayout: a FrameLayout whose children may carry a Behavior, which may lay its child out, react to the views it depends on and take touches.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {

    private View mTouchingChild;

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children with no params fill the layout here; CoordinatorLayout gives them WRAP_CONTENT
        // both ways.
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

    private static Behavior behaviorOf(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        return p instanceof LayoutParams ? ((LayoutParams) p).getBehavior() : null;
    }

    /** Lays the child out as a plain FrameLayout child would be. */
    public void onLayoutChild(View child, int layoutDirection) {
        // children were already placed by FrameLayout.onLayout
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            Behavior b = behaviorOf(child);
            if (b != null && child.getVisibility() != GONE) {
                // The result is ignored, as FrameLayout has placed every child already;
                // CoordinatorLayout calls the Behavior first and lays the child out itself only
                // when that returns false.
                b.onLayoutChild(this, child, getLayoutDirection());
            }
        }
        // Dependents hear of changes only after a layout pass here; CoordinatorLayout also checks
        // before each draw.
        dispatchDependentViewsChanged();
    }

    private void dispatchDependentViewsChanged() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            Behavior b = behaviorOf(child);
            if (b == null) {
                continue;
            }
            for (int j = 0; j < count; j++) {
                View other = getChildAt(j);
                if (other != child && b.layoutDependsOn(this, child, other)) {
                    b.onDependentViewChanged(this, child, other);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Cleared only on ACTION_DOWN here; CoordinatorLayout also resets its touch behaviors
            // on ACTION_UP and ACTION_CANCEL.
            mTouchingChild = null;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            Behavior b = behaviorOf(child);
            if (b != null && b.onInterceptTouchEvent(this, child, ev)) {
                mTouchingChild = child;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchingChild != null) {
            Behavior b = behaviorOf(mTouchingChild);
            if (b != null && b.onTouchEvent(this, mTouchingChild, ev)) {
                return true;
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            Behavior b = behaviorOf(child);
            if (b != null && child != mTouchingChild && b.onTouchEvent(this, child, ev)) {
                mTouchingChild = child;
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    /** What a child does beyond being laid out: reacting to other views and to touches. */
    public abstract static class Behavior<V extends View> {

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
        }

        public void onAttachedToLayoutParams(LayoutParams params) {
        }

        public void onDetachedFromLayoutParams() {
        }

        public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
            return false;
        }

        public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
            return false;
        }

        public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
            return false;
        }

        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
            return false;
        }

        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
            return false;
        }
    }

    /** A child's place (gravity and margins) and its Behavior. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        private Behavior mBehavior;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            // The layout_behavior attribute is ignored here; CoordinatorLayout creates the named
            // Behavior from it.
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) source;
                leftMargin = m.leftMargin;
                topMargin = m.topMargin;
                rightMargin = m.rightMargin;
                bottomMargin = m.bottomMargin;
            }
            if (source instanceof FrameLayout.LayoutParams) {
                gravity = ((FrameLayout.LayoutParams) source).gravity;
            }
            if (source instanceof LayoutParams) {
                mBehavior = ((LayoutParams) source).mBehavior;
            }
        }

        public Behavior getBehavior() {
            return mBehavior;
        }

        public void setBehavior(Behavior behavior) {
            if (mBehavior != behavior) {
                if (mBehavior != null) {
                    mBehavior.onDetachedFromLayoutParams();
                }
                mBehavior = behavior;
                if (behavior != null) {
                    behavior.onAttachedToLayoutParams(this);
                }
            }
        }
    }
}
