package tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of an expandable tree: its text, depth, what it stands for (a table, a column) and the
 * children shown under it while it is expanded.
 */
public final class ExpandItem {
    public final String text;
    public final int depth;
    public final String table;
    public final String column;
    public final List<ExpandItem> children = new ArrayList<ExpandItem>();
    public boolean expanded;

    public ExpandItem(String text, int depth, String table, String column) {
        this.text = text;
        this.depth = depth;
        this.table = table;
        this.column = column;
    }

    public String getText() {
        return text;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
