/*
 * Runs a data object's "selecteditem" node off the UI thread and acts on the result. onPreExecute
 * reads the node's refresh settings. call() executes the node, then either shows the object the
 * action pushed onto the app's value stack or, when the app reports an error, reads marker tokens
 * in the error description to switch tabs, close the session or start login. If no exit was
 * triggered and refresh is on, call() sends a 2008 message to the handler unless one is already
 * queued; exitFlag and refreshEnabled carry the state between these steps.
 */
package app.map.route;

import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.ErrorReporter;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import helpers.LoginHelper;
import utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;
import activitysupport.XmlNode;
import activitysupport.XoneActivityHost;

import xone.runtime.core.XoneDataObject;

public final class SelectedItemTask implements AsyncTask2 {

    public final Handler handler;
    /**
     * Weak reference to the hosting ScreenController; getActivity returns null once it is
     * collected or when no reference was given.
     */
    public final WeakReference activityRef;
    public final AppContext appCore;
    public final IXoneObject nodeObject;

    /**
     * Set by onPreExecute from the "refresh" attribute (default true) and cleared when the app
     * error number is -666.
     */
    public boolean refreshEnabled;
    /**
     * Set when error handling triggers an exit or login, which suppresses the refresh message at
     * the end of call().
     */
    public Boolean exitFlag;

    public SelectedItemTask(AppContext appCore, WeakReference activity, IXoneObject xObject, Handler vHandler) {
        super();

        this.appCore = appCore;
        this.activityRef = activity;
        this.nodeObject = xObject;
        this.handler = vHandler;
        this.exitFlag = false;
    }

    private ScreenController getActivity() {
        return (activityRef == null)
                ? null
                : (ScreenController) activityRef.get();
    }

    /**
     * With no app error, reports ex through the handler when both exist. With an error
     * description, the tokens are checked in order: ##EXIT## or ##END##, then ##EXITAPP##, then
     * ##LOGIN_START##, and anything else is reported without an exception; the error is cleared
     * afterwards. An empty description only reports ex.
     */
    private void handleError(final Exception ex) {

        if (appCore.getXoneApp() == null) return;

        SqlErrorInfo error = appCore.getXoneApp().getError();

        if (error == null) {
            if (handler != null && ex != null)
                ErrorReporter.report(handler, "", ex, appCore.getXoneApp());
            return;
        }

        String errorDesc = error.getDescription();
        if (!StringUtils.isEmpty(errorDesc)) {

            if (errorDesc.contains("##EXIT##") || errorDesc.contains("##END##")) {

                // ##STARTREPLICA## additionally releases the activity before the exit goes ahead.
                if (errorDesc.contains("##STARTREPLICA##")) {
                    if (getActivity() != null)
                        getActivity().release();
                }

                exitFlag = true;

                if (getActivity() != null) {

                    final int requestCode = getActivity().getIntent().getIntExtra(
                            "requestCode",
                            -1);

                    // Request codes other than 511 and 502 switch to the tab given by the
                    // activity's request code; those two turn on fullscreen and close the session.
                    if (requestCode != 511 && requestCode != 502) {
                        getActivity().setCurrentTab(getActivity().getRequestCode());
                    } else {
                        appCore.setFullscreen(true);
                        closeSession();
                    }
                }
            } else if (errorDesc.contains("##EXITAPP##")) {
                if (errorDesc.contains("##STARTREPLICA##")) {
                    if (getActivity() != null)
                        getActivity().release();
                }
                exitFlag = true;
                appCore.setFullscreen(true);

                closeSession();
            } else if (errorDesc.contains("##LOGIN_START##")) {
                exitFlag = true;
                LoginHelper.startLogin(nodeObject, errorDesc, getActivity());
            } else {
                exitFlag = false;
                if (handler != null)
                    ErrorReporter.report(handler, "", null, appCore.getXoneApp());
            }

            error.Clear();
        } else {
            if (handler != null && ex != null) {
                ErrorReporter.report(handler, "", ex, appCore.getXoneApp());
            }
        }
    }

    /**
     * Refreshes the request manager when there is one; otherwise does nothing.
     */
    private void closeSession() {

        final XoneActivityHost application = appCore.getRequestManager();

        if (application == null)
            return;

        application.refresh();
    }

    /**
     * Any exception while reading the app error counts as no error.
     */
    private boolean hasError() {

        boolean ret_val = false;
        try {
            ret_val = (appCore.getXoneApp() != null && appCore.getXoneApp().getError() != null);
        } catch (Exception ignored) {
        }
        return ret_val;
    }

    /**
     * Does nothing when there is no app or no node object. After an exception, handleError runs,
     * and the refresh message may still be sent when no exit was triggered.
     */
    @Override
    public Void call() {

        Thread.currentThread().setName("ExecuteSelectedItemNodeAsyncTask");

        if (appCore.getXoneApp() != null && nodeObject != null) {

            try {

                // Do task in background thread
                nodeObject.ExecuteNode("selecteditem");

                // The action's return value is popped from the owner app and cast to
                // XoneDataObject; null means the action returned nothing.
                final XoneDataObject datasourceObject =
                        (XoneDataObject) nodeObject.getOwnerApp().PopValue();

                // Checks if the selected item action has returned a value
                if (datasourceObject != null) {

                    // Checks if action requires to show the object
                    if (nodeObject.getOwnerApp().getPushExit()) {

                        // Show object value
                        if (getActivity() != null) {
                            getActivity().createObjectView(datasourceObject, 1);
                        }
                        // Cleared after the view is created so the next action starts with
                        // push-exit off.
                        nodeObject.getOwnerApp().setPushExit(false);

                        // Show current tab
                        if (getActivity() != null) {
                            getActivity().setCurrentTab(getActivity().getRequestCode());
                        }
                    } else if (getActivity() != null) {
                        getActivity().getObjectView(datasourceObject);
                    }

                    // Returning here skips the refresh message, since an object view was shown or
                    // requested.
                    return null;
                } else if (nodeObject.getOwnerApp().getError() != null) {
                    handleError(null);
                }
            } catch (final Exception ex) {

                // A -666 error number turns refresh off before handleError runs.
                if (hasError()) {
                    SqlErrorInfo error = appCore.getXoneApp().getError();
                    if (error != null && error.getNumber() == -666)
                        refreshEnabled = false;
                }
                handleError(ex);
            }

            if (!exitFlag && refreshEnabled && handler != null) {

                // Skips sending when a 2008 message is already queued, so repeated selections do
                // not stack refreshes.
                if (!handler.hasMessages(2008)) {

                    Message message = handler.obtainMessage(2008);

                    message.what = 2008;

                    handler.sendMessage(message);
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        AsyncTaskHelper.onPostExecute(this, result);
    }

    /**
     * Runs before call() and sets refreshEnabled; when "refresh-prop" parses to a non-empty set,
     * those items are enabled on the activity.
     */
    @Override
    public void onPreExecute() {

        XmlNode itemNode = nodeObject.GetNode("selecteditem");
        if (itemNode == null)
            return;

        refreshEnabled = StringUtils.parseBoolean(itemNode.getAttribute("refresh"), true);

        Set<String> setShowRefreshProps = Utils.parseStringSet(itemNode.getAttribute("refresh-prop"), false);

        if (setShowRefreshProps != null && !setShowRefreshProps.isEmpty() && getActivity() != null)
            getActivity().setEnabledItems(true, setShowRefreshProps);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        AsyncTaskHelper.onProgressUpdate(this, values);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService service) {
        return AsyncTaskHelper.runExecutor(this, service);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }
}
