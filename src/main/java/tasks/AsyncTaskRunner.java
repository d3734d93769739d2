package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs an AsyncCallback in the manner of an AsyncTask: onPreExecute() on the calling thread, the
 * background step on a worker, then the UI step (or onError() with what the background step
 * threw) and the finishing step on the UI thread.
 */
public final class AsyncTaskRunner {

    /**
     * A job of a screen: a background step and a UI step. The steps go by several names in the
     * screens; each name falls back to the next one, so a callback overrides whichever it uses.
     * ActionCallbacks holds the defaults that overrides delegate to.
     */
    public interface AsyncCallback {

        /** Background step. */
        default void doInBackground() throws Exception {
            saveFieldText();
        }

        default void saveFieldText() throws Exception {
            onResult();
        }

        default void onResult() throws Exception {
        }

        /** UI step, after the background step succeeded; what it throws goes to onError. */
        default void onPostExecute() throws Exception {
            runUiAction();
        }

        default void runUiAction() {
            onRun();
        }

        default void onRun() {
            ActionCallbacks.defaultOnRun(this);
        }

        /** UI step when a step threw. */
        default void onError(Exception e) {
            showError(e);
        }

        default void showError(Exception e) {
            ActionCallbacks.onError(this, e);
        }

        default void onPreExecute() {
            ActionCallbacks.onPreExecute(this);
        }

        /** Last UI step, after success or error. */
        default void onFinished() {
            onDone();
        }

        default void onDone() {
            ActionCallbacks.defaultOnDone(this);
        }

        default void onCancelled() {
            ActionCallbacks.onCancelled(this);
        }

        /** Starts this callback in the background. */
        default void execute() {
            ActionCallbacks.execute(this);
        }
    }

    private static ExecutorService serialExecutor;
    private static ExecutorService parallelExecutor;
    private static Handler uiHandler;

    public final AsyncCallback callback;
    private volatile boolean cancelled;
    private Future<?> future;

    public AsyncTaskRunner(AsyncCallback callback) {
        this.callback = callback;
    }

    private static synchronized Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    private static synchronized ExecutorService getSerialExecutor() {
        if (serialExecutor == null) {
            serialExecutor = Executors.newSingleThreadExecutor(r -> newThread(r, "AsyncTaskRunner-serial"));
        }
        return serialExecutor;
    }

    private static synchronized ExecutorService getParallelExecutor() {
        if (parallelExecutor == null) {
            parallelExecutor = Executors.newCachedThreadPool(r -> newThread(r, "AsyncTaskRunner"));
        }
        return parallelExecutor;
    }

    private static Thread newThread(Runnable r, String name) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Runs the callback on the given executor. */
    public Future<?> runOnExecutor(ExecutorService executor) {
        callback.onPreExecute();
        future = executor.submit(() -> {
            Exception error = null;
            try {
                callback.doInBackground();
            } catch (Exception e) {
                error = e;
            }
            final Exception finalError = error;
            getUiHandler().post(() -> finish(finalError));
        });
        return future;
    }

    private void finish(Exception error) {
        if (cancelled) {
            callback.onCancelled();
            return;
        }
        try {
            if (error == null) {
                callback.onPostExecute();
            } else {
                callback.onError(error);
            }
        } catch (Exception e) {
            callback.onError(e);
        } finally {
            callback.onFinished();
        }
    }

    /** Runs the callback in parallel with other jobs. */
    public Future<?> runAsyncTask() {
        return runOnExecutor(getParallelExecutor());
    }

    /** Runs the callback after the jobs queued before it, one at a time. */
    public Future<?> runSeriallyAsyncTask() {
        return runOnExecutor(getSerialExecutor());
    }

    public Future<?> execute() {
        return runSeriallyAsyncTask();
    }

    public Future<?> start() {
        return runSeriallyAsyncTask();
    }

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(true);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
