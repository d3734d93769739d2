/*
 * Runs a named collection action in the background and then reacts to the outcome on the owning
 * screen. call turns the action into a node name, reads that node's refresh attribute, invokes
 * ExecuteCollAction and pops the app's result. An object result opens its view, and a pending app
 * error goes to handleError. onPostExecute hands any returned exception to handleResult, which
 * ignores one error number, routes other errors to handleError, or sends a refresh message. The
 * screen is held weakly and skipped once collected or closing. exitRequested, set by handleError,
 * blocks the later refresh.
 */
package app.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import async.AsyncTaskHelper;
import async.AsyncTask2;

import helpers.LoginHelper;
import utils.StringUtils;

import activitysupport.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;
import activitysupport.XmlNode;

public final class CollActionTask implements AsyncTask2 {

    public final String nodeName;
    /**
     * A weak reference lets the screen be collected while the task is still pending; read it only
     * through getOwner.
     */
    public final WeakReference ownerRef;
    public final IXoneCollection collection;
    public final AppContext context;
    public final Handler handler;
    public final String action;
    public final Object[] args;
    public boolean refresh;
    public boolean exitRequested;

    public CollActionTask(AppContext context,
                          ScreenController owner,
                          IXoneCollection collection,
                          Handler handler,
                          String action,
                          Object... args) {
        this.ownerRef = new WeakReference(owner);
        this.collection = collection;
        this.context = context;
        this.handler = handler;
        this.action = action;
        this.args = args;
        nodeName = extractNodeName(action);
        // Defaults to true; call may override it from the node's refresh attribute.
        refresh = true;
    }

    /**
     * Returns null when the screen was collected or is closing, so each step that touches the
     * screen checks for null first.
     */
    private ScreenController getOwner() {
        final ScreenController owner = (ScreenController) ownerRef.get();
        if (owner == null)
            return null;
        if (owner.isClosing())
            return null;
        return owner;
    }

    // Takes the node name out of an "executenode(...)" call, else keeps the action as it is
    private static String extractNodeName(String action) {
        // Example: for "executenode(myNode)", exNode is 0, start is 11 and end is 18, so nodeName
        // becomes "myNode". For "executenode()" the name is empty and the whole action is kept. A
        // null action throws here.
        int exNode = action.toLowerCase().indexOf("executenode");
        String nodeName = action;
        if (exNode >= 0) {
            int start = action.indexOf("(", exNode);
            int end = action.lastIndexOf(")");
            if (start > 10 && start < end) {
                nodeName = action.substring(start + 1, end);
                if (StringUtils.isEmpty(nodeName))
                    nodeName = action;
            }
        }
        return nodeName;
    }

    @Override
    public Exception call() {

        Thread.currentThread().setName("ExecuteCollActionTask");
        // Each early exit returns null, which handleResult treats as success, so a refresh is
        // still sent when the screen is alive.
        if (context == null)
            return null;
        final IXoneApp app = context.getXoneApp();
        if (app == null)
            return null;
        if (collection == null)
            return null;

        if (!TextUtils.isEmpty(nodeName)) {
            XmlNode node = collection.GetNode(nodeName);
            // Passes true as the fallback, so a missing attribute keeps refresh on.
            if (node != null)
                refresh = StringUtils.parseBoolean(node.getAttribute("refresh"), true);
        }
        // Empty only when the action itself is empty, because extractNodeName falls back to the
        // whole action.
        if (TextUtils.isEmpty(nodeName))
            return null;
        Object result;
        try {
            if (args != null)
                collection.ExecuteCollAction(nodeName, null, args);
            else
                collection.ExecuteCollAction(nodeName, null);
            // The action's result is taken from app.PopValue, not from the return value of
            // ExecuteCollAction.
            result = app.PopValue();
            if (result instanceof IXoneObject) {
                ScreenController owner = getOwner();
                if (owner != null)
                    owner.getObjectView((IXoneObject) result);
                // An object result returns before the error check, so it never reaches
                // handleError.
                return null;
            } else if (app.getError() != null)
                handleError(null);
        } catch (Exception ex) {
            // Thrown exceptions are returned rather than rethrown, so onPostExecute receives them
            // as the task result.
            return ex;
        }
        return null;
    }

