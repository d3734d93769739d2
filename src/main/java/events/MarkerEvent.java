/*
 * Pairs a data object with the names of its changed fields; a null set is replaced by an empty
 * one, so getChangedFields never returns null.
 */
package events;

import com.pelvera.interfaces.IXoneObject;

import java.util.Collections;
import java.util.Set;

/**
 * Tells the views showing a data object which of its fields changed.
 */
public final class MarkerEvent {
    private final IXoneObject dataObject;
    private final Set<String> changedFields;

    public MarkerEvent(final IXoneObject dataObject, final Set changedFields) {
        this.dataObject = dataObject;
        this.changedFields = changedFields == null ? Collections.<String>emptySet() : changedFields;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public Set<String> getChangedFields() {
        return changedFields;
    }
}
