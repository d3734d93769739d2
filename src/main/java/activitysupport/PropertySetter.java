package activitysupport;

/**
 * Sets a named property on an arbitrary target.
 */
public interface PropertySetter {
    /**
     * Sets the property of an object to a given value
     *
     * @param target the object whose property is set
     * @param property the property of the object to be set
     * @param value the value to be set
     */
    void setProperty(Object target, String property, Object value);
}
