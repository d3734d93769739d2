package layout;

import activitysupport.XmlNode;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The layout of a collection's views, built from its definition: groups (tabs) hold frames and
 * properties, frames hold properties and frames, each property placed by its group="..." and
 * frame="..." attributes. A layout is built for one mode (1: edit form, 4: contents list row,
 * -1: every element); a property is in it when its visible="..." bit mask has the mode's bit.
 * The layout of another mode is built from the same collection on first use and kept.
 */
public class ViewLayout {
    public IXoneCollection collection;
    public int mode = -1;
    public LayoutNode root = new LayoutNode(new LayoutItem("##ROOT##", "root", null), LayoutNode.ROOT, -1);
    /** Every property of the layout by name, whatever its group or frame. */
    public LayoutNode properties = new LayoutNode(new LayoutItem("##PROPERTIES##", "root", null), LayoutNode.ROOT, -1);
    public final Map<Integer, ViewLayout> modeLayouts = new HashMap<>();
    public final List<String> subjects = new ArrayList<>();
    public String colorViewField;
    public String cachedValue;
    public String dateToFieldName;

    /** Builds the tree of the collection's groups, frames and properties for the mode. */
    public void build(IXoneCollection coll, int mode) {
        this.collection = coll;
        this.mode = mode;
        this.root = new LayoutNode(new LayoutItem(coll.getName(), "root", null), LayoutNode.ROOT, mode);
        this.properties = new LayoutNode(new LayoutItem(coll.getName(), "root", null), LayoutNode.ROOT, mode);
        Map<String, LayoutNode> frames = new HashMap<>();
        int count = coll.getPropertyCount();
        for (int i = 0; i < count; i++) {
            String name = coll.PropertyName(i);
            if (name == null)
                continue;
            String type = "prop";
            XmlNode node = coll.GetNode("prop", "name", name);
            if (node == null) {
                node = coll.GetNode("button", "name", name);
                type = "button";
            }
            LayoutNode propNode = new LayoutNode(new LayoutItem(name, type, node), LayoutNode.PROPERTY, mode);
            // A property that the mode does not show stays out of the layout.
            if (mode >= 0 && propNode.isHidden())
                continue;
            properties.put(name, propNode);
            String frameName = node == null ? null : node.getAttribute("frame");
            LayoutNode parent = isEmpty(frameName) ? groupNode(node) : frameNode(frameName, frames);
            parent.put(name, propNode);
        }
    }

    private LayoutNode groupNode(XmlNode element) {
        String groupId = element == null ? null : element.getAttribute("group");
        if (isEmpty(groupId))
            groupId = "1";
        LayoutNode group = root.get(groupId);
        if (group == null) {
            XmlNode groupDef = collection.GetNode("group", "id", groupId);
            group = new LayoutNode(new LayoutItem(groupId, "group", groupDef), LayoutNode.GROUP, mode);
            root.put(groupId, group);
        }
        return group;
    }

