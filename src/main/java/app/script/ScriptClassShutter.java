package app.script;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.g_2;

/**
 * Class shutter protects Java native classes from being seen
 * and manipulated from JavaScript.
 *
 * Only classes annotated with ScriptAllowed are visible.
 */
public class ScriptClassShutter implements g_2
{
    /**
     * Visibility depends only on the ScriptAllowed annotation; the class name and package are not
     * checked.
     */
    @Override
    public boolean a(Class cls)
    {
        ScriptAllowed sa = (ScriptAllowed)cls.getAnnotation(ScriptAllowed.class);
        return (sa != null);
    }
}
