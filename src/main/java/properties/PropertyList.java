package properties;

import java.util.ArrayList;
import java.util.List;

import activitysupport.XmlNode;

/** The property nodes (prop and button) of a collection's definition, in their order. */
public class PropertyList {
    private final List<XmlNode> properties = new ArrayList<>();

    public void addProperty(XmlNode node) {
        properties.add(node);
    }

    public int count() {
        return properties.size();
    }

    public XmlNode get(int index) {
        return properties.get(index);
    }

    public void clear() {
        properties.clear();
    }
}
