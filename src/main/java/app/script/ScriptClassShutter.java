package app.script;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.ClassShutter;

/**
 * Class shutter protects Java native classes from being seen
 * and manipulated from JavaScript.
 *
 * Only classes annotated with ScriptAllowed are visible.
 */
public class ScriptClassShutter implements ClassShutter
{
    /**
     * Visibility depends only on the ScriptAllowed annotation; the class name and package are not
     * checked.
     */
    @Override
    public boolean visibleToScripts(String fullClassName)
    {
        Class cls;
        try {
            cls = Class.forName(fullClassName, false, ScriptClassShutter.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
        ScriptAllowed sa = (ScriptAllowed)cls.getAnnotation(ScriptAllowed.class);
        return (sa != null);
    }
}
