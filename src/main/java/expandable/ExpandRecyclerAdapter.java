package expandable;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;

import activitysupport.XoneBaseView;

/**
 * Shows an expandable tree as a flat list: the children of the root, and below each expanded
 * node its children, depth first. Each row is bound with its node, its level (1 for the root's
 * children) and its left padding, which grows by one indent per level.
 */
public abstract class ExpandRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public final int indent;
    public ExpandItem root;
    public final List<ExpandItem> visible = new ArrayList<>();

    public ExpandRecyclerAdapter(Context context) {
        this.context = context;
        this.indent = Math.round(16 * context.getResources().getDisplayMetrics().density);
    }

    public Context getContext() {
        return context;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, ExpandItem item, int level, int paddingLeft);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpandItem item = visible.get(position);
        onBindViewHolder(holder, item, item.getLevel(), (item.getLevel() - 1) * indent);
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }

    /** The tree shown; null while none is set. */
    public ExpandItem getItemData() {
        return root;
    }

    public ExpandItem getRoot() {
        return root;
    }

    public void setRoot(ExpandItem root) {
        this.root = root;
        refresh();
    }

    /** Lists the shown nodes again and redraws. */
    public void refresh() {
        for (ExpandItem item : visible)
            item.position = -1;
        visible.clear();
        if (root != null)
            addVisible(root);
        notifyDataSetChanged();
    }

    private void addVisible(ExpandItem parent) {
        for (ExpandItem child : parent.getChildren()) {
            child.position = visible.size();
            visible.add(child);
            if (child.isExpanded())
                addVisible(child);
        }
    }

    public void expandNode(ExpandItem node) {
        if (node != null) {
            node.setExpanded(true);
            refresh();
        }
    }

    public void collapseNode(ExpandItem node) {
        if (node != null) {
            node.setExpanded(false);
            refresh();
        }
    }

    public void updateItem(int position) {
        if (position >= 0 && position < visible.size())
            notifyItemChanged(position);
    }

    /** The node that the child indexes lead to from the root: {0, 2} is the third child of the first row. */
    public ExpandItem getNodeAt(int[] path) {
        ExpandItem node = root;
        if (node == null || path == null)
            return null;
        for (int index : path) {
            if (index < 0 || index >= node.getChildCount())
                return null;
            node = node.getChildren().get(index);
        }
        return node == root ? null : node;
    }

    /** Expands every node along the path. */
    public void expandPath(int[] path) {
        ExpandItem node = root;
        if (node == null || path == null)
            return;
        for (int index : path) {
            if (index < 0 || index >= node.getChildCount())
                break;
            node = node.getChildren().get(index);
            node.setExpanded(true);
        }
        refresh();
    }

    /** Collapses the node at the end of the path. */
    public void collapsePath(int[] path) {
        collapseNode(getNodeAt(path));
    }

    /** The node whose row shows the object, searched depth first; null when none does. */
    public ExpandItem getNodeForObject(IXoneObject object) {
        return root == null ? null : find(root, object);
    }

    private static ExpandItem find(ExpandItem parent, IXoneObject object) {
        for (ExpandItem child : parent.getChildren()) {
            Object data = child.getData();
            if (data instanceof XoneBaseView && ((XoneBaseView) data).getDataObject() == object)
                return child;
            ExpandItem found = find(child, object);
            if (found != null)
                return found;
        }
        return null;
    }
}
