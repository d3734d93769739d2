package activitysupport;

import android.os.Parcelable;

import java.util.List;

/**
 * Node of an XML element tree. Being Parcelable, a node can be written into a Parcel and passed
 * between components.
 */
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

    /**
     * Namespace-aware lookup that matches on raw name, local name and URI together.
     */
    XmlNodeList selectNodesNs(String rawName, String localName, String uri);

    XmlNodeList selectNodesWithFlag(String rawName, String localName, String uri, boolean isRoot);

    void setAttribute(String name, String value);

    boolean hasAttribute(String name);

    boolean hasChild(XmlNode child);

    boolean hasChildNodes();

    void swapChild(XmlNode oldNode, XmlNode newNode);
}
