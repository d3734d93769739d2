/*
 * Runs a DataUpdateTask for a single value against a named content of a data object, then
 * refreshes that content on the activity. The update runs synchronously inside doInBackground
 * through run(), with the value wrapped in a one-element array. onPostExecute calls refresh with
 * the same content name, and errors are shown on the activity.
 */
package app.ui.callbacks;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IXoneObject;

import app.executor.DataUpdateTask;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

public final class RefreshCallback implements AsyncTaskRunner.AsyncCallback {
    @NonNull
    public final XoneBaseActivity activity;
    @NonNull
    public final IXoneObject dataObject;
    @NonNull
    public final String contentName;
    @NonNull
    public final String value;

    public RefreshCallback(@NonNull XoneBaseActivity activity, @NonNull IXoneObject dataObject, @NonNull String contentName, @NonNull String value) {
        this.activity = activity;
        this.dataObject = dataObject;
        this.contentName = contentName;
        this.value = value;
    }

    @Override
    public void onError(Exception exception) {
        activity.showError(exception);
    }

    @Override
    public void onPostExecute() {
        activity.refresh(contentName);
    }

    @Override
    public void doInBackground() {
        new DataUpdateTask(activity, dataObject, contentName, new String[] {value}, false, null).run();
    }

    @Override
    public void execute() {
        ActionCallbacks.execute(this);
    }
}
