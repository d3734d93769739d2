package xone.hotswap.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.hotswap.views.AppListViewItem;

/**
 * The holder of one row (one installed app) of the app list.
 */
public final class AppListViewHolder extends RecyclerView.ViewHolder {
    public final AppListViewItem item;

    public AppListViewHolder(AppListViewItem item) {
        super(item);
        this.item = item;
    }

    public AppListViewItem getItem() {
        return item;
    }
}
