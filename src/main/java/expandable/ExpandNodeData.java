package expandable;

import android.content.Context;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import layout.LayoutNode;

/**
 * One level of an expandable tree: the collection its rows come from, the frame layout each row
 * is drawn with, and the size the rows are laid out in.
 */
public class ExpandNodeData {
    public final Context context;
    public final IXoneCollection collection;
    public final LayoutNode layout;
    public final int width;
    public final int height;
    public final int paddingLeft;
    public final int paddingTop;

    public ExpandNodeData(Context context, IXoneCollection collection, LayoutNode layout, int width, int height,
                          int paddingLeft, int paddingTop) {
        this.context = context;
        this.collection = collection;
        this.layout = layout;
        this.width = width;
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
    }

    public IXoneCollection getCollection() {
        return collection;
    }

    public LayoutNode getLayout() {
        return layout;
    }

    public LayoutNode getFrame() {
        return layout;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * Whether a row of this level starts expanded: expanded="true" on the collection of the level.
     */
    public boolean isExpanded(IXoneObject row) {
        String expanded = collection == null ? null : collection.CollPropertyValue("expanded");
        return "true".equalsIgnoreCase(expanded) || "1".equals(expanded);
    }
}
