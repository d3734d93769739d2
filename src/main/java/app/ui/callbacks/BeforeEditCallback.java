/*
 * Before an edit starts, the view's commitFocusedText runs in the background step. The
 * post-execute step then either runs the data object's "onback" node or, when a binding list is
 * supplied, fires an on-before-edit event through that list. The work follows the
 * AsyncTaskRunner.AsyncCallback methods: doInBackground does the commit, onPostExecute picks and
 * queues the follow-up task, and onError shows the exception on the same view.
 */
package app.ui.callbacks;

import android.os.AsyncTask;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnBeforeEdit;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.events.BindingList;
import app.data.KeyValue;
import app.task.ExecuteNodeTask;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

import java.text.ParseException;

public final class BeforeEditCallback implements AsyncTaskRunner.AsyncCallback {
    @NonNull
    public final EditViewHyper view;
    @NonNull
    public final IXoneObject dataObject;
    @Nullable
    public final IXoneCollection collection;
    @Nullable
    public final BindingList callback;

    public BeforeEditCallback(@NonNull EditViewHyper view, @NonNull IXoneObject dataObject, IXoneCollection collection, BindingList callback) {
        this.view = view;
        this.dataObject = dataObject;
        this.collection = collection;
        this.callback = callback;
    }

    @Override
    public void onError(Exception exception) {
        view.showError(exception);
    }

    @Override
    public void onPostExecute() {
        // With no binding list, the "onback" method of the data object runs as a node task on the
        // view's handler. Both branches queue on the serial executor, so the task runs after any
        // task already queued there.
        if (callback == null) {
            new ExecuteNodeTask.Builder()
                    .setPage(view)
                    .setXoneObject(dataObject)
                    .setHandler(view.getHandler())
                    .setMethodName("onback")
                    .build()
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        } else {
            EventOnBeforeEdit e = new EventOnBeforeEdit(dataObject.getOwnerApp(), dataObject, collection);
            // The event is the only argument, under the key "e". The collection passed into the
            // event may be null.
            Object[] objArray = new Object[] {new KeyValue("e", e)};
            Handler handler = view.getHandler();
            new EventCallbackAsyncTask(view, dataObject, handler, callback, objArray, null, null)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void doInBackground() throws InterruptedException, ParseException {
        view.commitFocusedText();
    }

    @Override
    public void execute() {
        ActionCallbacks.execute(this);
    }
}
