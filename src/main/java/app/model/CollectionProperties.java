package app.model;

import com.pelvera.android.framework.xoneApp;

import activitysupport.XmlNode;

/**
 * One entry of an app menu, read from a node of appwizard.xml: the collection it opens, its label
 * and icon, and how it opens (mode 0 a list, any other mode a new object's edit form).
 */
public final class CollectionProperties {
    private final String name;
    private final String label;
    private final String imagePath;
    private final String key;
    private final int mode;
    private final int mask;

    public CollectionProperties(final xoneApp app, final XmlNode node) {
        this.name = node.getAttribute("name");
        final String caption = node.getAttribute("caption");
        this.label = caption == null ? this.name : caption;
        this.imagePath = node.getAttribute("img");
        final String key = node.getAttribute("key");
        this.key = key == null ? this.name : key;
        this.mode = toInt(node.getAttribute("mode"));
        this.mask = toInt(node.getAttribute("mask"));
    }

    private static int toInt(final String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Name of the collection that the entry opens.
     */
    public String getName() {
        return name;
    }

    public String getCollectionName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getKey() {
        return key;
    }

    public int getMode() {
        return mode;
    }

    public int getMask() {
        return mask;
    }
}
