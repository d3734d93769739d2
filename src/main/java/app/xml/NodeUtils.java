/*
 * Static helpers that read node attributes while tolerating a null node, and turn a node's
 * children into a condition-to-name map.
 */
package app.xml;

import android.text.TextUtils;

import java.util.Map;

import activitysupport.XmlNode;

public abstract class NodeUtils {

    public static String getAttribute(XmlNode child, String name) {
        if (child == null) {
            return null;
        }
        return child.getAttribute(name);
    }

    public static String getAttributeOrDefault(XmlNode child, String name, String defaultVal) {
        if (child == null) {
            return defaultVal;
        }
        String value = child.getAttribute(name);
        if (TextUtils.isEmpty(value)) {
            return defaultVal;
        }
        return value;
    }

    /**
     * Each child's semicolon-separated conditions map to its name attribute, and later children
     * overwrite earlier keys. For example, conditions "a;b" with name "x" gives a→x and b→x. A
     * child without conditions becomes the "##DEFAULT##" entry, so def is stored only when no
     * child did.
     */
    public static void buildConditionMap(Map dest, XmlNode source, String def) {
        if (source == null) {
            dest.put("##DEFAULT##", def);
            return;
        }
        for (XmlNode child : (Iterable<XmlNode>) source.getChildNodes()) {
            String keys = getAttributeOrDefault(child, "conditions", "##DEFAULT##");
            for (String key : keys.split(";")) {
                dest.put(key, getAttribute(child, "name"));
            }
        }
        if (!dest.containsKey("##DEFAULT##")) {
            dest.put("##DEFAULT##", def);
        }
    }
}
