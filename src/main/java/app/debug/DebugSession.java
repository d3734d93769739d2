/*
 * Connects a Rhino script runtime to debugging listeners: it keeps loaded script sources and
 * breakpoints, suspends the script thread at stop points, steps or exceptions, and answers queued
 * requests while suspended. A pause runs through enterDebugLoop, which claims pausedContext under
 * stopLock, reports the stop to every registered JsonCallback, queues locals and globals requests
 * and drains them on a new thread. While paused the context is marked not evaluable, so
 * evalWhilePaused on that thread passes expressions through fields guarded by evalLock, and the
 * script thread runs them with evalInFrame and hands back the text. Step and resume calls set
 * pendingAction on the same lock to end the wait. Breakpoint line lists and listeners live in
 * static maps shared by every session and are re-applied to each script record when it is
 * registered.
 */
package app.debug;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import util.JsonUtils;

import app.script.ScriptObjectUtils;

import org.mozilla.javascript.debug.Debugger;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.DebuggableObject;

import errors.ExceptionWrapper;

import exceptions.ScriptAbortException;

import org.mozilla.javascript.ObjArray;

import org.mozilla.javascript.tools.debugger.SourceProvider;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;

import activitysupport.AppContext;
import activitysupport.JsonCallback;
import activitysupport.ResourceLoader2;
import activitysupport.ScriptDebugController;
import activitysupport.StepAction;

public final class DebugSession implements ScriptDebugController {
    /**
     * Static, so shared by every DebugSession: maps a script name to the BreakpointList of line
     * numbers in the caller's numbering, re-applied with a +1 offset whenever a script of that
     * name is registered.
     */
    public static final Map breakpointsByScript = new ConcurrentHashMap();
    /**
     * Static map from a listener key to a JsonCallback; each pause event and each handled reply
     * goes to every value, and addListener with an existing key replaces the earlier callback.
     */
    public static final Map messageListeners = new ConcurrentHashMap();
    public final AppContext host;
    public boolean active;
    /**
     * Factory this session listens on; set by attach and cleared together with frameListener by
     * detachFrameListener.
     */
    public ContextFactory frameSource;
    public DebugProxy frameListener;
    /**
     * Frame of the most recent pause, kept so flushMessages can process queued requests after
     * notifyPaused has returned.
     */
    public DebugFrame lastStopFrame;
    /**
     * Set by requestStop from another thread and cleared by breakAt when the pause begins;
     * volatile so the script thread sees the write.
     */
    public volatile boolean stopRequested;
    /**
     * Gates onException; when false, thrown exceptions never pause the script.
     */
    public boolean breakOnException;
    public boolean interrupted;
    /**
     * Written under evalLock by step or resume and read by the paused thread to decide when to
     * leave its wait loop.
     */
    public volatile StepAction pendingAction;
    /**
     * Non-null while a thread is inside enterDebugLoop; guarded by stopLock so a second thread
     * reaching a pause waits until the first resumes.
     */
    public volatile DebugContextData pausedContext;
    /**
     * Index of the frame evalWhilePaused evaluates in; -1 until a pause sets it, and
     * handleMessages resets it to 0 before each inspect or eval.
     */
    public int evalDepth;
    /**
     * Monitor for the hand-off between the paused script thread and threads that submit an
     * expression or a step action; guards evaluating, evalExpression, evalFrame and evalResult.
     */
    public final Object evalLock;
    /**
     * True only while the paused thread is waiting in enterDebugLoop, which tells evalWhilePaused
     * that a submitted expression will be picked up.
     */
    public boolean evaluating;
    public DebugFrame evalFrame;
    /**
     * Non-null means a request is pending; the paused thread clears it after evaluating, which is
     * the signal the requester waits for.
     */
    public String evalExpression;
    public String evalResult;
    /**
     * Script records keyed by normalized source name.
     */
    public final Map scriptsByName;
    /**
     * Function name to FunctionSource; a later function with the same name replaces the earlier
     * entry.
     */
    public final Map breakpointsByName;
    /**
     * Keyed by DebuggableScript node, so a running function can be mapped to its record without
     * comparing names.
     */
    public final Map breakpointsByLocation;
    public final Object stopLock;
    /**
     * Requests waiting for handleMessages; a concurrent queue because postMessage, clearMessages
     * and the handling thread run on different threads.
     */
    public final Queue pendingMessages;

