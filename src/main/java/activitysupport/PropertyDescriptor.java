/*
 * Read-only description of a property: its name, label, type and default value.
 */
package activitysupport;

public interface PropertyDescriptor {
    String getDefaultValue();

    String getLabel();

    String getPropName();

    String getType();
}
