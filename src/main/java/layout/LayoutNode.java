package layout;

import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a view layout: the root, a group (tab), a frame or a property, with its children
 * by name in definition order. The views read the element of the node under several names
 * (getProperty, getConfig, getElement, ...); all of them give the same LayoutItem.
 */
public class LayoutNode extends LinkedHashMap<String, LayoutNode> {
    public static final int ROOT = 0;
    public static final int GROUP = 1;
    public static final int FRAME = 2;
    public static final int PROPERTY = 3;

    public final LayoutItem item;
    public final int kind;
    /** The layout mode whose visibility bit this node is shown under (-1: any). */
    public final int mode;
    public IXoneObject dataObject;
    public boolean hidden;
    public boolean disabled;
    public boolean scrollable;

    public LayoutNode(LayoutItem item, int kind, int mode) {
        this.item = item;
        this.kind = kind;
        this.mode = mode;
        this.hidden = item != null && !isVisibleIn(item.getAttribute("visible"), mode);
    }

    /** An empty node, for a lookup that found nothing; isValid() is false for it. */
    public static LayoutNode empty() {
        return new LayoutNode(null, ROOT, -1);
    }

    /** Whether a visible="..." bit mask shows an element under the mode. */
    public static boolean isVisibleIn(String visible, int mode) {
        if (visible == null || visible.length() == 0 || "true".equalsIgnoreCase(visible))
            return true;
        if ("false".equalsIgnoreCase(visible))
            return false;
        try {
            int mask = Integer.parseInt(visible.trim());
            return mode < 0 ? mask != 0 : (mask & mode) != 0;
        } catch (NumberFormatException e) {
            // A condition rather than a mask: shown until an object says otherwise.
            return true;
        }
    }

    // The element of this node, under the names the views use for it.
    public LayoutItem getItem() { return item; }
    public LayoutItem getProperty() { return item; }
    public LayoutItem getConfig() { return item; }
    public LayoutItem getConfigSource() { return item; }
    public LayoutItem getPropertyNode() { return item; }
    public LayoutItem getElement() { return item; }
    public LayoutItem getDescriptor() { return item; }
    public LayoutItem getForm() { return item; }
    public LayoutItem getNode() { return item; }
    public LayoutItem getDefinition() { return item; }
    public LayoutItem getLayoutRoot() { return item; }
    public LayoutItem getOwner() { return item; }
    public LayoutItem getField() { return item; }
    public LayoutItem getProperties() { return item; }
    public LayoutItem getSettings() { return item; }
    public LayoutItem getRoot() { return item; }
    public LayoutItem getSource() { return item; }
    public LayoutItem getLayout() { return item; }
    public LayoutItem getFieldInfo() { return item; }
    public LayoutItem getSpec() { return item; }
    public LayoutItem getPropertyInfo() { return item; }
    public LayoutItem getLayoutItem() { return item; }

    public String getName() {
        return item == null ? null : item.getName();
    }

    // Children by name.
    public LayoutNode getChild(String name) { return get(name); }
    public LayoutNode getChildNode(String name) { return get(name); }
    public LayoutNode getNode(String name) { return get(name); }
    public LayoutNode getField(String name) { return get(name); }
    public LayoutNode getProperty(String name) { return get(name); }
    public LayoutNode getFieldLayout(String name) { return get(name); }
    public LayoutNode getGroupLayout(String name) { return get(name); }
    public LayoutNode getNodeByName(String name) { return get(name); }

    /** The node of that name at any depth below this one, or null. */
    public LayoutNode findChild(String name) {
        if (name == null)
            return null;
        LayoutNode found = get(name);
        if (found != null)
            return found;
        for (LayoutNode child : values()) {
            found = child.findChild(name);
            if (found != null)
                return found;
        }
        return null;
    }

    public LayoutNode findNode(String name) { return findChild(name); }
    public LayoutNode findProperty(String name) { return findChild(name); }

