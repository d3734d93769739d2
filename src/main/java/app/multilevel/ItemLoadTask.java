/*
 * Reloads one node of a multi-level expand view: call passes the stored view and item to
 * XOneMultiLevelExpandView.reloadNodeOf and returns its result. Every lifecycle hook and each way
 * of scheduling the task forwards to AsyncTaskHelper along with this task. Which thread runs each
 * step is therefore decided there. Both fields are final and set only in the constructor.
 */
package app.multilevel;

import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import expandable.ExpandItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

final public class ItemLoadTask implements AsyncTask2 {

    public final XOneMultiLevelExpandView view;

    public final ExpandItem item;

    public ItemLoadTask(XOneMultiLevelExpandView view, ExpandItem item) {
        this.view = view;
        this.item = item;
    }

    @Override
    public void onPreExecute() {
        AsyncTaskHelper.onPreExecute(this);
    }


    @Override
    public final Object call() {
        return XOneMultiLevelExpandView.reloadNodeOf(view, item);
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
        // Here the caller chooses the executor; runSerially and runSeriallyAsyncTask leave that
        // choice to AsyncTaskHelper.
        return AsyncTaskHelper.runExecutor(this, executor);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }
}
