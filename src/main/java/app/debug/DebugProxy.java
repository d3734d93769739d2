/*
 * Bridges a debug session and the Rhino runtime through one class that plays three roles, chosen
 * by type. On each new Context, a LISTEN instance installs a fresh DEBUG instance with its own
 * DebugContextData and switches the Context to interpreted mode that generates debug information.
 * That DEBUG instance hands Rhino a DebugFrame for each function the session knows and registers
 * each compiled top-level script. A request instance gets its inputs in target and key, runs
 * through execute, and leaves its answer in text, result or results for the caller.
 */
package app.debug;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * Connects a DebugSession to Rhino. The type picks the role: LISTEN is registered on the context
 * factory and installs a DEBUG proxy on every new Context; DEBUG is Rhino's Debugger for that
 * Context; the other types run one request on a Context of the session's factory (execute).
 */
public final class DebugProxy implements ContextAction<Object>, ContextFactory.Listener, Debugger {
    /**
     * Role codes; each callback throws Kit.codeBug when it is called on an instance of the wrong
     * role.
     */
    public static final int DEBUG = 0;
    public static final int LISTEN = 1;
    public static final int OBJECT_TO_STRING = 5;
    public static final int OBJECT_PROPERTY = 6;
    public static final int OBJECT_IDS = 7;

    private final DebugSession session;
    private final int type;
    /**
     * Request inputs, set before execute; run reads target and, for OBJECT_PROPERTY, also key.
     */
    private Object target;
    private Object key;
    private String text;
    /**
     * Request outputs written by run; each type fills only its own field, so the other fields keep
     * their earlier values.
     */
    private Object result;
    private Object[] results;

    public DebugProxy(DebugSession session, int type) {
        this.session = session;
        this.type = type;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public Object getResult() {
        return result;
    }

    public Object[] getResults() {
        return results;
    }

    /** Runs this request on a Context of the session's factory. */
    public void execute() {
        session.getFrameSource().call(this);
    }

    @Override
    public Object run(Context cx) {
        switch (type) {
            case OBJECT_TO_STRING:
                // Undefined, null and call activation objects get fixed labels; any other value
                // goes through Rhino's own string conversion.
                if (target == Undefined.instance) {
                    text = "undefined";
                } else if (target == null) {
                    text = "null";
                } else if (target instanceof NativeCall) {
                    text = "[object Call]";
                } else {
                    text = Context.toString(target);
                }
                break;
            case OBJECT_PROPERTY:
                result = session.getScopeProperty(cx, target, key);
                break;
            case OBJECT_IDS:
                results = session.getPropertyIds(cx, target);
                break;
            default:
                throw Kit.codeBug();
        }
        // The answer is returned through the fields, not through the ContextAction's return value.
        return null;
    }

    @Override
    public void contextCreated(Context cx) {
        if (type != LISTEN) {
            throw Kit.codeBug();
        }
        cx.setDebugger(new DebugProxy(session, DEBUG), new DebugContextData());
        cx.setGeneratingDebug(true);
        // The interpreter reports line changes; compiled classes do not.
        cx.setOptimizationLevel(-1);
    }

    @Override
    public void contextReleased(Context cx) {
        if (type != LISTEN) {
            throw Kit.codeBug();
        }
    }

    @Override
    public org.mozilla.javascript.debug.DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
        if (type != DEBUG) {
            throw Kit.codeBug();
        }
        FunctionSource item = session.getOrCreateScript(fnOrScript);
        // Returning null tells Rhino that no debug activity is expected for this function.
        if (item == null) {
            return null;
        }
        return new DebugFrame(cx, session, item);
    }

    @Override
    public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
        if (type != DEBUG) {
            throw Kit.codeBug();
        }
        // Only top-level compilations are registered with their source; calls for nested functions
        // are ignored.
        if (!fnOrScript.isTopLevel()) {
            return;
        }
        session.registerScript(fnOrScript, source);
    }
}