    // A frame sits in its own frame="..." parent, else in its group.
    private LayoutNode frameNode(String frameName, Map<String, LayoutNode> frames) {
        LayoutNode frame = frames.get(frameName);
        if (frame == null) {
            XmlNode frameDef = collection.GetNode("frame", "name", frameName);
            frame = new LayoutNode(new LayoutItem(frameName, "frame", frameDef), LayoutNode.FRAME, mode);
            frames.put(frameName, frame);
            String parentFrame = frameDef == null ? null : frameDef.getAttribute("frame");
            LayoutNode parent = isEmpty(parentFrame) || parentFrame.equals(frameName)
                    ? groupNode(frameDef) : frameNode(parentFrame, frames);
            parent.put(frameName, frame);
        }
        return frame;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The layout of the collection for another mode, built on first use. */
    public ViewLayout getChildLayout(int mode) {
        if (mode == this.mode || collection == null)
            return this;
        synchronized (modeLayouts) {
            ViewLayout layout = modeLayouts.get(mode);
            if (layout == null) {
                layout = new ViewLayout();
                layout.build(collection, mode);
                layout.colorViewField = colorViewField;
                layout.cachedValue = cachedValue;
                layout.dateToFieldName = dateToFieldName;
                modeLayouts.put(mode, layout);
            }
            return layout;
        }
    }

    public ViewLayout getLayout(int mode) { return getChildLayout(mode); }
    public ViewLayout getLayoutAt(int mode) { return getChildLayout(mode); }
    public ViewLayout getSubLayout(int mode) { return getChildLayout(mode); }
    public ViewLayout getSection(int mode) { return getChildLayout(mode); }
    public ViewLayout withMode(int mode) { return getChildLayout(mode); }
    public ViewLayout getLayoutForType(int mode) { return getChildLayout(mode); }
    public ViewLayout getChild(int mode) { return getChildLayout(mode); }
    public ViewLayout getNode(int mode) { return getChildLayout(mode); }

    /** The root of the tree: its children are the groups. */
    public LayoutNode getRootNode() { return root; }
    public LayoutNode getRoot() { return root; }
    public LayoutNode resolve() { return root; }
    public LayoutNode getGroup() { return root; }
    public LayoutNode getRowLayouts() { return root; }
    public LayoutNode getLayoutNode() { return root; }

    /**
     * What a list row or a combo cell is drawn from: the groups of the layout, in definition order;
     * the first visible one (resolveDisplayProperty, resolveField) holds the row's frames and properties.
     */
    public LayoutNode getPropertyList() { return root; }
    public LayoutNode getContent() { return root; }

    /** Drops the cached layouts of the other modes, so that they are built again. */
    public void invalidate() {
        synchronized (modeLayouts) {
            modeLayouts.clear();
        }
    }

    public void reset() {
        invalidate();
        if (collection != null)
            build(collection, mode);
    }

    public void setDataObject(IXoneObject object) {
        root.bindObject(object);
    }

    public void bindObject(IXoneObject object) {
        root.bindObject(object);
    }

    /** Takes the property out of the layout, wherever it stands. */
    public void excludeProperty(String name) {
        properties.remove(name);
        removeFrom(root, name);
    }

    public void removeField(String name) {
        excludeProperty(name);
    }

    private static void removeFrom(LayoutNode node, String name) {
        node.remove(name);
        for (LayoutNode child : node.values())
            removeFrom(child, name);
    }

    public void setColorViewField(String name) {
        this.colorViewField = name;
    }

    public void addSubject(String name) {
        if (name != null && !subjects.contains(name))
            subjects.add(name);
    }

    /** The child at the position, in order; the node itself when there is no such child. */
    public static LayoutNode getPage(LayoutNode node, int position) {
        Iterator<LayoutNode> it = node.values().iterator();
        for (int i = 0; it.hasNext(); i++) {
            LayoutNode child = it.next();
            if (i == position)
                return child;
        }
        return node;
    }

    /**
     * The layout that a node lays out: the node itself when it holds children (a group or frame
     * that a list row is drawn from), else an empty node, whose isValid() is false.
     */
    public static LayoutNode resolveLayout(LayoutNode node) {
        return node != null && node.hasChildren() ? node : LayoutNode.empty();
    }

    public static LayoutNode resolve(LayoutNode node) { return resolveLayout(node); }
    public static LayoutNode resolveNode(LayoutNode node) { return resolveLayout(node); }
    public static LayoutNode normalize(LayoutNode node) { return resolveLayout(node); }

    /** The node that a row is drawn from, as resolveLayout: the node when it holds children, else an empty node. */
    public static LayoutNode resolveField(LayoutNode node) {
        return resolveLayout(node);
    }

    public static LayoutNode resolveDisplayProperty(LayoutNode node) {
        LayoutNode field = resolveField(node);
        if (!field.isValid())
            field.hidden = true;
        return field;
    }

    /** A copy of the node whose children are its properties at any depth, frames left out. */
    public static LayoutNode flatten(LayoutNode node) {
        if (node == null || !node.hasChildren())
            return LayoutNode.empty();
        LayoutNode flat = new LayoutNode(node.item, node.kind, node.mode);
        flat.dataObject = node.dataObject;
        flat.hidden = node.hidden;
        addLeaves(node, flat);
        return flat;
    }

    private static void addLeaves(LayoutNode node, LayoutNode flat) {
        for (Map.Entry<String, LayoutNode> entry : node.entrySet()) {
            if (entry.getValue().hasChildren())
                addLeaves(entry.getValue(), flat);
            else
                flat.put(entry.getKey(), entry.getValue());
        }
    }

    /** A page that holds only the property, for showing that one property. */
    public static layouts.PropertyLayout createPropertyLayout(LayoutNode property) {
        return new layouts.PropertyLayout(property);
    }

    public static LayoutNode findChild(LayoutNode node, String name) {
        return node == null ? null : node.findChild(name);
    }

    public static LayoutNode findNode(LayoutNode node, String name) { return findChild(node, name); }
    public static LayoutNode find(LayoutNode node, String name) { return findChild(node, name); }
}
