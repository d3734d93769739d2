/*
 * Implements script timers on one shared java.util.Timer, so every callback runs in turn on that
 * timer's single background thread. The set functions wrap the script callback in a CallbackTask,
 * schedule it, and record it in pendingTasks under a random int id that is returned to the script.
 * The clear functions look that id up, drop it and cancel the task. Both set functions share the
 * same map, so either clear function accepts an id from either set function.
 */
package com.pelvera.android.javascript.objects;

import android.app.Activity;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import utils.NumberUtils;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.ErrorReporter;
import activitysupport.AppContext;

public abstract class NativeTimeout {
    public final static Timer timer = new Timer();
    /**
     * Maps ids handed to scripts to their tasks. Entries leave through clearTimeout or
     * clearInterval, or when a timeout fires.
     */
    public final static ConcurrentHashMap<Integer, TimerTask> pendingTasks =
        new ConcurrentHashMap<>();
    /**
     * Source of task ids; ids are random ints, so they may be negative or zero.
     */
    public final static SecureRandom random = new SecureRandom();

    public static class ClearTimeoutFunction extends BaseFunction {
        @Keep
        public ClearTimeoutFunction(AppContext app) {
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Utils.checkArgsNotNull("ClearTimeout", args);
            Utils.checkArgCount("ClearTimeout", args, 1);

            // An argument that cannot be read as a number becomes 0, which is then looked up like
            // any other id.
            int id = NumberUtils.toInt(args[0], 0);

            TimerTask task = pendingTasks.remove(id);

            // Returns false for an unknown or already removed id; otherwise TimerTask.cancel
            // reports whether a pending run was prevented.
            return (task != null) ? task.cancel() : false;
        }
    }

    public static class ClearIntervalFunction extends BaseFunction {
        @Keep
        public ClearIntervalFunction(AppContext app) {
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Utils.checkArgsNotNull("ClearInterval", args);
            Utils.checkArgCount("ClearInterval", args, 1);

            int id = NumberUtils.toInt(args[0], 0);

            TimerTask task = pendingTasks.remove(id);

            return (task != null) ? task.cancel() : false;
        }
    }

    public static class SetTimeoutFunction extends BaseFunction {
        public final AppContext app;

        @Keep
        public SetTimeoutFunction(AppContext app) { this.app = app; }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Utils.checkArgsNotNull("SetTimeout", args);
            Utils.checkArgCount("SetTimeout", args, 2);

            Object callback = args[0];
            // A delay that is not a number becomes 0, meaning run as soon as the timer thread is
            // free; a negative delay makes Timer.schedule throw IllegalArgumentException.
            long timeoutMillis = NumberUtils.toLong(args[1], 0L);

            if (callback == null) {
                throw new IllegalArgumentException("SetTimeout" + "(): Empty callback argument");
            }

            int taskId = random.nextInt();

            CallbackTask executableTask = new CallbackTask(app, callback) {
                @Override
                public void run() {
                    // The two-argument remove drops the entry only while the id still maps to this
                    // task, so the map holds a one-shot timer only until it fires.
                    pendingTasks.remove(taskId, this);
                    super.run();
                }
            };

            // The entry is recorded before scheduling so the task can already find its own entry
            // when it fires. If scheduling fails, the entry is taken out again and the exception
            // is rethrown.
            pendingTasks.put(taskId, executableTask);
            try {
                timer.schedule(executableTask, timeoutMillis);
            }
            catch (RuntimeException ex) {
                pendingTasks.remove(taskId, executableTask);
                throw ex;
            }

            return taskId;
        }
    }

    public static class SetIntervalFunction extends BaseFunction {
        public final AppContext app;

        @Keep
        public SetIntervalFunction(AppContext app) {
            this.app = app;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Utils.checkArgsNotNull("SetInterval", args);
            Utils.checkArgCount("SetInterval", args, 2);

            Object callback = args[0];
            long delay = NumberUtils.toLong(args[1], 0L);

            if (callback == null) {
                throw new IllegalArgumentException("SetInterval" + "(): Empty callback argument");
            }

            int taskId = random.nextInt();

            CallbackTask executableTask = new CallbackTask(app, callback);

            // The delay is also the repeat period, and Timer rejects a period that is not
            // positive, so a delay of 0 throws here before any id is recorded. Interval entries
            // stay in the map until they are cleared.
            timer.schedule(executableTask, delay, delay);
            pendingTasks.put(taskId, executableTask);

            return taskId;
        }
    }

    public static class CallbackTask extends TimerTask {
        public final AppContext app;
        public final Object callback;

        public CallbackTask(AppContext app, Object callback) {
            this.app = app;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Does nothing once the app or its runtime is gone, so a timer that outlives the
            // runtime skips silently.
            if (app == null) { return; }

            if (app.getXoneApp() == null) { return; }

            try {
                // Any exception is caught here because an uncaught one would end the shared timer
                // thread and stop every other timer.
                XOneJavascript.callObject(callback);
            }
            catch (Exception ex) {
                Activity activity = app.getActivity();

                if (activity instanceof ErrorReporter) {
                    ((ErrorReporter) activity).showError(ex);
                }
                else {
                    ex.printStackTrace();
                }
            }
        }
    }
}
