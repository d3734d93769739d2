package layout;

import activitysupport.XmlNode;
import config.ConfigSource;

/**
 * The element that a layout node stands for.
 */
public class LayoutItem extends ConfigSource {
    public LayoutItem(String name, String type, XmlNode node) {
        super(name, type, node);
    }
}
