/*
 * Completes a successful login. call runs the login-ok node of one collection object, marks the
 * app-wide login as done and asks the entry to prepare the session, recording whether this is a
 * first login. handleResult then either sends the login success message or finishes the login
 * setup, and shows any error in a dialog. The flags set in call carry the outcome over to
 * handleResult.
 */
package app.task;

import android.content.DialogInterface;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class LoginOkTask implements AsyncTask2 {
    public final WeakReference<mainEntry> entryRef;
    public final IXoneCollection collection;
    public final long itemIndex;
    /**
     * Both flags start false and are set only by call after the node succeeds; handleResult does
     * nothing when loggedIn stayed false.
     */
    public boolean loggedIn;
    public boolean isFirstLogin;

    public LoginOkTask(mainEntry mainentry, IXoneCollection collection, long j) {
        this.entryRef = new WeakReference<>(mainentry);
        this.collection = collection;
        this.itemIndex = j;
        this.loggedIn = false;
        this.isFirstLogin = false;
    }

    private mainEntry getEntry() {
        mainEntry mainentry = this.entryRef.get();
        // A finishing entry counts as gone, the same as one that was released.
        if (mainentry == null || mainentry.isFinishing()) {
            return null;
        }
        return mainentry;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("LoginOkTask");
        mainEntry entry = getEntry();
        if (entry == null) {
            return null;
        }
        IXoneObject object = this.collection.get(this.itemIndex);
        if (object == null) {
            return null;
        }
        try {
            object.ExecuteNode("login-ok");
            // The global flag and loggedIn are set before prepareSession, so if prepareSession
            // throws they stay true while the exception is still returned.
            xoneApp.getInstance().loginDone = true;
            this.loggedIn = true;
            this.isFirstLogin = entry.prepareSession();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public void handleResult(Exception exception) {
        mainEntry entry = getEntry();
        if (exception != null) {
            if (entry == null) {
                // With no entry left, the error is only printed.
                exception.printStackTrace();
            } else {
                entry.showErrorDialog(exception, (dialogInterface, i) -> onLoginDismissed(entry, dialogInterface, i));
            }
        } else if (entry != null) {
            try {
                if (this.loggedIn) {
                    // prepareSession's result chooses the path: true sends the success message and
                    // false finishes setup directly.
                    if (this.isFirstLogin) {
                        entry.sendLoginSuccessMessage();
                    } else {
                        entry.finishLoginSetup();
                    }
                }
            } catch (Exception e) {
                // Errors from these follow-up steps go to the entry's handler, not to a dialog.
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

    private static void onLoginDismissed(mainEntry mainentry, DialogInterface dialogInterface, int i) {
        mainentry.onErrorDialogDismissed("LoginOkTask");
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
