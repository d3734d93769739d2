package async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A background job in the manner of Android's AsyncTask: call() runs on a worker thread between
 * onPreExecute() and onPostExecute(result), which run on the UI thread, and progress published
 * from call() reaches onProgressUpdate() on the UI thread. AsyncTaskHelper holds the default
 * behaviour that the tasks delegate to.
 */
@SuppressWarnings("rawtypes")
public interface AsyncTask2 extends Callable {

    default void onPreExecute() {
        AsyncTaskHelper.onPreExecute(this);
    }

    default void onPostExecute(Object result) {
        AsyncTaskHelper.onPostExecute(this, result);
    }

    default void onProgressUpdate(Object... values) {
        AsyncTaskHelper.onProgressUpdate(this, values);
    }

    default Future postToUiThread(Runnable r) {
        return AsyncTaskHelper.postToUiThread(this, r);
    }

    default Future runExecutor(ExecutorService es) {
        return AsyncTaskHelper.runExecutor(this, es);
    }

    default Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    default Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }

    /** Runs the task on the default executor, after the tasks queued before it. */
    default Future runDefault() {
        return AsyncTaskHelper.runSerially(this);
    }

    /** Runs the task in parallel with others. */
    default Future executeAsync() {
        return AsyncTaskHelper.runParallel(this);
    }
}
