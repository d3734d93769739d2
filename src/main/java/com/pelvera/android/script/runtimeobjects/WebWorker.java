/*
 * Runs a script callback on a background executor and returns a future wrapper for its result.
 * Executors are kept by name in a static map shared by all workers. setExecutor creates one with a
 * chosen pool size, and start creates a one-thread executor when none exists for the name. While a
 * callback runs, the global "self" is swapped for the worker's object and later restored, using
 * static state guarded by a lock on the executor map. A worker is built by calling the object with
 * a callback function or an options object, or by using setCallback, setExecutor and
 * setSelfObject, and is then run with start.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptObjectUtils;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

@ScriptAllowed
@Keep
public final class WebWorker extends BaseFunction implements IRuntimeObject {
    private static final String DEFAULT_EXECUTOR_NAME = "default";
    /**
     * Named executors are kept for the life of the process; the map also serves as the lock for
     * the self-swapping state below.
     */
    private static final Map<String, ExecutorService> mapExecutors = new ConcurrentHashMap<>();
    /**
     * Worker tasks running now, the global "self" from before the first of them and the value
     * that the last of them to start put there.
     */
    private static int runningTasks;
    private static Object selfBackup, selfSwapped;

    @Nullable
    private Object jsCallback;

    @Nullable
    private IXoneObject selfObject;

    /**
     * Starts as "default", so start works without setExecutor and creates a one-thread executor
     * under that name.
     */
    private String sExecutor = DEFAULT_EXECUTOR_NAME;

    public WebWorker() {
        XOneJavascript.addFunctions(this);
    }

    private static int getPoolSize(ExecutorService executor) {
        // Executors.newSingleThreadExecutor returns a wrapper rather than a ThreadPoolExecutor, so
        // such executors report size 1 here, matching the requested size of 1.
        return executor instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor) executor).getCorePoolSize() : 1;
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null)
            return null;

        Object obj = scope.get("self");
        return obj instanceof IXoneObject ? (IXoneObject) obj : null;
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        return null;
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        throw new UnsupportedOperationException("This object is not available on VBScript");
    }

    @Override
    public Object call(Context ctx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // A callback function is used directly, and an options object supplies the callback and an
        // optional executor name.
        WebWorker worker = new WebWorker();

        if (args == null || args.length == 0)
            return new WebWorker();

        Object argCallback = args[0];
        String strExecutor = DEFAULT_EXECUTOR_NAME;

        if (argCallback == null) {
            throw new IllegalArgumentException("WebWorker(): Empty argument");
        }
        else if (argCallback instanceof Function) {
            argCallback = args[0];
        }
        else if (argCallback instanceof NativeObject) {
            NativeObject options = (NativeObject) argCallback;
            // A missing callback key gives null, which setCallback rejects with
            // IllegalArgumentException.
            argCallback = ScriptObjectUtils.getValue(options, "callback", null);
            strExecutor = ScriptObjectUtils.getString(options, "executor", DEFAULT_EXECUTOR_NAME);
        }
        else {
            throw new IllegalArgumentException("WebWorker(): Invalid argument of type " + args[0].getClass().getSimpleName());
        }

        worker.setCallback(argCallback);
        // Applies the executor with the default pool size of 1, so naming an existing multi-thread
        // executor in the options throws.
        worker.setExecutor(strExecutor);
        return worker;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "WebWorker";
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @ScriptAllowed
    public WebWorker setCallback(Object... args) {
        final String method = "SetCallback";

        Utils.checkArgsNotNull(method, args);
        Utils.checkArgCount(method, args, 1);

        jsCallback = args[0];
        if (jsCallback == null)
            throw new IllegalArgumentException(method + "(): Empty callback argument");

        return this;
    }

    @ScriptAllowed
    public WebWorker setExecutor(Object... args) {
        final String method = "SetExecutor";
        Utils.checkArgsNotNull(method, args);
        Utils.checkArgRange(method, args, 1, 2);

        sExecutor = StringUtils.asString(args[0], null);
        if (TextUtils.isEmpty(sExecutor))
            throw new IllegalArgumentException(method + "(): Empty executor argument");

        // Size defaults to 1. For example, SetExecutor("io", 4) creates a four-thread pool, and a
        // later SetExecutor("io") compares 1 with 4 and throws.
        int poolSize = args.length > 1 ? NumberUtils.toInt(args[1], 1) : 1;
        ExecutorService executor = mapExecutors.get(sExecutor);
        if (executor == null) {
            executor = poolSize == 1 ? Executors.newSingleThreadExecutor() : Executors.newFixedThreadPool(poolSize);
            mapExecutors.put(sExecutor, executor);
        }
        else if (getPoolSize(executor) != poolSize) {
            throw new IllegalStateException(method + "(): Cannot change thread pool size after instantiation");
        }

        return this;
    }

    @ScriptAllowed
    public WebWorker setSelfObject(Object... args) {
        final String method = "SetSelfObject";

        Utils.checkArgsNotNull(method, args);
        Utils.checkArgCount(method, args, 1);

        Object arg = args[0];
        // Must be a data object; it replaces the global "self" while this worker's callback runs.
        if (!(arg instanceof IXoneObject))
            throw new IllegalArgumentException(method + "(): Argument must be a DataObject instance");

        this.selfObject = (IXoneObject) arg;
        return this;
    }

    @ScriptAllowed
    public FutureScriptWrapper<?> start() {
        final String method = "Start";

        // Both checks run on the caller's thread, so misuse fails before anything is queued.
        if (jsCallback == null)
            throw new IllegalStateException(method + "(): You must call setCallback() first");

        if (TextUtils.isEmpty(sExecutor))
            throw new IllegalStateException(method + "(): You must call setExecutor() first");

        ExecutorService executor = mapExecutors.get(sExecutor);
        // The default name, or any name not yet registered, gets a single-thread executor here.
        if (executor == null)
            mapExecutors.put(sExecutor, (executor = Executors.newSingleThreadExecutor()));

        // Resolved on the caller's thread when start is called, not when the task runs, and falls
        // back to the current global "self".
        final IXoneObject taskSelf = selfObject != null ? selfObject : getSelfObject();

        Future<?> future = executor.submit(() -> {
            // Mock "self" variable so we pass the selfObject correctly
            ScriptableObject scope = XOneJavascript.getGlobalScope();
            // Without a global scope there is no "self" to swap, so the callback simply runs.
            if (scope == null)
                return XOneJavascript.callObject(jsCallback);

            // Swaps "self" for this worker's object only while the callback runs. Tasks that
            // overlap share the value from before the first of them, and the last one to end
            // restores it in the finally block, even if its callback throws, unless a script has
            // set another "self" meanwhile.
            synchronized (mapExecutors) {
                // Example: A then B start; A saves the original and B's object is now in "self".
                // When A ends the count drops to 1, so nothing is restored. When B ends it reaches
                // 0, and the original returns if "self" still holds B's object.
                if (runningTasks++ == 0)
                    selfBackup = ScriptableObject.getProperty(scope, "self");
                ScriptableObject.putProperty(scope, "self", selfSwapped = taskSelf);
            }
            try {
                return XOneJavascript.callObject(jsCallback);
            }
            finally {
                synchronized (mapExecutors) {
                    if (--runningTasks == 0 && ScriptableObject.getProperty(scope, "self") == selfSwapped)
                        ScriptableObject.putProperty(scope, "self", selfBackup);
                }
            }
        });

        // The callback's return value becomes the result of the wrapped future.
        return new FutureScriptWrapper<>(future);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // Reports only whether a callback is set, not the executor or self object.
        StringBuilder builder = new StringBuilder();
        builder.append("WebWorker ");
        if (jsCallback == null) {
            builder.append("(callback not set)");
        }
        else {
            builder.append("(callback)");
        }
        return builder.toString();
    }
}
