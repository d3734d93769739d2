package activitysupport;

import java.util.Map;

import vbs.runtime.RendererOwner;

/**
 * A compiled script or script function as the runtime and the debugger see it: its name, its
 * formal parameters by name, in order, and the block that owns it.
 */
public interface ScriptMethod {
    String getName();

    Map getParams();

    boolean isOwned();

    RendererOwner getOwner();

    /** True when the method takes exactly count parameters. */
    default boolean hasParamCount(int count) {
        return getParams().size() == count;
    }
}
