/*
 * Script runtime contract: evaluate an included file, invoke a function with arguments and
 * optional script parameters, read a result, run remote scripts, and reach a debug controller.
 * Because the engine is Closeable, its owner should close it when finished.
 */
package activitysupport;

import app.script.IncludeFile;

import java.io.Closeable;
import java.util.Map;

public interface ScriptEngine extends Closeable {
    Object invokeWithArgs(Object fn, Map scriptParams, Object... args);
    Object invoke(Object fn, Object... args);
    Object evaluateScript(Map scriptParams, IncludeFile includeFile);
    Object getResult();
    Object callRemote(String scriptType, String scriptSource, Map scriptParams, Map includeFiles);
    void initialize();
    void start();
    void reset();
    ScriptDebugController getDebugController();
}
