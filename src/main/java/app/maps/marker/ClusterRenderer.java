package app.maps.marker;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

import markers.MarkerItem;

/**
 * Keeps its own list of every item passed in. Items added twice appear twice, and reset(true)
 * leaves this list intact.
 */
public final class ClusterRenderer extends S5.c_2 {
    public final Collection items = new ArrayList();

    public ClusterRenderer(Context context, final Y3.c_2 map) {
        super(context, map);
    }

    @Override
    public void e(@NonNull Collection items) {
        super.e(items);
        this.items.addAll(items);
    }

    public void addItem(@NonNull MarkerItem item) {
        super.d(item);
        items.add(item);
    }

    public void reset(boolean keepItems) {
        super.f();
        if (!keepItems)
            items.clear();
    }

    public Collection getItems() {
        return items;
    }
}
