package tasks;

/**
 * Default steps of AsyncTaskRunner.AsyncCallback, which callbacks that override a step call to
 * keep the default behaviour.
 */
public final class ActionCallbacks {

    private ActionCallbacks() {
    }

    /** Starts the callback after the jobs queued before it. */
    public static void execute(AsyncTaskRunner.AsyncCallback callback) {
        new AsyncTaskRunner(callback).runSeriallyAsyncTask();
    }

    public static void run(AsyncTaskRunner.AsyncCallback callback) {
        execute(callback);
    }

    public static void defaultOnRun(AsyncTaskRunner.AsyncCallback callback) {
    }

    public static void onPostExecute(AsyncTaskRunner.AsyncCallback callback) {
    }

    public static void onPreExecute(AsyncTaskRunner.AsyncCallback callback) {
    }

    public static void notifyStart(AsyncTaskRunner.AsyncCallback callback) {
    }

    public static void defaultOnDone(AsyncTaskRunner.AsyncCallback callback) {
    }

    public static void notifyFinish(AsyncTaskRunner.AsyncCallback callback) {
    }

    public static void onCancelled(AsyncTaskRunner.AsyncCallback callback) {
    }

    public static void onError(AsyncTaskRunner.AsyncCallback callback, Exception e) {
        e.printStackTrace();
    }
}
