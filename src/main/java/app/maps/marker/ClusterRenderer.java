package app.maps.marker;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;

import markers.MarkerItem;

/**
 * Cluster manager that also records every item passed to addItems or addItem in its own list, so
 * the items can be read back later. reset always clears the manager's items. It clears the local
 * list too unless keepItems is true, so the list can survive a reset and be added again.
 */
public final class ClusterRenderer extends ClusterManager<MarkerItem> {
    /**
     * A plain ArrayList with no locking. Adding the same item twice stores it twice here, whatever
     * the manager does with it.
     */
    public final Collection items = new ArrayList();

    public ClusterRenderer(Context context, final GoogleMap map) {
        super(context, map);
    }

    @Override
    public boolean addItems(@NonNull Collection items) {
        final boolean changed = super.addItems(items);
        // The items are recorded even when the super call reports no change, so this list can hold
        // items the manager did not take.
        this.items.addAll(items);
        return changed;
    }

    @Override
    public boolean addItem(@NonNull MarkerItem item) {
        final boolean added = super.addItem(item);
        items.add(item);
        return added;
    }

    public void reset(boolean keepItems) {
        super.clearItems();
        if (!keepItems)
            items.clear();
    }

    public Collection getItems() {
        return items;
    }
}
