package model;

/**
 * A page setting of a calendar field, read from the attribute of that name, with its default.
 */
public final class ExtendedProperty {
    public final String name;
    public final String defaultValue;

    public ExtendedProperty(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
