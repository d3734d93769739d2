package activitysupport;

import com.pelvera.interfaces.IRuntimeObject;

/**
 * Script runtime services: call stack, object lookup, evaluation, logging and debugging.
 */
public interface ScriptRuntime2
{
    void setAttributes(String arg, int[] attributes);

    void setState(int state);

    void clearState();

    RuntimeObjectFactory getCallStack();

    IRuntimeObject findRuntimeObject(String objectName, int modifier);

    void addObject(IRuntimeObject ret);

    String evaluate(final String strVariableName, String strAttr);

    ContentProvider2 getScope2();

    ExecutionContext getScope();

    String getSourceName();

    void log(int operation, String message);

    int getDepth();

    ScriptDebugger getDebugger();

    ExecutionContext getExecutionContext();
}
