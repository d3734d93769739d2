package app.model;

import com.pelvera.interfaces.IXoneCollection;

import activitysupport.XmlNode;

/**
 * A maintenance action of a collection: the "action" node and the collection that runs it.
 */
public final class CollectionAction {
    private final XmlNode node;
    private final IXoneCollection collection;
    private final String name;

    public CollectionAction(final XmlNode node, final IXoneCollection collection) {
        this.node = node;
        this.collection = collection;
        this.name = node.getAttribute("name");
    }

    public XmlNode getNode() {
        return node;
    }

    public IXoneCollection getCollection() {
        return collection;
    }

    public String getName() {
        return name;
    }
}
