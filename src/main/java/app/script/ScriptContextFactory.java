package app.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.p_2;

public class ScriptContextFactory extends p_2
{
    public ScriptContextFactory()
    {
        n(ScriptContextFactory.class.getClassLoader());
    }

    /**
     * Ids 4, 11 and 12 always answer true; any other id defers to the base class.
     */
    @Override
    public boolean m(Context cx, int id) {
        if (id == 12 || id == 11) {
            return true;
        }
        switch (id) {
            case 4: return true;
            default:
                return super.m(cx,id);
        }
    }

}
