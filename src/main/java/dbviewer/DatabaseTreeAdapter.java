/*
 * Keeps the tree as root items, each with a children list and an expanded flag, and flattens it
 * depth-first into visible after every change; the RecyclerView reads only visible. setChildren
 * fills one level and expands its parent, while collapse hides a subtree but keeps its loaded
 * children. Binding indents each row by its depth and sends taps to the listener.
 */
package dbviewer;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tree.ExpandItem;
import tree.ItemEventListener;

/**
 * The tree of the database viewer: tables, their columns and the columns' values, each row
 * indented by its depth; a tap goes to the listener.
 */
public final class DatabaseTreeAdapter extends RecyclerView.Adapter<DatabaseTreeAdapter.Holder> {
    public final Context context;
    public final ItemEventListener listener;
    public final List<ExpandItem> roots = new ArrayList<ExpandItem>();
    /**
     * Derived from roots on each rebuild, so changes made to it directly are lost on the next
     * rebuild.
     */
    public final List<ExpandItem> visible = new ArrayList<ExpandItem>();

    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView text;

        public Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    public DatabaseTreeAdapter(Context context, ItemEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Shows the children under the parent (expanding it), or as the top rows when it is null. */
    public void setChildren(ExpandItem parent, List<ExpandItem> children) {
        if (parent == null) {
            roots.clear();
            roots.addAll(children);
        } else {
            // Replacing the old children rather than adding to them keeps a level that is loaded
            // again from showing duplicate rows.
            parent.children.clear();
            parent.children.addAll(children);
            parent.expanded = true;
        }
        rebuild();
    }

    public void collapse(ExpandItem item) {
        // Setting children again is the only way, in this class, to set expanded back to true.
        item.expanded = false;
        rebuild();
    }

    private void rebuild() {
        visible.clear();
        for (ExpandItem item : roots) {
            addVisible(item);
        }
        // The whole flat list is rebuilt, so rows may shift anywhere and a full refresh is used.
        notifyDataSetChanged();
    }

    /**
     * Pre-order places each child directly under its parent: root A expanded with a1 and a2, then
     * root B, gives A, a1, a2, B.
     */
    private void addVisible(ExpandItem item) {
        visible.add(item);
        if (item.expanded) {
            for (ExpandItem child : item.children) {
                addVisible(child);
            }
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final ExpandItem item = visible.get(position);
        // One step of 16dp per level plus one step: depth 0 is indented 16dp and depth 2 is
        // indented 48dp, converted to pixels. The other paddings are 8 raw pixels.
        final int indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16 * (item.getDepth() + 1),
                context.getResources().getDisplayMetrics());
        holder.text.setPadding(indent, 8, 8, 8);
        holder.text.setText(item.getText());
        // The listener is set on every bind, so a recycled view reports the item it currently
        // shows.
        holder.text.setOnClickListener(v -> listener.onEvent(item));
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }
}
