package app.model;

import java.util.ArrayList;
import java.util.List;

import activitysupport.XmlNode;

/**
 * A node of an app menu tree: its own entry and its child panels, in the order of the file.
 */
public final class CollectionPanel {
    private final CollectionProperties properties;
    private final XmlNode node;
    private final List children = new ArrayList();

    public CollectionPanel(final CollectionProperties properties, final XmlNode node) {
        this.properties = properties;
        this.node = node;
    }

    public CollectionProperties getProperties() {
        return properties;
    }

    public XmlNode getNode() {
        return node;
    }

    public void addChild(final CollectionPanel child) {
        children.add(child);
    }

    public List getChildren() {
        return children;
    }
}
