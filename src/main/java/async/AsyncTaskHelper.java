package async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default behaviour of AsyncTask2 and the executors that run the tasks: onPreExecute() on the
 * calling thread, call() on a worker, onPostExecute() with call()'s result (or the exception it
 * threw) on the UI thread. A task whose future was cancelled sees isCancelled() true and gets no
 * onPostExecute().
 */
public final class AsyncTaskHelper {

    private static ExecutorService serialExecutor;
    private static ExecutorService parallelExecutor;
    private static Handler uiHandler;

    private AsyncTaskHelper() {
    }

    private static synchronized Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    private static ExecutorService newExecutor(final String name, final boolean serial) {
        final AtomicInteger count = new AtomicInteger();
        return serial
                ? Executors.newSingleThreadExecutor(r -> newThread(r, name + "-" + count.incrementAndGet()))
                : Executors.newCachedThreadPool(r -> newThread(r, name + "-" + count.incrementAndGet()));
    }

    private static Thread newThread(Runnable r, String name) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** The executor that runs tasks one after the other, in the order given. */
    public static synchronized ExecutorService getSerialExecutor() {
        if (serialExecutor == null || serialExecutor.isShutdown()) {
            serialExecutor = newExecutor("AsyncTask2-serial", true);
        }
        return serialExecutor;
    }

    public static synchronized ExecutorService getParallelExecutor() {
        if (parallelExecutor == null || parallelExecutor.isShutdown()) {
            parallelExecutor = newExecutor("AsyncTask2-pool", false);
        }
        return parallelExecutor;
    }

    // ---- defaults of the task's callbacks ----

    public static void onPreExecute(AsyncTask2 task) {
    }

    public static void preExecute(AsyncTask2 task) {
    }

    public static void onPostExecute(AsyncTask2 task, Object result) {
    }

    public static void postExecute(AsyncTask2 task, Object result) {
    }

    public static void onProgressUpdate(AsyncTask2 task, Object... values) {
    }

    public static void progressUpdate(AsyncTask2 task, Object... values) {
    }

    /** Whether the task's run was cancelled: its worker thread was interrupted. */
    public static boolean isCancelled(AsyncTask2 task) {
        return Thread.currentThread().isInterrupted();
    }

    public static boolean isInterrupted(AsyncTask2 task) {
        return Thread.currentThread().isInterrupted();
    }

    /** Hands progress from call() to the task's onProgressUpdate() on the UI thread. */
    public static void publishProgress(final AsyncTask2 task, final Object... values) {
        if (isCancelled(task)) {
            return;
        }
        getUiHandler().post(() -> task.onProgressUpdate(values));
    }

    // ---- running ----

    /**
     * Runs the task on the executor: onPreExecute() now, call() there, then onPostExecute() on the
     * UI thread unless the returned future was cancelled.
     */
    public static Future runExecutor(final AsyncTask2 task, final ExecutorService executor) {
        task.onPreExecute();
        final FutureTask<Object>[] holder = new FutureTask[1];
        final FutureTask<Object> future = new FutureTask<>(() -> {
            Object result;
            try {
                result = task.call();
            } catch (Exception e) {
                result = e;
            }
            final Object finalResult = result;
            if (!Thread.currentThread().isInterrupted()) {
                getUiHandler().post(() -> {
                    if (!holder[0].isCancelled()) {
                        task.onPostExecute(finalResult);
                    }
                });
            }
            return result;
        });
        holder[0] = future;
        executor.execute(future);
        return future;
    }

    public static Future runSerially(AsyncTask2 task) {
        return runExecutor(task, getSerialExecutor());
    }

    public static Future runSeriallyAsyncTask(AsyncTask2 task) {
        return runExecutor(task, getSerialExecutor());
    }

    public static Future execute(AsyncTask2 task) {
        return runSerially(task);
    }

    public static Future runParallel(AsyncTask2 task) {
        return runExecutor(task, getParallelExecutor());
    }

    public static Future runAsync(AsyncTask2 task) {
        return runExecutor(task, getParallelExecutor());
    }

    /** Runs the runnable on the UI thread; the future tells when it has run. */
    public static Future postToUiThread(AsyncTask2 task, Runnable r) {
        final FutureTask<Object> future = new FutureTask<>(r, null);
        getUiHandler().post(future);
        return future;
    }

    public static Future postRunnableToUiThread(AsyncTask2 task, Runnable r) {
        return postToUiThread(task, r);
    }

    public static Future postCallableToUiThread(AsyncTask2 task, Callable<?> c) {
        final FutureTask<Object> future = new FutureTask<>(c::call);
        getUiHandler().post(future);
        return future;
    }
}
