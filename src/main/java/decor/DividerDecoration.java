package decor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The line between the rows of a list, of the height (or width, for a horizontal list) given in
 * pixels; a negative size keeps the default divider.
 */
public final class DividerDecoration extends DividerItemDecoration {
    public DividerDecoration(Context context, int orientation, int size) {
        super(context, orientation);
        if (size >= 0) {
            GradientDrawable line = new GradientDrawable();
            line.setColor(Color.LTGRAY);
            if (orientation == LinearLayoutManager.VERTICAL)
                line.setSize(0, size);
            else
                line.setSize(size, 0);
            setDrawable(line);
        }
    }
}
