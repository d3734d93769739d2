package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The usual behaviour of an {@link ITask}.
 */
public final class TaskDefaults {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ExecutorService serial;

    private TaskDefaults() {
    }

    public static void onPreExecute(ITask task) {
    }

    public static void onPostExecute(ITask task, Object result) {
    }

    public static void onProgressUpdate(ITask task, Object... values) {
    }

    /**
     * Runs the runnable on the UI thread: at once when called there, else posted. The future is
     * done once it has run.
     */
    public static Future postToUiThread(ITask task, Runnable runnable) {
        FutureTask<Object> future = new FutureTask<>(runnable, null);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            future.run();
        } else {
            MAIN.post(future);
        }
        return future;
    }

    /**
     * onPreExecute on the UI thread, then call on the executor, then onPostExecute with its result
     * on the UI thread.
     */
    public static Future runExecutor(ITask task, ExecutorService executor) {
        final Future pre = postToUiThread(task, task::onPreExecute);
        return executor.submit(() -> {
            pre.get();
            Exception result;
            try {
                result = task.call();
            } catch (RuntimeException ex) {
                result = ex;
            }
            final Exception error = result;
            postToUiThread(task, () -> task.onPostExecute(error));
            return error;
        });
    }

    private static synchronized ExecutorService serialExecutor() {
        if (serial == null) {
            serial = Executors.newSingleThreadExecutor(new threading.NamedThreadFactory("SerialTaskExecutor"));
        }
        return serial;
    }

    /**
     * Runs after the tasks started before it, one at a time.
     */
    public static Future runSerially(ITask task) {
        return runExecutor(task, serialExecutor());
    }

    public static Future runSeriallyAsyncTask(ITask task) {
        return runSerially(task);
    }
}
