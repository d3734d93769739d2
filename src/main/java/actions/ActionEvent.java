package actions;

import activitysupport.XmlNode;

/**
 * A node of the app definition that a screen runs, handed to the screen when the run starts
 * (setPanel) and when it ends (setAdapter).
 */
public class ActionEvent {
    private final XmlNode node;

    public ActionEvent(XmlNode node) {
        this.node = node;
    }

    public XmlNode getNode() {
        return node;
    }

    /** The node's "name" attribute. */
    public String getName() {
        return node == null ? null : node.getAttribute("name");
    }
}
