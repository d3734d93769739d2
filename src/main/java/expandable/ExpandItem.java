package expandable;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an expandable tree: its data, its children and whether they show. The root (level 0)
 * holds no data; its children are level 1, theirs level 2, and so on.
 */
public class ExpandItem {
    public final Object data;
    public final ExpandItem parent;
    public final int level;
    public final List<ExpandItem> children = new ArrayList<>();
    public boolean expanded;
    public int paddingLeft;
    /** The row of the node in the adapter's list; -1 while it is not shown. */
    public int position = -1;

    public ExpandItem(Object data) {
        this(data, null);
    }

    public ExpandItem(Object data, ExpandItem parent) {
        this.data = data;
        this.parent = parent;
        this.level = parent == null ? 0 : parent.level + 1;
    }

    public Object getData() {
        return data;
    }

    public ExpandItem getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }

    /** Adds a child holding the data and gives it back. */
    public ExpandItem addChild(Object childData) {
        ExpandItem child = new ExpandItem(childData, this);
        children.add(child);
        return child;
    }

    public List<ExpandItem> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public int getPosition() {
        return position;
    }
}
