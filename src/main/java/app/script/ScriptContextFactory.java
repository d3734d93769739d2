/*
 * Rhino context factory that resolves Java classes through this app's class loader. It reports
 * feature ids 4, 11 and 12 as enabled and leaves every other id to the default.
 */
package app.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class ScriptContextFactory extends ContextFactory
{
    public ScriptContextFactory()
    {
        initApplicationClassLoader(ScriptContextFactory.class.getClassLoader());
    }

    @Override
    protected boolean hasFeature(Context cx, int id) {
        if (id == 12 || id == 11) {
            return true;
        }
        switch (id) {
            case 4: return true;
            default:
                return super.hasFeature(cx,id);
        }
    }

}
