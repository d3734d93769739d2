/*
 * Runs the login-fail node of one collection object and then reports the outcome to the entry
 * screen. call looks up the object by index and runs the node, returning any exception instead of
 * throwing it. handleResult then shows an error dialog for that exception, or otherwise the stored
 * failure message. The entry is held weakly and checked again before each phase.
 */
package app.task;

import android.content.DialogInterface;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class LoginFailTask implements AsyncTask2 {
    public final WeakReference<mainEntry> entryRef;
    public final IXoneCollection collection;
    public final long itemIndex;
    public final String message;

    public LoginFailTask(mainEntry entry, IXoneCollection collection, long itemIndex, String message) {
        this.entryRef = new WeakReference<>(entry);
        this.collection = collection;
        this.itemIndex = itemIndex;
        this.message = message;
    }

    public final mainEntry getEntry() {
        mainEntry mainentry = this.entryRef.get();
        // Returns null both when the entry was released and when it reports isRunning, so the task
        // skips its work in either case.
        if (mainentry == null || mainentry.isRunning()) {
            return null;
        }
        return mainentry;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("LoginFailTask");
        // With no usable entry, or with no object at itemIndex, the node is not run and no error
        // is returned.
        if (getEntry() == null) {
            return null;
        }
        IXoneObject object = this.collection.get(this.itemIndex);
        if (object == null) {
            return null;
        }
        try {
            object.ExecuteNode("login-fail");
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public void handleResult(Exception exception) {
        mainEntry entry = getEntry();
        if (exception != null) {
            if (entry == null) {
                // With no entry left to show a dialog, the error is only printed.
                exception.printStackTrace();
            } else {
                // Dismissing the dialog reports this task's name back to the entry.
                entry.showErrorDialog(exception, (dialogInterface, i) -> onFailureDismissed(entry, dialogInterface, i));
            }
        } else if (entry != null) {
            try {
                // Reached only after the node succeeded; a failure while showing the message goes
                // to the entry's own error handler.
                entry.showLoginFailMessage(this.message);
            } catch (Exception e) {
                entry.handleError(e);
            }
        }
    }

    @Override
    public void onPreExecute() {
        AsyncTaskHelper.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... objArr) {
        AsyncTaskHelper.onProgressUpdate(this, objArr);
    }

    @Override
    public void onPostExecute(Object obj) {
        handleResult((Exception) obj);
    }

    public static void onFailureDismissed(mainEntry mainentry, DialogInterface dialogInterface, int i) {
        // The dialog and button arguments are not used.
        mainentry.onErrorDialogDismissed("LoginFailTask");
    }

    @Override
    public Future<?> postToUiThread(Runnable r) {
        return AsyncTaskHelper.postToUiThread(this, r);
    }

    @Override
    public Future<?> runExecutor(ExecutorService executorService) {
        return AsyncTaskHelper.runExecutor(this, executorService);
    }

    @Override
    public Future<?> runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future<?> runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }
}
