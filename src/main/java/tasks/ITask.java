package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A job run in the manner of an AsyncTask: onPreExecute on the UI thread, call on a worker (it
 * returns the error it met, or null), then onPostExecute on the UI thread with that result.
 * Its default methods take the usual implementations from {@link TaskDefaults}.
 */
public interface ITask extends Callable<Exception> {
    @Override
    Exception call();

    default void onPreExecute() {
        TaskDefaults.onPreExecute(this);
    }

    default void onPostExecute(Object result) {
        TaskDefaults.onPostExecute(this, result);
    }

    default void onProgressUpdate(Object... values) {
        TaskDefaults.onProgressUpdate(this, values);
    }

    default Future postToUiThread(Runnable runnable) {
        return TaskDefaults.postToUiThread(this, runnable);
    }

    default Future runExecutor(ExecutorService executor) {
        return TaskDefaults.runExecutor(this, executor);
    }

    default Future runSerially() {
        return TaskDefaults.runSerially(this);
    }

    default Future runSeriallyAsyncTask() {
        return TaskDefaults.runSeriallyAsyncTask(this);
    }
}
