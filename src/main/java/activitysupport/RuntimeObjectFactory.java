package activitysupport;

import com.pelvera.interfaces.IRuntimeObject;

/**
 * Creates runtime objects from parameters or finds them by key.
 */
public interface RuntimeObjectFactory {
    IRuntimeObject createRuntimeObject(Object[] params);

    IRuntimeObject getRuntimeObject(String objectKey);

    IRuntimeObject lookupRuntimeObject(String objectKey);
}
