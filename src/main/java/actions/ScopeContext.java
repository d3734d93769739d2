package actions;

import com.pelvera.interfaces.IXoneObject;

/**
 * The object from which a chain of actions or rules started: rules and actions that name a scope
 * are resolved from it (XoneDataObject.resolveScope).
 */
public class ScopeContext {
    private final IXoneObject origin;

    public ScopeContext(IXoneObject origin) {
        this.origin = origin;
    }

    public IXoneObject getOrigin() {
        return origin;
    }
}
