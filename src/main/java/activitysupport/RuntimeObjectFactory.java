package activitysupport;

import com.pelvera.interfaces.IRuntimeObject;

/**
 * Creates runtime objects from parameters or finds them by key.
 */
public interface RuntimeObjectFactory {
    IRuntimeObject createRuntimeObject(Object[] params);

    IRuntimeObject getRuntimeObject(String objectKey);

    IRuntimeObject lookupRuntimeObject(String objectKey);

    /** A new object of the named type. */
    default IRuntimeObject createObject(String typeName) {
        return createRuntimeObject(new Object[] {typeName});
    }

    /** The reserved (built-in) object of that name. */
    default IRuntimeObject getReservedObject(String name) {
        return getRuntimeObject(name);
    }
}
