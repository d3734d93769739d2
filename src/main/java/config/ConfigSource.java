package config;

import activitysupport.XmlNode;

/**
 * One element of a collection's definition as the views see it: a property, button, frame or
 * group, by name. Styles read the element's attributes through the data object under this name.
 */
public class ConfigSource {
    public final String name;
    public final String type;
    public final XmlNode node;

    public ConfigSource(String name, String type, XmlNode node) {
        this.name = name;
        this.type = type;
        this.node = node;
    }

    public String getName() {
        return name;
    }

    /** The kind of element: "prop", "button", "frame", "group" or "root". */
    public String getType() {
        return type;
    }

    /** The path of the element in the layout tree, the same as its name here. */
    public String getPath() {
        return name;
    }

    public String getFieldName() {
        return name;
    }

    public String getPropertyName() {
        return name;
    }

    /** The id of the element: its name (a group's id="..." is its name here). */
    public String getId() {
        return name;
    }

    /** The title of the element, its name when it has none. */
    public String getTitle() {
        String title = getAttribute("title");
        return title == null || title.length() == 0 ? name : title;
    }

    public String getAttribute(String attr) {
        return node == null ? null : node.getAttribute(attr);
    }

    public String getDefaultValue() {
        return getAttribute("default");
    }

    /** The row of a cell in a grid; 0 when the definition gives none. */
    public int getRow() {
        try {
            String row = getAttribute("row");
            return row == null || row.length() == 0 ? 0 : Integer.parseInt(row.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the definition hides the element: visible="0" or "false". */
    public boolean isHidden() {
        String visible = getAttribute("visible");
        return "0".equals(visible) || "false".equalsIgnoreCase(visible);
    }

    public XmlNode getNode() {
        return node;
    }

    @Override
    public String toString() {
        return name;
    }
}