    public Map<String, LayoutNode> getChildren() { return this; }
    public Map<String, LayoutNode> getChildMap() { return this; }

    public List<String> getChildNames() { return new ArrayList<>(keySet()); }
    public List<String> getChildKeys() { return getChildNames(); }
    public List<String> getKeys() { return getChildNames(); }
    public List<String> getNames() { return getChildNames(); }
    public List<String> getNodeNames() { return getChildNames(); }
    public List<String> getGroupIds() { return getChildNames(); }
    public List<String> getFieldNames() { return getChildNames(); }

    /** The names of the children that are not hidden, in order. */
    public List<String> getVisibleNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, LayoutNode> entry : entrySet()) {
            if (!entry.getValue().isHidden())
                names.add(entry.getKey());
        }
        return names;
    }

    public List<String> getVisibleProperties() { return getVisibleNames(); }
    public List<String> getVisiblePropertyNames() { return getVisibleNames(); }
    public List<String> getVisibleFieldNames() { return getVisibleNames(); }

    public boolean hasChildren() { return !isEmpty(); }
    public boolean hasContent() { return !isEmpty(); }
    public boolean isValid() { return item != null; }
    public boolean isResolved() { return item != null; }

    /** Whether a group (page) child stands among the children. */
    public boolean hasPages() {
        for (LayoutNode child : values()) {
            if (child.isPage())
                return true;
        }
        return false;
    }

    public boolean isGroupRoot() { return kind == ROOT || kind == GROUP; }
    public boolean isPage() { return kind == GROUP; }
    public boolean isFrame() { return kind == FRAME; }
    public boolean isFrameNode() { return kind == FRAME; }
    public boolean isPageNode() { return kind == FRAME; }

    // Visibility and state, from the definition and the bound object.
    public boolean isHidden() { return hidden; }
    public boolean isHiddenFlag() { return hidden; }
    public boolean isFiltered() { return hidden; }
    public boolean isVisible() { return !hidden; }
    public boolean getFrameOptions() { return hidden; }
    public boolean isDisabled() { return disabled; }
    public boolean isReadOnly() { return disabled; }
    public boolean isLocked() { return disabled; }
    public boolean getEnabledFlag() { return !disabled; }
    /** A list row keeps this as the field's exclusion (CachedListItem.isExcluded): true for a hidden field. */
    public boolean getValueFlag() { return hidden; }

    /** A child that starts a new row: newline="true" in the definition. */
    public boolean isNewline() { return attributeTrue("newline"); }
    public boolean isRowStart() { return attributeTrue("newline"); }
    public boolean isCollapsible() { return attributeTrue("collapsible"); }
    public boolean getFrameType() { return isCollapsible(); }
    public boolean isTemplate() { return isCollapsible(); }
    public boolean isCacheable() { return attributeTrue("cache"); }
    /** A frame shown over the page at its own position: floating="true". */
    public boolean isFloating() { return attributeTrue("floating"); }

    public boolean isScrollable() { return scrollable; }
    public void setScrollable(boolean scrollable) { this.scrollable = scrollable; }

    public IXoneObject getDataObject() { return dataObject; }

    /** Binds the object to this node and its children and evaluates their visibility for it. */
    public void bindObject(IXoneObject object) {
        evaluate(object);
    }

    public void evaluate(IXoneObject object) {
        this.dataObject = object;
        if (item != null && object != null) {
            String name = item.getName();
            String visible = "group".equals(item.getType()) || "frame".equals(item.getType()) ? item.getAttribute("visible")
                    : object.FieldPropertyValue(name, "visible");
            this.hidden = !isVisibleIn(visible, mode);
            String locked = object.FieldPropertyValue(name, "locked");
            this.disabled = "true".equalsIgnoreCase(locked) || "1".equals(locked);
        }
        for (LayoutNode child : values())
            child.evaluate(object);
    }

    private boolean attributeTrue(String attr) {
        String value = item == null ? null : item.getAttribute(attr);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
