package expandable;

import android.view.View;

import java.util.function.Consumer;

/**
 * Hands the node of a tapped row to the tree's toggle handler.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final ExpandItem item;
    public final Consumer<ExpandItem> handler;

    public ItemClickListener(ExpandItem item, Consumer<ExpandItem> handler) {
        this.item = item;
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        handler.accept(item);
    }
}
