package app.data;

import com.pelvera.interfaces.IRuntimeObject;

import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import activitysupport.ExecutionContext;
import activitysupport.ResourceLoader;
import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import vbs.runtime.EvaluationStatement;
import vbs.runtime.StatementCompiler;
import vbs.runtime.ScriptScope;

/**
 * The script context of one VBScript run on one thread: the compiled main script, the include
 * scripts whose functions it may call (nested scripts), and a stack of scopes. The first scope
 * holds the script's own names (This, User, the connections, its variables); a function call adds
 * a scope for its parameters and locals (addRuntimeObject, the function being the scope's host)
 * and clear() drops it again when the call ends. Names not found in the running scope are looked
 * up in the script's scope (the parent scope).
 */
public class FooterHelper {
    public final ScriptRuntime2 runtime;
    public final ResourceLoader messages;
    public final Stack scopes = new Stack();
    public final Vector nestedScripts = new Vector();
    public EvaluationStatement mainScript;
    public EvaluationStatement currentStatement;
    public int state;

    public FooterHelper(final ScriptRuntime2 runtime) {
        this.runtime = runtime;
        // Runtime messages come from the runtime's localized texts.
        this.messages = new ResourceLoader() {
            @Override
            public String fetch(String location, String method) {
                return runtime.evaluate(location, method);
            }

            @Override
            public boolean loadStream(InputStream stream) {
                return false;
            }

            @Override
            public String getBaseUrl() {
                return null;
            }
        };
        scopes.push(new ScriptScope(null, messages));
    }

    /**
     * Compiles the script text, which then becomes the main script. A syntax error is logged to the
     * runtime's error and reported by returning false.
     */
    public boolean parse(String name, String source) {
        try {
            StatementCompiler compiler = new StatementCompiler(name, messages);
            compiler.append(source);
            EvaluationStatement script = compiler.compile();
            if (script == null) {
                return false;
            }
            setScript(script);
            return true;
        } catch (SourceLocatedException e) {
            runtime.log(-1, e.getMessage());
            return false;
        }
    }

    public EvaluationStatement getMainScript() {
        return mainScript;
    }

    public void setScript(EvaluationStatement script) {
        this.mainScript = script;
    }

    /** An include script whose functions the main script may call. */
    public void addItem(EvaluationStatement item) {
        nestedScripts.add(item);
    }

    public Vector getNestedScripts() {
        return nestedScripts;
    }

    /** The running scope: the innermost function call's, else the script's. */
    public ScriptScope getScope() {
        return (ScriptScope) scopes.peek();
    }

    /** The script's scope while a function runs, else null. */
    public ScriptScope getParentScope() {
        return scopes.size() > 1 ? (ScriptScope) scopes.firstElement() : null;
    }

    public ExecutionContext getExecutionContext() {
        return getScope();
    }

    /** Adds a named object (a variable, This, a connection) to the running scope. */
    public void addObject(IRuntimeObject object) {
        getScope().setResult(object);
    }

    /** Starts a call of the object (a script function): it gets a new scope of its own. */
    public void addRuntimeObject(IRuntimeObject object) {
        scopes.push(new ScriptScope(object, messages));
    }

    /** Ends the running function call and returns to the scope that called it. */
    public void clear() {
        if (scopes.size() > 1) {
            scopes.pop();
        }
    }

    public void dispose() {
        scopes.clear();
        nestedScripts.clear();
        mainScript = null;
        currentStatement = null;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /** The number of scopes: 1 in the script, one more for each function call under way. */
    public int getDepth() {
        return scopes.size();
    }

    public EvaluationStatement getCurrentStatement() {
        return currentStatement;
    }

    public void setCurrentStatement(EvaluationStatement statement) {
        this.currentStatement = statement;
    }

    /** The running scope, whose statement is the function it runs (none in the script's scope). */
    public ScriptScope getPrimary() {
        return getScope();
    }

    /** The script that runs on this context. */
    public EvaluationStatement getSecondary() {
        return currentStatement != null ? currentStatement : mainScript;
    }

    /** The line of the running function, else of the running script. */
    public int getCount() {
        EvaluationStatement statement = getScope().getStatement();
        if (statement == null) {
            statement = getSecondary();
        }
        return statement == null ? 0 : statement.getPriority();
    }
}
