/*
 * Wraps SimpleAdapter so that each row view, after the base class builds it, has its own layout
 * params set on it again through a runnable posted to the view's message queue.
 */
package app.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

public final class LayoutSimpleAdapter extends SimpleAdapter {

    public LayoutSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (null != view)
        {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (null != layoutParams)
            {
                // The params are captured now and applied later on the view's queue. Views without
                // params are skipped.
                view.post(() -> applyLayoutParams(view, layoutParams));
            }
            return view;
        }
        // A null from the base class is passed through unchanged.
        return null;
    }

    public static void applyLayoutParams(View dataCell, ViewGroup.LayoutParams layoutParams)
    {
        dataCell.setLayoutParams(layoutParams);
    }
}
