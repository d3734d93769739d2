/*
 * Holds only the view it acts on, fixed at construction, and call returns whatever
 * reloadSelectedNodeOf gives for it. The other view tasks in this package share the same shape and
 * differ only in the static reload method that call invokes. ItemLoadTask is the exception, as it
 * also stores an item.
 */
package app.multilevel;

import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * This task reloads the selected node's level through reloadSelectedNodeOf. Its lifecycle and scheduling calls all go to
 * AsyncTaskHelper with this task.
 */
final public class ViewReloadTask implements AsyncTask2 {

    public final XOneMultiLevelExpandView view;

    public ViewReloadTask(XOneMultiLevelExpandView view) {
        this.view = view;
    }

    @Override
    public void onPreExecute() {
        AsyncTaskHelper.onPreExecute(this);
    }

    @Override
    public final Object call() {
        // The return value is passed on unchanged; the task adds no handling of its own.
        return XOneMultiLevelExpandView.reloadSelectedNodeOf(view);
    }

    @Override
    public void onPostExecute(Object o) {
        AsyncTaskHelper.onPostExecute(this, o);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        AsyncTaskHelper.onProgressUpdate(this, values);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        // The caller chooses the executor here; runSerially and runSeriallyAsyncTask leave that
        // choice to AsyncTaskHelper.
        return AsyncTaskHelper.runExecutor(this, executor);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }
}
