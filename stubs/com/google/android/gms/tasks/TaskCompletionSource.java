// Stand-in for com.google.android.gms.tasks.TaskCompletionSource: makes a Task and ends it with a result or an exception.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

    private final TaskImpl<TResult> mTask = new TaskImpl<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    /**
     * Here a repeat throws plain IllegalStateException; the library throws subclass
     * DuplicateTaskCompletionException.
     */
    public void setResult(TResult result) {
        if (!mTask.trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        return mTask.trySetResult(result);
    }

    public void setException(Exception e) {
        if (!mTask.trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetException(Exception e) {
        return mTask.trySetException(e);
    }
}