    public final boolean hasError() {
        if (context == null)
            return false;
        final IXoneApp app = context.getXoneApp();
        if (app == null)
            return false;
        return app.getError() != null;
    }

    public final void handleError(Throwable error) {
        // Called with null from call on the background thread, and with the thrown exception from
        // handleResult. With no live screen it only logs.
        ScreenController owner = getOwner();
        if (owner == null) {
            if (error != null)
                error.printStackTrace();
            return;
        }
        if (context == null)
            return;
        IXoneApp app = context.getXoneApp();
        if (app == null)
            return;
        SqlErrorInfo sqlError = app.getError();
        // With no app error, or one with an empty description, the throwable itself is reported
        // through the handler.
        if (sqlError == null) {
            ErrorReporter.reportError(handler, "", error, app);
            return;
        }
        String errorDesc = sqlError.getDescription();
        if (StringUtils.isEmpty(errorDesc)) {
            ErrorReporter.reportError(handler, "", error, app);
            return;
        }
        // Markers in the description choose the reaction. Exit and end select the screen's
        // request-code tab; exit-app turns on fullscreen and selects tab 14; login start hands off
        // to LoginHelper. Any other text is reported without the throwable.
        if (errorDesc.contains("##EXIT##") || errorDesc.contains("##END##")) {
            exitRequested = true;
            owner.setCurrentTab(owner.getRequestCode());
        } else if (errorDesc.contains("##EXITAPP##")) {
            exitRequested = true;
            context.setFullscreen(true);
            owner.setCurrentTab(14);
        } else if (errorDesc.contains("##LOGIN_START##")) {
            exitRequested = true;
            LoginHelper.startLogin(
                    collection,
                    errorDesc,
                    owner);
        } else {
            exitRequested = false;
            ErrorReporter.reportError(handler, "", null, context.getXoneApp());
        }
        // Reached only from the marker branches; the no-error and empty-description paths return
        // before clearing.
        sqlError.Clear();
    }

    public void handleResult(Exception exception) {
        if (exception != null) {
            if (hasError()) {
                SqlErrorInfo err = context.getXoneApp().getError();
                // Error number -666 is ignored unless the action is "selecteditem". In that case
                // neither handleError nor a refresh follows.
                if (err != null && err.getNumber() == -666 && !action.equals(
                        "selecteditem")) {
                    return;
                }
            }
            handleError(exception);
            return;
        }
        // A run without exception refreshes only if no exit marker was seen and the node did not
        // turn refresh off.
        if (!exitRequested && refresh)
            sendRefreshMessage();
    }

    public final void sendRefreshMessage() {
        ScreenController owner = getOwner();
        if (owner == null)
            return;

        if (!TextUtils.isEmpty(nodeName) && collection != null) {
            XmlNode section = collection.GetNode(nodeName);
            if (section != null) {
                String refreshProps = section.getAttribute("refresh-prop");
                Set<String> rfList = Utils.parseRefreshValues(refreshProps, false);
                // Example: a first entry of "3" parses as an integer, so nothing is enabled. A
                // first entry such as "name" fails to parse, and the whole list goes to
                // setEnabledItems.
                if (rfList != null && !rfList.isEmpty()) {
                    try {
                        Integer.parseInt(rfList.iterator().next());
                    } catch (NumberFormatException ex) {
                        owner.setEnabledItems(true, rfList);
                    }
                }
            }
        }
        // Message 2008 with arg2 14 is sent whenever a live screen exists, whether or not items
        // were enabled above.
        Message refresh = handler.obtainMessage(2008);
        refresh.what = 2008;
        refresh.arg2 = 14;
        handler.sendMessage(refresh);
    }

    @Override
    public void onPostExecute(Object result) {
        // The cast holds because call returns only an Exception or null.
        handleResult((Exception) result);
    }

    @Override
    public void onPreExecute() {
        // This and the following lifecycle and scheduling methods all delegate to AsyncTaskHelper,
        // passing this task.
        AsyncTaskHelper.onPreExecute(this);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        AsyncTaskHelper.onProgressUpdate(this, values);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return AsyncTaskHelper.runExecutor(this, executor);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }
}
