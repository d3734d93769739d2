package actions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Display properties that a list row or style sets for each of its fields, read back when the
 * row's views are drawn: field name, then property name, to value. Names are case-insensitive.
 */
public class ActionDefinition {
    private final Map<String, Map<String, Object>> fields = new HashMap<>();

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.US);
    }

    public void setProperty(String fieldName, String property, Object value) {
        Map<String, Object> properties = fields.get(key(fieldName));
        if (properties == null) {
            properties = new HashMap<>();
            fields.put(key(fieldName), properties);
        }
        properties.put(key(property), value);
    }

    public void addProperty(String fieldName, String property, Object value) {
        setProperty(fieldName, property, value);
    }

    public void put(String fieldName, String property, Object value) {
        setProperty(fieldName, property, value);
    }

    public Object get(String fieldName, String property) {
        Map<String, Object> properties = fields.get(key(fieldName));
        return properties == null ? null : properties.get(key(property));
    }

    public boolean contains(String fieldName, String property) {
        Map<String, Object> properties = fields.get(key(fieldName));
        return properties != null && properties.containsKey(key(property));
    }

    /**
     * The properties set for one field (property name to value), or null.
     */
    public Map<String, Object> getProperties(String fieldName) {
        return fields.get(key(fieldName));
    }

    public void clear() {
        fields.clear();
    }
}