    /**
     * Builds one {name, lineNumber, url} object per frame of the frame's context, in getFrame
     * index order; a null frame, a null context or any exception yields an empty array so the
     * pause report still goes out.
     */
    public static JSONArray buildCallStackJson(DebugFrame currentFrame) {
        try {
            if (currentFrame == null) {
                return new JSONArray();
            } else {
                DebugContextData ctx = currentFrame.getState();
                if (ctx == null) {
                    return new JSONArray();
                } else {
                    int frameCount = ctx.getFrameCount();
                    JSONArray callStack = new JSONArray();

                    for (int i = 0; i < frameCount; ++i) {
                        DebugFrame stackFrame = ctx.getFrame(i);
                        JSONObject obj = new JSONObject();
                        String name = stackFrame.getFunctionNameOrEmpty();
                        int line = stackFrame.getLineNumber();
                        String url = stackFrame.getSourceUrlOrEmpty();
                        obj.put("name", name);
                        obj.put("lineNumber", line);
                        obj.put("url", url);
                        JsonUtils.addToArray(callStack, obj);
                    }

                    return callStack;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Depth-first preorder walk adding each node before its nested functions, so a script with
     * functions f (containing g) and h gives [script, f, g, h]; the list is appended to, not
     * cleared.
     */
    public static void collectFrames(DebuggableScript p, ObjArray list) {
        list.add(p);
        int count = p.getFunctionCount();

        for (int i = 0; i != count; ++i) {
            DebuggableScript child = p.getFunction(i);
            collectFrames(child, list);
        }

    }

    /**
     * Evaluates expr with the frame's activation as scope and its this object. The Context's
     * debugger is detached and interpretive mode forced (level -1) so the evaluation raises no
     * debugger callbacks; the finally block restores all three settings whatever happens. An
     * undefined value gives "", an exception gives its message, and a null message becomes "null".
     */
    public static String evalInFrame(Context cx, DebugFrame frame, String expr) {
        String result = "";
        Debugger savedDebugger = cx.getDebugger();
        Object savedData = cx.getDebuggerContextData();
        int savedLevel = cx.getOptimizationLevel();
        cx.setDebugger(null, null);
        cx.setOptimizationLevel(-1);
        cx.setGeneratingDebug(false);

        try {
            Callable callable = (Callable) cx.compileString(expr, "", 0, null);
            Object value = callable.call(cx, frame.getActivation(), frame.getThisObject(), ScriptRuntime.emptyArgs);
            if (value != Undefined.instance) {
                result = ScriptRuntime.toString(value);
            }
        } catch (Exception e) {
            result = e.getMessage();
        } finally {
            cx.setGeneratingDebug(true);
            cx.setOptimizationLevel(savedLevel);
            cx.setDebugger(savedDebugger, savedData);
        }

        return result == null ? "null" : result;
    }

    /**
     * Turns a top-level script tree into an array in collectFrames order; registerScript pairs
     * index j of this array with function j of the ScriptSource built from it.
     */
    public static DebuggableScript[] flattenFrames(DebuggableScript top) {
        ObjArray list = new ObjArray();
        collectFrames(top, list);
        DebuggableScript[] result = new DebuggableScript[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Starts detached and not paused; evalDepth -1 means no frame is selected for evaluation yet.
     */
    public DebugSession(AppContext host) {
        super();
        scriptsByName = Collections.synchronizedMap(new HashMap());
        breakpointsByName = Collections.synchronizedMap(new HashMap());
        breakpointsByLocation = Collections.synchronizedMap(new HashMap());
        evalDepth = -1;
        evalLock = new Object();
        stopLock = new Object();
        pendingMessages = new ConcurrentLinkedQueue();
        this.host = host;
    }

    public boolean isActive() {
        return this.active;
    }

    public ContextFactory getFrameSource() {
        return this.frameSource;
    }

    // Loads and registers the script's source on first use, then returns the record for the given frame.
    public FunctionSource getOrCreateScript(DebuggableScript frame) {
        // Fast path: a node already registered maps straight to its record.
        FunctionSource breakpoint = this.getBreakpointForScript(frame);
        if (breakpoint != null) {
            return breakpoint;
        } else {
            String source = this.normalizeSourceName(frame);
            ScriptSource record = this.getScript(source);
            // The name already has a record but this node isn't mapped in it, so null is returned
            // rather than loading the source a second time.
            if (record != null) {
                return null;
            } else if (frame.isFunction()) {
                return null;
            } else {
                String text = this.readSource(source);
                // No readable source (no host, empty name or no asset) leaves the script
                // unregistered.
                if (text == null) {
                    return null;
                } else {
                    DebuggableScript root = frame;

                    // Climbs to the root because registerScript accepts only a top-level tree; the
                    // lookup afterwards finds frame because registration maps every node of the
                    // tree.
                    while (true) {
                        DebuggableScript parent = root.getParent();
                        if (parent == null) {
                            this.registerScript(root, text);
                            return this.getBreakpointForScript(frame);
                        }

                        root = parent;
                    }
                }
            }
        }
    }

    // Collapses "#<digits>(eval)" markers into "(eval)"; scripts without a name map to "<stdin>".
    public final String normalizeSourceName(DebuggableScript frame) {
        String sourceName = frame.getSourceName();
        String result;
        if (sourceName != null) {
            StringBuilder sourceNameBuffer = null;
            int cursor = 0;
            int length = sourceName.length();

            while (true) {
                // 35 is the '#' character.
                int hashMarkPos = sourceName.indexOf(35, cursor);
                if (hashMarkPos < 0) {
                    break;
                }

                int posAfterSharp = hashMarkPos + 1;
                int nDigits = posAfterSharp;

                // Advances nDigits past consecutive ASCII digits after the '#'.
                while (nDigits != length) {
                    char c = sourceName.charAt(nDigits);
                    if ('0' > c || c > '9') {
                        break;
                    }

                    ++nDigits;
                }

                String substitute = null;
                // A '#' with no digits, or digits not followed by "(eval)", ends the scan, and
                // that '#' and everything after it are copied unchanged. Example:
                // "app.js#12(eval)" has '#' at 6, digits end at 9, "(eval)" matches there, cursor
                // becomes 15 and the result is "app.js(eval)".
                if (nDigits != posAfterSharp) {
                    String evalStr = "(eval)";
                    if (evalStr.regionMatches(0, sourceName, nDigits, evalStr.length())) {
                        cursor = nDigits + evalStr.length();
                        substitute = evalStr;
                    }
                }

                if (substitute == null) {
                    break;
                }

                // The buffer is created lazily, so names with no marker are returned as the same
                // string without copying.
                if (sourceNameBuffer == null) {
                    sourceNameBuffer = new StringBuilder();
                    sourceNameBuffer.append(sourceName.substring(0, hashMarkPos));
                }

                sourceNameBuffer.append(substitute);
            }

            if (sourceNameBuffer != null) {
                // Appends the unprocessed tail from cursor, i.e. after the last replaced marker.
                if (cursor != length) {
                    sourceNameBuffer.append(sourceName.substring(cursor));
                }

                sourceName = sourceNameBuffer.toString();
            }

            result = sourceName;
        } else {
            result = "<stdin>";
        }

        return result;
    }

    /**
     * Delegates to a DebugProxy task built for this session with the value as target and returns
     * its result array.
     */
    public Object[] describeValue(Object value) {
        DebugProxy task = new DebugProxy(this, 7);
        task.setTarget(value);
        task.execute();
        return task.getResults();
    }

    /**
     * Lists a scriptable's ids, using getAllIds when it is a DebuggableObject, and prepends
     * "__proto__" and "__parent__" when those links exist, in that order. Example: ids [a, b] with
     * both links give ["__proto__", "__parent__", "a", "b"]; with only a parent, ["__parent__",
     * "a", "b"]. Non-scriptables and undefined give an empty array.
     */
    public Object[] getPropertyIds(Context cx, Object value) {
        if (value instanceof Scriptable && value != Undefined.instance) {
            Scriptable obj = (Scriptable) value;
            Object[] result;
            if (obj instanceof DebuggableObject) {
                result = ((DebuggableObject) obj).getAllIds();
            } else {
                result = obj.getIds();
            }

            Object proto = obj.getPrototype();
            Object parent = obj.getParentScope();
            int extra = 0;
            if (proto != null) {
                extra = 1;
            }

            if (parent != null) {
                ++extra;
            }

            if (extra != 0) {
                Object[] combined = new Object[extra + result.length];
                // Real ids are shifted right by extra so the pseudo-ids fill the leading slots.
                System.arraycopy(result, 0, combined, extra, result.length);
                int offset = 0;
                if (proto != null) {
                    combined[offset] = "__proto__";
                    offset = 1;
                }

                if (parent != null) {
                    combined[offset] = "__parent__";
                }

                result = combined;
            }

            return result;
        } else {
            return Context.emptyArgs;
        }
    }

    /**
     * Runs a DebugProxy task with the value as target and propertyId as key, and returns its
     * single result.
     */
    public Object readProperty(Object value, Object propertyId) {
        DebugProxy task = new DebugProxy(this, 6);
        task.setTarget(value);
        task.setKey(propertyId);
        task.execute();
        return task.getResult();
    }

    /**
     * Resolves one id as produced by getPropertyIds: "this" returns the object itself, the two
     * pseudo-ids follow the parent-scope and prototype links, and other strings read a named
     * property. Ids that are not strings must be Integer indexes. Missing properties come back as
     * undefined, as does a ScriptAbortException during a named read.
     */
    public Object getScopeProperty(Context cx, Object value, Object id) {
        Scriptable scriptable = (Scriptable) value;
        Object result = scriptable;
        if (id instanceof String) {
            String name = (String) id;
            switch (name) {
                case "this":
                    break;
                default:
                    try {
                        result = ScriptableObject.getProperty(scriptable, name);
                    } catch (ScriptAbortException e) {
                        result = Undefined.instance;
                    }

                    if (result == Scriptable.NOT_FOUND) {
                        result = Undefined.instance;
                    }
                    break;
                case "__parent__":
                    result = scriptable.getParentScope();
                    break;
                case "__proto__":
                    result = scriptable.getPrototype();
            }
        } else {
            result = ScriptableObject.getProperty(scriptable, (Integer) id);
            if (result == Scriptable.NOT_FOUND) {
                result = Undefined.instance;
            }
        }

        return result;
    }

    public SourceProvider getCurrentLocation() {
        return null;
    }

    /**
     * Clears the pending stop request, then pauses with no exception.
     */
    public void breakAt(DebugFrame frame, Context cx) {
        this.stopRequested = false;
        this.enterDebugLoop(cx, frame, null);
    }

    /**
     * Pauses at most once per throwable per context: the exception is stored after the pause, so
     * when the same throwable is reported again for that context the comparison skips it.
     */
    public void onException(Context cx, Throwable ex, DebugFrame frame) {
        if (this.breakOnException) {
            DebugContextData ctx = frame.getState();
            if (ctx.getException() != ex) {
                this.enterDebugLoop(cx, frame, ex);
                ctx.setException(ex);
            }
        }

    }

    // Suspends the script thread until a step action arrives, running queued evaluations in the meantime.
    public final void enterDebugLoop(Context cx, DebugFrame frame, Throwable exception) {
        // Marks the context not evaluable so evalWhilePaused on other threads hands expressions to
        // this thread instead of evaluating directly.
        DebugContextData ctx = frame.getState();
        ctx.setEvaluable(false);
        // Only one context may be paused at a time; a second thread blocks here until the first
        // leaves and notifyAll wakes it. An interrupt while waiting abandons the pause.
        synchronized (this.stopLock) {
            while (this.pausedContext != null) {
                try {
                    this.stopLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }

            this.pausedContext = ctx;
        }

        // Re-read after leaving stopLock; null here would mean another thread cleared it, which is
        // treated as an internal error.
        if (this.pausedContext == null) {
            throw Kit.codeBug();
        } else {
            try {
                // Selects the frame evalWhilePaused evaluates in, e.g. a context depth of 3 gives
                // index 2.
                this.evalDepth = ctx.getDepth() - 1;
                String threadName = Thread.currentThread().toString();
                String msg = exception == null ? null : exception.toString();
                StepAction action = null;
                // evalLock stays held until wait releases it, so a handler thread started by
                // notifyPaused cannot submit an expression or action before this thread is
                // waiting, and no notify is lost.
                synchronized (this.evalLock) {
                    // A pause entered while another is still in its wait loop would break the
                    // hand-off, so it is an internal error.
                    if (this.evaluating) {
                        throw Kit.codeBug();
                    }

                    this.evaluating = true;
                    // Clears leftovers from a previous pause so a stale expression or action
                    // doesn't end this wait at once.
                    this.evalExpression = null;
                    this.pendingAction = null;
                    this.notifyPaused(frame, threadName, msg);

                    try {
                        // Each wake-up either runs one submitted expression and keeps waiting, or
                        // ends the wait when an action has arrived; a wake-up with neither waits
                        // again. An interrupt restores the flag and resumes with no action.
                        while (true) {
                            try {
                                this.evalLock.wait();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }

                            if (this.evalExpression != null) {
                                this.evalResult = null;

                                // The finally clears the request and notifies even if evaluation
                                // throws, so the requesting thread stops waiting; evalResult then
                                // stays null.
                                try {
                                    this.evalResult = evalInFrame(cx, this.evalFrame, this.evalExpression);
                                } finally {
                                    this.evalExpression = null;
                                    this.evalFrame = null;
                                    this.evalLock.notify();
                                }
                            } else if (this.pendingAction != null) {
                                action = this.pendingAction;
                                break;
                            }
                        }
                    } finally {
                        // Reset on every exit path so evalWhilePaused stops handing over
                        // expressions once this thread has left.
                        this.evaluating = false;
                    }
                }

                // StepOver records the current depth as step depth, StepInto uses -1, and StepOut
                // one level shallower, e.g. depth 4 gives 3; StepOut at depth 1 or less returns
                // without stepping. Go matches no case, so the script simply runs on.
                if (action != null) {
                    switch (action) {
                        case StepOver:
                            ctx.setStepping(true);
                            ctx.setStepDepth(ctx.getDepth());
                            break;
                        case StepInto:
                            ctx.setStepping(true);
                            ctx.setStepDepth(-1);
                            break;
                        case StepOut:
                            if (ctx.getDepth() <= 1) {
                                return;
                            }

                            ctx.setStepping(true);
                            ctx.setStepDepth(ctx.getDepth() - 1);
                    }
                }

            } finally {
                // Runs on every exit, including the early StepOut return and exceptions; notifyAll
                // wakes every thread queued to pause.
                synchronized (this.stopLock) {
                    this.pausedContext = null;
                    this.stopLock.notifyAll();
                }

            }

        }
    }

    /**
     * An exception ends the drain early; messages not yet polled stay queued for the next
     * dispatch, and the error is printed rather than rethrown.
     */
    public final void processPendingMessages(DebugFrame frame) {
        try {
            this.handleMessages(frame);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads a script's source through the host, which is cast to ResourceLoader2 and asked to
     * decrypt when the app's setting says files are encrypted; returns null when there is no host,
     * the name is empty or no stream is opened, and wraps open or read failures with
     * ExceptionWrapper.
     */
    public final String readSource(String scriptName) {
        if (this.host == null) {
            return null;
        } else if (TextUtils.isEmpty(scriptName)) {
            return null;
        } else {
            InputStream is = null;

            try {
                is = ((ResourceLoader2) this.host).openAsset(scriptName, this.host.getXoneApp().isEncryptFiles());
            } catch (Exception e) {
                throw ExceptionWrapper.wrap(e);
            }

            if (is == null) {
                Utils.closeQuietly(is);
                return null;
            } else {
                try {
                    // Decoded as UTF-8; the finally closes the stream whether reading succeeds or
                    // not.
                    return Utils.readStreamString(is, "UTF-8");
                } catch (Exception e) {
                    throw ExceptionWrapper.wrap(e);
                } finally {
                    Utils.closeQuietly(is);
                }

            }
        }
    }

    /**
     * Renders values for display: NativeArray elements are formatted recursively and joined as
     * "[a, b]", a NativeObject becomes JSON text, with a fixed error string if conversion fails,
     * and anything else uses a DebugProxy task's text. An empty array gives "[]".
     */
    public String formatValue(Object value) {
        String text;
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            long length = array.getLength();
            StringBuilder sb = new StringBuilder();
            sb.append('[');

            for (long n = 0L; n < length; ++n) {
                Object element = array.get(n);
                sb.append(this.formatValue(element));
                // No separator after the last index, so length 3 yields two ", ".
                if (n != length - 1L) {
                    sb.append(", ");
                }
            }

            sb.append(']');
            text = sb.toString();
        } else if (value instanceof NativeObject) {
            try {
                return ScriptObjectUtils.toJsonObject((NativeObject) value).toString();
            } catch (Exception e) {
                return "Error evaluating NativeObject";
            }
        } else {
            DebugProxy task = new DebugProxy(this, 5);
            task.setTarget(value);
            task.execute();
            text = task.getText();
        }

        return text;
    }

    /**
     * Builds a ScriptSource for a top-level script and indexes it by normalized name, by function
     * name and by each DebuggableScript node; a nested function throws IllegalArgumentException.
     * Re-registering a name replaces the record after copying breakpoints from the old one.
     */
    public void registerScript(DebuggableScript tree, String sourceText) {
        if (!tree.isTopLevel()) {
            throw new IllegalArgumentException();
        } else {
            String sourceName = this.normalizeSourceName(tree);
            DebuggableScript[] nodes = flattenFrames(tree);
            ScriptSource current = new ScriptSource(sourceText, nodes, sourceName);
            // Replacing the record and indexing its function names happen as one step under the
            // map's own lock.
            synchronized (this.scriptsByName) {
                ScriptSource previous = (ScriptSource) this.scriptsByName.get(sourceName);
                if (previous != null) {
                    current.copyBreakpointsFrom(previous);
                }

                this.scriptsByName.put(sourceName, current);

                String funcName;
                for (int j = 0; j != current.getFunctionCount(); ++j) {
                    FunctionSource point = current.getFunction(j);
                    funcName = point.getFunctionName();
                    // Functions without a name are not indexed by name.
                    if (!TextUtils.isEmpty(funcName)) {
                        this.breakpointsByName.put(funcName, point);
                    }
                }
            }

            synchronized (this.breakpointsByLocation) {
                // Index j of nodes and function j of the record are taken to be the same function.
                for (int j = 0; j != nodes.length; ++j) {
                    FunctionSource point = current.getFunction(j);
                    DebuggableScript node = nodes[j];
                    this.breakpointsByLocation.put(node, point);
                }

            }

            // Syncs the record with the shared static list; applyBreakpoints clears first, so the
            // stored lines decide the final state.
            this.applyBreakpoints(current);
        }
    }

    /**
     * Returns null for names never registered, which getOrCreateScript reads as not loaded yet.
     */
    public ScriptSource getScript(String scriptName) {
        return (ScriptSource) this.scriptsByName.get(scriptName);
    }

    /**
     * Handles queued messages on a new thread per call: handling may need the paused thread to
     * evaluate expressions, so it cannot run on that thread. A null frame does nothing.
     */
    public void dispatchAsync(DebugFrame frame) {
        if (frame != null) {
            (new Thread(() -> {
                this.processPendingMessages(frame);
            })).start();
        }

    }

    public void applyBreakpoints(ScriptSource script) {
        script.clearBreakpoints();
        BreakpointList list = (BreakpointList) breakpointsByScript.get(script.getSourceName());
        if (list != null) {
            Iterator lines = list.iterator();

            while (lines.hasNext()) {
                int ln = (Integer) lines.next();
                script.setBreakpoint(ln + 1, list.isEnabled(), true);
            }

        }
    }

    @Override
    public void requestStop() {
        // Only sets the flag; it is read by isStopRequested and cleared by breakAt.
        this.stopRequested = true;
    }

    @Override
    public void flushMessages() {
        // Uses the frame of the last pause; before any pause nothing is dispatched.
        DebugFrame frame = this.lastStopFrame;
        if (frame != null) {
            this.dispatchAsync(frame);
        }

    }

    @Override
    public void setBreakpoint(String scriptName, boolean enabled, int lineNumber) {
        // Applied at once to a loaded script with the same +1 offset as applyBreakpoints, and
        // remembered in the static list so scripts registered later get it too.
        synchronized (this.scriptsByName) {
            ScriptSource script = (ScriptSource) this.scriptsByName.get(scriptName);
            if (script != null) {
                script.setBreakpoint(lineNumber + 1, enabled, true);
            }
        }

        Map breakpoints = breakpointsByScript;
        BreakpointList list = (BreakpointList) breakpoints.get(scriptName);
        if (list == null) {
            // The enabled flag is fixed when the list is first created; later calls with another
            // flag only affect the loaded script's entry.
            list = new BreakpointList(enabled);
            breakpoints.put(scriptName, list);
        }

        // Duplicates are ignored, so a line appears at most once.
        if (!list.contains(lineNumber)) {
            list.add(lineNumber);
        }

    }

    @Override
    public void step(StepAction action) {
        // notify wakes the thread waiting in enterDebugLoop, which reads pendingAction and sets up
        // stepping.
        synchronized (this.evalLock) {
            this.pendingAction = action;
            this.evalLock.notify();
        }

    }

    @Override
    public void stepInto() {
        this.step(StepAction.StepInto);
    }

    @Override
    public void stepOver() {
        this.step(StepAction.StepOver);
    }

    @Override
    public void clearAllBreakpoints() {
        Iterator iterator = this.scriptsByName.values().iterator();

        while (iterator.hasNext()) {
            ScriptSource script = (ScriptSource) iterator.next();
            script.clearBreakpoints();
        }

        breakpointsByScript.clear();
    }

    @Override
    public void resume() {
        // Go matches no stepping case, so the paused thread just leaves its loop and the script
        // continues.
        synchronized (this.evalLock) {
            this.pendingAction = StepAction.Go;
            this.evalLock.notifyAll();
        }

    }

    @Override
    public void postMessage(JSONObject message) {
        // Only queues; handling happens when dispatchAsync runs handleMessages.
        this.pendingMessages.add(message);
    }

    @Override
    public void removeBreakpoint(String scriptName, int lineNumber) {
        // Disables and unsets the line in a loaded script, using the same +1 offset.
        synchronized (this.scriptsByName) {
            ScriptSource script = (ScriptSource) this.scriptsByName.get(scriptName);
            if (script != null) {
                script.setBreakpoint(lineNumber + 1, false, false);
            }
        }

        // BreakpointList is used as a CopyOnWriteArrayList, whose iterator works on a snapshot, so
        // removing during the loop is allowed.
        CopyOnWriteArrayList list = (BreakpointList) breakpointsByScript.get(scriptName);
        if (list == null) {
            return;
        }

        Iterator it = list.iterator();

        while (it.hasNext()) {
            Integer ln = (Integer) it.next();
            if (ln == lineNumber) {
                // ln is an Integer, so this calls remove(Object) and deletes by value, not by
                // index.
                list.remove(ln);
            }
        }

    }

    @Override
    public void removeListener(String key) {
        messageListeners.remove(key);
    }

    @Override
    public void clearMessages() {
        // notifyPaused calls this before queuing its own requests for the new pause.
        this.pendingMessages.clear();
    }

    @Override
    public void addListener(String key, JsonCallback callback) {
        messageListeners.put(key, callback);
    }

    /**
     * Drains the queue, turning each request into a reply tagged debugData that echoes "action"
     * and any "extra". inspect and eval evaluate the "id" text in frame 0 of the paused context;
     * locals and globals describe a scope with ScopeInspector; expand inspects the given id within
     * the named scope. Any other action produces an empty reply that is not sent.
     */
    public void handleMessages(DebugFrame breakFrame) throws JSONException {
        while (true) {
            JSONObject message = (JSONObject) this.pendingMessages.poll();
            if (message == null) {
                return;
            }

            JSONObject result = new JSONObject();
            result.put("debugData", true);
            if (message.has("extra")) {
                result.put("extra", message.get("extra"));
            }

            String actionName = JsonUtils.getString(message, "action");
            result.put("action", actionName);
            // Default target is the frame's this object; locals inside a named function switch to
            // the activation object.
            Object target = breakFrame.getThisObjectValue();
            JSONObject resultData;
            if (TextUtils.equals(actionName, "inspect")) {
                String expr = JsonUtils.getString(message, "id");
                breakFrame.debugger.setEvalDepth(0);
                // A missing trailing semicolon is added, e.g. "x + 1" becomes "x + 1;". The call
                // blocks until the paused thread returns the result.
                String text = breakFrame.debugger.evalWhilePaused(expr + (expr.endsWith(";") ? "" : ";"));
                resultData = new JSONObject();
                resultData.put("n", expr);
                resultData.put("v", text);
                resultData.put("t", 0);
                JSONArray array = new JSONArray();
                // Reply shape is {"item": [{n, v, t}]} with the expression as n and its text as v.
                array.put(resultData);
                JSONObject itemResult = (new JSONObject()).put("item", array);
                result.put("scope", actionName);
                result.put("id", "");
                result.put("result", itemResult);
            } else if (TextUtils.equals(actionName, "locals")) {
                if (!TextUtils.isEmpty(breakFrame.getFunctionName())) {
                    target = breakFrame.getActivationObject();
                }

                String id = JsonUtils.getString(message, "id");
                ScopeInspector inspector = new ScopeInspector(breakFrame.debugger, target, id, ScopeInspector.ScopeType.Locals);
                resultData = inspector.toJson();
                result.put("scope", actionName);
                result.put("result", resultData);
            } else if (TextUtils.equals(actionName, "globals")) {
                String id = JsonUtils.getString(message, "id");
                ScopeInspector inspector = new ScopeInspector(breakFrame.debugger, target, id, ScopeInspector.ScopeType.Globals);
                resultData = inspector.toJson();
                result.put("scope", actionName);
                result.put("result", resultData);
            } else if (TextUtils.equals(actionName, "eval")) {
                String expr = JsonUtils.getString(message, "id");
                breakFrame.debugger.setEvalDepth(0);
                String evalValue = breakFrame.debugger.evalWhilePaused(expr + (expr.endsWith(";") ? "" : ";"));
                result.put("id", expr);
                result.put("value", evalValue);
            } else if (TextUtils.equals(actionName, "expand")) {
                String parent = JsonUtils.getString(message, "id");
                message.getInt("type");
                // getString throws JSONException when "scope" is missing, which ends this drain in
                // processPendingMessages.
                String scope = message.getString("scope");
                if (TextUtils.equals(scope, "locals") && !TextUtils.isEmpty(breakFrame.getFunctionName())) {
                    target = breakFrame.getActivationObject();
                }

                ScopeInspector inspector = new ScopeInspector(breakFrame.debugger, target, parent, ScopeInspector.ScopeType.parse(scope));
                JSONObject data = inspector.toJson();
                result.put("scope", scope);
                result.put("id", parent);
                result.put("result", data);
            } else {
                result = new JSONObject();
            }

            // Every registered listener receives the same reply object; only the empty replies of
            // unknown actions are skipped.
            if (result.length() > 0) {
                JsonCallback listener;
                for (Iterator iterator = messageListeners.values().iterator(); iterator.hasNext(); listener.onJsonResult(result)) {
                    listener = (JsonCallback) iterator.next();
                }
            }
        }
    }

    /**
     * Drops any earlier attachment first, so this session keeps only one listener on one factory.
     */
    public void attach(ContextFactory source) {
        this.detachFrameListener();
        this.frameSource = source;
        this.frameListener = new DebugProxy(this, 1);
        source.addListener(this.frameListener);
    }

    /**
     * Selects the frame index for evalWhilePaused; handleMessages sets 0 before each evaluation.
     */
    public void setEvalDepth(int depth) {
        this.evalDepth = depth;
    }

    public DebugContextData getPausedContext() {
        return this.pausedContext;
    }

    /**
     * Does nothing unless attached; frameSource is set whenever frameListener is, so the removal
     * has a target.
     */
    public void detachFrameListener() {
        if (this.frameListener != null) {
            this.frameSource.removeListener(this.frameListener);
            this.frameSource = null;
            this.frameListener = null;
        }
    }

    public void detach() {
        this.detachFrameListener();
    }

    /**
     * Sends the pause event {debug, url, line, text, callStack} to every listener, then replaces
     * the queue with a locals and a globals request for "this" and handles them on a new thread,
     * so listeners get both scopes without asking. Runs while enterDebugLoop holds evalLock;
     * failures are rethrown unchecked.
     */
    public void notifyPaused(DebugFrame frame, String threadName, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("debug", true);
            json.put("url", frame.getSourceUrl());
            json.put("line", frame.getLineNumber());
            json.put("text", DebugFrame.sourceLineText(frame.function, frame.getLineNumber()));
            JsonUtils.putArray(json, "callStack", buildCallStackJson(frame));
            Iterator iterator = messageListeners.values().iterator();

            while (iterator.hasNext()) {
                JsonCallback listener = (JsonCallback) iterator.next();
                listener.onJsonResult(json);
            }

            // Earlier requests are dropped so only the two below are handled for this pause.
            this.clearMessages();
            JSONObject locals = (new JSONObject()).put("action", "locals").put("id", "this");
            this.postMessage(locals);
            JSONObject globals = (new JSONObject()).put("action", "globals").put("id", "this");
            this.postMessage(globals);
            this.lastStopFrame = frame;
            this.dispatchAsync(frame);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    // Evaluates directly when allowed, otherwise hands the expression to the suspended thread and waits for its result.
    public String evalWhilePaused(String expr) {
        String result;
        if (expr == null) {
            result = "undefined";
        } else {
            DebugContextData ctx = this.getPausedContext();
            // Nothing paused, or the selected index not below the context depth, answers
            // "undefined"; e.g. evalDepth 0 with depth 3 evaluates frame 0.
            if (ctx != null && this.evalDepth < ctx.getDepth()) {
                DebugFrame frame = ctx.getFrame(this.evalDepth);
                // When the context is flagged evaluable the expression runs here with the current
                // thread's Context; enterDebugLoop clears the flag so other threads take the
                // hand-off path.
                if (ctx.isEvaluable()) {
                    result = evalInFrame(Context.getCurrentContext(), frame, expr);
                } else {
                    synchronized (this.evalLock) {
                        // The hand-off works only while the paused thread is in its wait loop;
                        // otherwise the answer is "undefined".
                        if (this.evaluating) {
                            this.evalExpression = expr;
                            this.evalFrame = frame;
                            this.evalLock.notify();

                            // Waits until the paused thread clears evalExpression; an interrupt
                            // stops waiting and returns whatever evalResult holds.
                            do {
                                try {
                                    this.evalLock.wait();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            } while (this.evalExpression != null);

                            return this.evalResult;
                        }
                    }

                    result = "undefined";
                }
            } else {
                result = "undefined";
            }
        }

        return result;
    }

    /**
     * Returns null for nodes not yet registered.
     */
    public final FunctionSource getBreakpointForScript(DebuggableScript tree) {
        return (FunctionSource) this.breakpointsByLocation.get(tree);
    }

    public boolean isStopRequested() {
        return this.stopRequested;
    }

    public boolean isInterrupted() {
        return this.interrupted;
    }
}
