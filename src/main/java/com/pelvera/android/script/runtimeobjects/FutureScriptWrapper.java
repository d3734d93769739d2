/*
 * Gives scripts access to one Future: get waits without limit or up to a number of milliseconds,
 * isDone and isCancelled poll it, and cancel stops it. Exceptions from the Future pass through
 * unchanged. getFuture hands Java callers the underlying task.
 */
package com.pelvera.android.script.runtimeobjects;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands a running task (a Future) to a script, which may wait for its result, poll it or cancel it.
 */
@ScriptAllowed
@Keep
public class FutureScriptWrapper<T> {
    private final Future<T> future;

    public FutureScriptWrapper(Future<T> future) {
        this.future = future;
    }

    @Keep
    @ScriptAllowed
    public T get() throws ExecutionException, InterruptedException {
        return future.get();
    }

    @Keep
    @ScriptAllowed
    public T get(long timeoutMillis) throws ExecutionException, InterruptedException, TimeoutException {
        return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Keep
    @ScriptAllowed
    public boolean isDone() {
        return future.isDone();
    }

    @Keep
    @ScriptAllowed
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Keep
    @ScriptAllowed
    public boolean cancel() {
        // Passing true interrupts the thread of a task that is already running instead of letting
        // it finish.
        return future.cancel(true);
    }

    public Future<T> getFuture() {
        return future;
    }
}
