package events;

import com.pelvera.interfaces.IXoneObject;

import java.util.Set;

/**
 * Told when fields of a data object change (XoneDataObject.setDataListener), for the view that
 * shows the object.
 */
public interface DataObjectListener {
    void onFieldsChanged(IXoneObject dataObject, Set<String> fields);
}
