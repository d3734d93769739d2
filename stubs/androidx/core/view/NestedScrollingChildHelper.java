// Stand-in for androidx.core.view.NestedScrollingChildHelper: starts and stops a nested scroll with the first parent that accepts it, through the framework ViewParent calls.
package androidx.core.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Only starts and stops; AndroidX's helper also dispatches nested scrolls and flings and tracks a
 * separate parent for non-touch scrolls.
 */
public class NestedScrollingChildHelper {

    private final View mView;
    private ViewParent mNestedScrollingParent;
    private boolean mIsNestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        mView = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (mIsNestedScrollingEnabled) {
            stopNestedScroll();
        }
        mIsNestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return mIsNestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent() {
        return mNestedScrollingParent != null;
    }

    public boolean startNestedScroll(int axes) {
        if (hasNestedScrollingParent()) {
            return true;
        }
        if (isNestedScrollingEnabled()) {
            ViewParent p = mView.getParent();
            View child = mView;
            while (p != null) {
                try {
                    if (p.onStartNestedScroll(child, mView, axes)) {
                        mNestedScrollingParent = p;
                        p.onNestedScrollAccepted(child, mView, axes);
                        return true;
                    }
                } catch (AbstractMethodError e) {
                    // a parent without nested scrolling support
                }
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        ViewParent parent = mNestedScrollingParent;
        if (parent != null) {
            parent.onStopNestedScroll(mView);
            mNestedScrollingParent = null;
        }
    }
}
