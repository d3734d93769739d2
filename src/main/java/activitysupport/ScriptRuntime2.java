/*
 * The accessors and hooks a script runtime exposes: state and attribute setting, object lookup and
 * registration, message evaluation with a default, scopes, the call stack, logging, depth, a
 * debugger and an execution context.
 */
package activitysupport;

import com.pelvera.interfaces.IRuntimeObject;

public interface ScriptRuntime2
{
    void setAttributes(String name, int[] attributes);

    void setState(int state);

    void clearState();

    RuntimeObjectFactory getCallStack();

    IRuntimeObject findRuntimeObject(String objectName, int modifier);

    void addObject(IRuntimeObject object);

    String evaluate(final String message, String defaultValue);

    ContentProvider2 getScope2();

    ExecutionContext getScope();

    String getSourceName();

    void log(int operation, String message);

    int getDepth();

    ScriptDebugger getDebugger();

    ExecutionContext getExecutionContext();
}
