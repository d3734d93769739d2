/*
 * Writes one named property of a given data object, through a single method.
 */
package activitysupport;

import com.pelvera.interfaces.IXoneObject;

public interface ObjectPropertySetter {
    void setPropertyValue(IXoneObject targetObject, String propertyName);
}
