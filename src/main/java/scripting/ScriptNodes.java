package scripting;

import activitysupport.XmlNode;

/**
 * Names the script of a node of the mappings (an action, an event, a rule) for the script
 * engine and its debugger: the node's name attribute, or its element name when it has none.
 */
public final class ScriptNodes {
    private ScriptNodes() {
    }

    public static String getFunctionName(XmlNode node) {
        if (node == null) {
            return "";
        }
        String name = node.getAttribute("name");
        return name == null || name.length() == 0 ? node.getName() : name;
    }
}
