package appsupport;

import activitysupport.XmlNode;

/**
 * A dbms element of the app's definition, as GetDbmsNode hands it to scripts: the node and its
 * attributes.
 */
public class SqlDataSource {
    private final XmlNode node;

    public SqlDataSource(XmlNode node) {
        this.node = node;
    }

    public XmlNode getNode() {
        return node;
    }

    public String getName() {
        return node.getAttribute("name");
    }

    public String getAttribute(String name) {
        return node.getAttribute(name);
    }
}
