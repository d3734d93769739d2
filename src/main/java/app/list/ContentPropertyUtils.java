package app.list;

import activitysupport.XmlNode;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.List;

/**
 * Reads the definition of a contents of an object: the contents="..." element of its
 * collection, and the script nodes inside it (selecteditem, longpressitem, ...).
 */
public final class ContentPropertyUtils {
    private ContentPropertyUtils() {
    }

    /** The definition of the object's contents of that name, or null. */
    public static XmlNode getCollectionConfig(IXoneObject obj, String contentsName) {
        if (obj == null || contentsName == null || obj.getOwnerCollection() == null)
            return null;
        return obj.getOwnerCollection().GetNode("contents", "name", contentsName);
    }

    /** The node of that name inside the contents definition, or null. */
    public static XmlNode getNode(IXoneObject obj, String contentsName, String nodeName) {
        XmlNode contents = getCollectionConfig(obj, contentsName);
        if (contents == null || nodeName == null)
            return null;
        List children = contents.getChildren();
        if (children == null)
            return null;
        for (Object child : children) {
            if (child instanceof XmlNode && nodeName.equals(((XmlNode) child).getName()))
                return (XmlNode) child;
        }
        return null;
    }

    public static XmlNode findNode(IXoneObject obj, String contentsName, String nodeName) {
        return getNode(obj, contentsName, nodeName);
    }

    /** The selecteditem node that runs when a row of the contents is chosen. */
    public static XmlNode getSelectedItemNode(IXoneObject obj, String contentsName) {
        return getNode(obj, contentsName, "selecteditem");
    }

    public static XmlNode findSelectionNode(IXoneObject obj, String contentsName) {
        return getSelectedItemNode(obj, contentsName);
    }

    public static XmlNode findCollectionField(IXoneObject obj, String contentsName) {
        return getSelectedItemNode(obj, contentsName);
    }

    /** The longpressitem node that runs on a long press on a row. */
    public static XmlNode getLongPressNode(IXoneObject obj, String contentsName) {
        return getNode(obj, contentsName, "longpressitem");
    }

    /** The collection of the contents' rows, or null. */
    public static IXoneCollection findRowCollection(IXoneObject obj, String contentsName) {
        return obj == null || contentsName == null ? null : obj.Contents(contentsName);
    }
}
