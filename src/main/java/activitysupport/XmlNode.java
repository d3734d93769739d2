/*
 * Parcelable XML element tree whose nodes create, clone, insert, move, replace and remove
 * children, read and write attributes through NodeAttributes, and query children into XmlNodeList
 * results. The default methods rest only on getElementsByName, selectNodesNs, getAttribute and
 * getText, so an implementation supplies those and the alias names such as getChildNode,
 * selectSingleNode, selectNode and getAttributeValue just forward.
 */
package activitysupport;

import android.os.Parcelable;

import java.util.List;

public interface XmlNode extends Parcelable {
    XmlNode cloneNode();

    XmlNode createChildElement(String localName, String uri, String rawName);

    XmlNode createElement(String localName, String uri, boolean isRoot);

    XmlNode createTextNode(String text);


    NodeAttributes getAttributes();

    NodeAttributes getAttributesCopy();

    String getAttribute(String name);

    List getChildren();

    List getAllChildren();

    XmlNodeList getChildNodes();

    XmlNodeList getElementsByName(String name);

    String getName();

    XmlNode getParentNode();

    String getText();

    void insertAfter(XmlNode newNode, String text, String localName, String rawName);

    void insertElementBefore(XmlNode newNode, String text, String localName, String rawName);

    boolean isStateSet(boolean isDeleted);

    void moveChild(XmlNode child, XmlNode oldNode);

    void removeAttribute(String name);

    void removeChild(XmlNode node);

    void replaceChild(XmlNode newNode, XmlNode oldNode);

    XmlNodeList selectNodesNs(String rawName, String localName, String uri);

    XmlNodeList selectNodesWithFlag(String rawName, String localName, String uri, boolean isRoot);

    void setAttribute(String name, String value);

    boolean hasAttribute(String name);

    boolean hasChild(XmlNode child);

    boolean hasChildNodes();

    void swapChild(XmlNode oldNode, XmlNode newNode);

    /** The first child of that name, or null. */
    default XmlNode getChild(String name) {
        XmlNodeList list = getElementsByName(name);
        // Takes the first match in list order and returns null for both a null and an empty list,
        // so callers need only one null check.
        return list == null || list.count() == 0 ? null : list.get(0);
    }

    default XmlNode getChildNode(String name) {
        return getChild(name);
    }

    default XmlNode selectSingleNode(String name) {
        return getChild(name);
    }

    /** The first child of that name whose attribute has the value, or null. */
    default XmlNode findChild(String name, String attributeName, String attributeValue) {
        // Passes name, attribute name and value to selectNodesNs unchanged and keeps the first
        // result, or null when there is none.
        XmlNodeList list = selectNodesNs(name, attributeName, attributeValue);
        return list == null || list.count() == 0 ? null : list.get(0);
    }

    default XmlNode selectNode(String name, String attributeName, String attributeValue) {
        return findChild(name, attributeName, attributeValue);
    }

    /** The children of that name. */
    default XmlNodeList selectNodes(String name) {
        return getElementsByName(name);
    }

    /**
     * Returns every match of the same query whose first element findChild gives.
     */
    default XmlNodeList selectNodes(String name, String attributeName, String attributeValue) {
        return selectNodesNs(name, attributeName, attributeValue);
    }

    default String getAttributeValue(String name) {
        return getAttribute(name);
    }

    /** The node's text read as a boolean (true, 1, yes, -1), or the default when it has none. */
    default boolean getBoolean(boolean defaultValue) {
        String text = getText();
        // Blank text counts as missing, so "  " returns defaultValue.
        if (text == null || text.trim().length() == 0) {
            return defaultValue;
        }
        text = text.trim();
        // Any other non-blank text gives false rather than the default: " Yes " and "TRUE" give
        // true, while "no", "0", "2" and "on" give false.
        return text.equalsIgnoreCase("true") || text.equals("1") || text.equals("-1") || text.equalsIgnoreCase("yes");
    }
}
