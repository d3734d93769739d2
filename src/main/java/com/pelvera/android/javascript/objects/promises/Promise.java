/*
 * Implements a promise object for Rhino scripts on top of a shared Settlement and a static cached
 * thread pool. Calling the object with an executor function builds a promise whose PromiseSource
 * calls that function with resolve and reject adapters; the source constructor creates a
 * Settlement, registers itself on it and submits a PromiseTask. then and thenBoth wrap script
 * callbacks as ValueHandlers and chain adds a new promise to the same Settlement, submitting a
 * task only when none is scheduled. fulfill and reject set a promise's own state but write the
 * value and rejected flag to the shared Settlement.
 */
package com.pelvera.android.javascript.objects.promises;

import promisecore.FunctionAdapter;
import promisecore.PromiseSource;
import promisecore.PromiseState;
import promisecore.PromiseTask;
import promisecore.Settlement;
import promisecore.ValueHandler;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;

import threading.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

import activitysupport.AppContext;

@SuppressWarnings("unused")
public class Promise extends BaseFunction {

    /**
     * Set by chain; stays null when then was given no fulfilment function.
     */
    public ValueHandler onFulfilled;

    public ValueHandler onRejected;

    /**
     * Starts PENDING and, in this class, changes only through fulfill or reject.
     */
    public PromiseState state = PromiseState.PENDING;

    /**
     * Shared by every promise chained from the same source; assigned before schedule reads it.
     */
    public Settlement result;

    /**
     * Set only by the PromiseSource constructor; chained promises keep null.
     */
    public PromiseSource source;

    /**
     * One static pool for all promises; it creates threads on demand, reuses idle ones and names
     * them through NamedThreadFactory.
     */
    public static final ExecutorService executor =
        Executors.newCachedThreadPool(new NamedThreadFactory("PromiseThread"));

    /**
     * Returns a handler that settles the given promise as fulfilled with whatever value it
     * receives.
     */
    public static ValueHandler toFulfiller(final Promise promise) {
        return value -> fulfill(promise, value);
    }

    public static ValueHandler toRejecter(final Promise promise) {
        return value -> reject(promise, value);
    }

    public void setState(PromiseState value) {
        this.state = value;
    }

    public void schedule(Promise value) {
        // Only submit a task when the shared settlement has none still running
        if (!value.getResult().isScheduled()) {
            Future task = runAsync(value);

            // The Future is stored on the shared Settlement, not on the promise, so all chained
            // promises see the same task.
            value.getResult().setTask(task);
        }
    }

    public static Future runAsync(Promise value) {
        return executor.submit(new PromiseTask(value));
    }

    /**
     * Calls the script function with two FunctionAdapter arguments, so the script receives
     * callable resolve and reject wrappers around the handlers.
     */
    public static void callThen(Function thenFn, 
                                ValueHandler onFulfilled,
                                ValueHandler onRejected) {
        XOneJavascript.callFunction(thenFn, 
                     new FunctionAdapter(onFulfilled),
                     new FunctionAdapter(onRejected));
    }

    public Promise chain(ValueHandler onFulfilled, ValueHandler onRejected) {
        // This shares this promise's Settlement, so schedule below submits nothing while that
        // settlement's task still runs; that task then runs this promise's handler too.
        Promise promise = new Promise((AppContext) null);

        promise.onFulfilled = onFulfilled;
        promise.onRejected = onRejected;
        // Must be set before result.add and schedule, because schedule dereferences getResult and
        // would throw on a null settlement.
        promise.result = result;
        result.add(promise);

        schedule(promise);

        return promise;
    }

    /**
     * State goes on p, but the value and rejected flag go on the shared Settlement, so a later
     * settlement overwrites what other promises on it read; the value is returned unchanged.
     */
    public static Object reject(final Promise p, Object value) {
        p.setState(PromiseState.REJECTED);
        p.getResult().setValue(value);
        p.getResult().setRejected(true);

        return value;
    }

    public static Object fulfill(final Promise p, Object value) {
        p.setState(PromiseState.FULFILLED);
        p.getResult().setValue(value);
        p.getResult().setRejected(false);

        return value;
    }

    /**
     * Calls f with the single value and returns whatever the script function returns.
     */
    public static Object invokeResolve(final Function f, Object value) {
        return XOneJavascript.callFunction(f, value);
    }

    public static Object invokeReject(final Function f, Object value) {
       return XOneJavascript.callFunction(f, value);
    }

    /**
     * An inner class, so each instance is bound to the promise that created it; one argument maps
     * to then, two to thenBoth, and a non-Function argument fails the cast with
     * ClassCastException.
     */
    public class ThenFunction extends BaseFunction {

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length == 1) {
                return then((Function)args[0]);
            } else if (args.length == 2) {
                return thenBoth((Function)args[0], (Function)args[1]);
            } else {
                throw new IllegalArgumentException("Incorrect parameter count");
            }
        }
    }

    /**
     * Leaves every field at its default, with no settlement and no scheduling; chain relies on
     * this and fills in result itself.
     */
    @Keep
    public Promise(final AppContext context) {

    }

    public Promise(final Function promiseFn) {
        // The delegated constructor creates and schedules the settlement before the then property
        // is installed on this object.
        this((resolve, reject) -> callThen(promiseFn, resolve, reject));

        ScriptableObject.putProperty(this, "then", new ThenFunction());
    }

    public Promise thenBoth(final Function onFulfilled, final Function onRejected) {
        // A null callback leaves the matching handler slot null instead of wrapping it.
        return chain(
            onFulfilled != null ? value -> invokeResolve(onFulfilled, value) : null,
            onRejected != null ? value -> invokeReject(onRejected, value) : null);
    }

    public Promise then(final Function onFulfilled) {
        return thenBoth(onFulfilled, null);
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // The first argument is required; calling with no arguments fails with
        // ArrayIndexOutOfBoundsException.
        Function promiseFn = (Function)args[0];
        return new Promise(promiseFn);
    }

    public ValueHandler getOnFulfilled() {
        return onFulfilled;
    }

    public ValueHandler getOnRejected() {
        return onRejected;
    }

    public Settlement getResult() {
        return result;
    }

    public PromiseSource getSource() {
        return source;
    }

    /**
     * Joins an existing settlement without scheduling anything.
     */
    public Promise(Settlement result) {
        this.result = result;
        result.add(this);
    }

    /**
     * Starts a fresh settlement, registers this promise on it, then submits its task.
     */
    public Promise(PromiseSource source) {
        result = new Settlement();
        this.source = source;
        result.add(this);

        schedule(this);
    }
}
