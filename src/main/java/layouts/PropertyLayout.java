package layouts;

import layout.LayoutItem;
import layout.LayoutNode;

/**
 * A page laid out with one property only, as a frame page shows it.
 */
public final class PropertyLayout extends LayoutNode {
    public final LayoutNode property;

    public PropertyLayout(LayoutNode property) {
        super(new LayoutItem(property.getName(), "frame", property.item.getNode()), LayoutNode.FRAME, property.mode);
        this.property = property;
        put(property.getName(), property);
        this.hidden = property.isHidden();
    }

    /** Whether the page shows its property although it is hidden: the page's show-all flag. */
    public boolean getAttributes() {
        return hidden;
    }
}
