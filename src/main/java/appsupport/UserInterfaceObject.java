package appsupport;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

/**
 * The application's user interface object until the host sets its own (mainEntry sets
 * XoneGlobalUI): it has no screen, knows no member and does nothing when invoked.
 */
@ScriptAllowed
public class UserInterfaceObject implements IRuntimeObject {
    private final IXoneApp app;

    public UserInterfaceObject(IXoneApp app) {
        this.app = app;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] values) {
        return null;
    }

    @Override
    public String getName() {
        return "UserInterface";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object Invoke(String name, int cmd, Object[] args) {
        return null;
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        return null;
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    public IXoneApp getApp() {
        return app;
    }
}
