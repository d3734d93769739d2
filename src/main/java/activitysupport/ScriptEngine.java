package activitysupport;

import app.script.IncludeFile;

import java.io.Closeable;
import java.util.Map;

/**
 * Extends Closeable, so close may throw IOException and fits try-with-resources.
 */
public interface ScriptEngine extends Closeable {
    Object invokeWithArgs(Object target, Map attrs, Object... args);
    Object invoke(Object target, Object... args);
    Object evaluateScript(Map refs, IncludeFile script);
    Object getResult();
    Object callRemote(String target, String method, Map data, Map attrs);
    void initialize();
    void start();
    void reset();
    ScriptDebugController getDebugController();
}
