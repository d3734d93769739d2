/*
 * Looks up getInstance(Context) on a class named only by a string, invokes it with the given
 * context, and casts the result to ReplicaFilesManager.
 */
package activitysupport;

import android.content.Context;

import helpers.ReflectionUtils;
import com.pelvera.interfaces.ReplicaFilesManager;

public abstract class ReplicaFilesHelper {

    public static ReplicaFilesManager getFilesManager(Context context)
    {
        // Because the class is reached by name alone, this code compiles without it, and a result
        // of another type fails the cast with ClassCastException.
        return (ReplicaFilesManager) ReflectionUtils.invokeMethod(ReflectionUtils.getMethod(
                "com.pelvera.replicator.helpers.DatabaseFilesHelper",
                "getInstance",
                new Class[] { Context.class }
        ), new Object[] { context });
    }
}
