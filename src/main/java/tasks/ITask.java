package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A job run in the manner of an AsyncTask: onPreExecute on the UI thread, call on a worker (it
 * returns the error it met, or null), then onPostExecute on the UI thread with that result.
 * {@link TaskDefaults} holds the usual implementations that a task delegates to.
 */
public interface ITask extends Callable<Exception> {
    @Override
    Exception call();

    void onPreExecute();

    void onPostExecute(Object result);

    void onProgressUpdate(Object... values);

    Future postToUiThread(Runnable runnable);

    Future runExecutor(ExecutorService executor);

    Future runSerially();

    Future runSeriallyAsyncTask();
}
