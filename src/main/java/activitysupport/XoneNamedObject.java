/*
 * Gives an object's name and id, and links to its data object.
 */
package activitysupport;

import com.pelvera.interfaces.IXoneObject;

public interface XoneNamedObject {
    String getName();
    Object getObjectId();
    IXoneObject getDataObject();
}
