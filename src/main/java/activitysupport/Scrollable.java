/*
 * A view group that reports scroll changes, with new and old left and top offsets, to one
 * listener.
 */
package activitysupport;

import android.view.ViewGroup;

public interface Scrollable
{
    void setOnScrollChangedListener(final OnScrollChangedListener listener);

    interface OnScrollChangedListener
    {
        void onScrollChanged(ViewGroup v, int l, int t, int oldl, int oldt);
    }
}
