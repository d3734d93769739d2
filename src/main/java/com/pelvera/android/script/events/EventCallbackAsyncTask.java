/*
 * Runs the script callbacks bound to an event against one data object on a background thread and
 * collects each callback's return value. onPreExecute registers the task in the app's
 * running-thread list, and doInBackground calls runEvent. runEvent dispatches to the JavaScript or
 * VBScript runner, then either shows a data object pushed by the scripts or handles the app's
 * recorded error. onPostExecute and onCancelled re-enable the triggering button and deregister the
 * task. onPostExecute also hands the results list to the finish callback. The screen and the
 * button are held only weakly, and each step skips its work when they have been collected.
 */
package com.pelvera.android.script.events;

import app.data.KeyValue;
import app.events.BindingList;
import app.events.EventBinding;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.OnEventFinishedCallback;

import activitysupport.ErrorReporter;

import helpers.LoginHelper;
import utils.StringUtils;

import helpers.ReflectionUtils;

import exceptions.ScriptAbortException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Function;

import activitysupport.AppContext;
import activitysupport.Disposable;
import activitysupport.ErrorInfo;
import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;
import activitysupport.XoneBaseView;

import xone.runtime.core.XoneDataObject;

@Keep
public final class EventCallbackAsyncTask extends AsyncTask<Void, Void, Void> implements Disposable {
    private static final String TAG = "EventCallbackAsyncTask";
    /**
     * Reflective handle to Throwable's private message field. Writing to it rewrites an
     * exception's message in place, so the exception keeps its type and stack trace when rethrown.
     */
    private static final Field fieldDetailMessage = ReflectionUtils.findField(Throwable.class, "detailMessage");
    private final WeakReference<ScreenController> baseActivityWeakReference;

    private final IXoneObject dataObject;
    private final Object[] params;

    private final WeakReference<Button> buttonWeakReference;
    private final BindingList mapCallbacks;
    private final Handler handler;

    private final OnEventFinishedCallback onEventFinishedCallback;
    /**
     * One entry for each binding that completed, in binding order. The same list instance is
     * returned by getScriptResults and passed to the finish callback.
     */
    private final List<Object> lstScriptResults;

    public EventCallbackAsyncTask(ScreenController activity,
                                  IXoneObject dataObject,
                                  Handler handler,
                                  BindingList mapCallbacks,
                                  Object[] params,
                                  Button button,
                                  OnEventFinishedCallback onEventFinishedCallback) {
        this.baseActivityWeakReference = new WeakReference<>(activity);
        this.buttonWeakReference = new WeakReference<>(button);

        // A view wrapper is unwrapped to its underlying data object, so scripts run against the
        // data rather than the view.
        this.dataObject = dataObject instanceof XoneBaseView ? ((XoneBaseView) dataObject).getDataObject() : dataObject;

        this.handler = handler;
        this.mapCallbacks = mapCallbacks;
        this.onEventFinishedCallback = onEventFinishedCallback;
        // Copied once here, so every binding receives the same converted array.
        this.params = getScriptParams(params);
        this.lstScriptResults = new ArrayList<>();
    }

    private void executeJavascriptCallbacks(BindingList mapCallbacks) {
        if (mapCallbacks == null) return;

        // If the first parameter is a KeyValue wrapping an EventParamObject, that same object is
        // overwritten with each binding's data, so each script sees its own binding's data.
        // Cancellation is checked before each binding: it stops the remaining bindings but not one
        // that is already running.
        for (EventBinding eventBinding : (Iterable<EventBinding>) mapCallbacks) {
            if (eventBinding.getData() != null && this.params != null && this.params.length > 0) {
                Object param = this.params[0];
                if (param instanceof KeyValue && ((KeyValue) param).value instanceof EventParamObject) {
                    EventParamObject eventParamObject = (EventParamObject) ((KeyValue) param).value;
                    eventParamObject.data = eventBinding.getData();
                }
            }

            if (isCancelled()) return;

            try {
                final Object out;
                // A Function target is called directly. Otherwise the target is script source
                // text, run under a title built for diagnostics. For example, collection "Orders",
                // control "btnSave" and event "onclick" give "[Orders][btnSave][onclick]". An
                // empty collection and control with event "onclick" give "[][onclick] Anonymous
                // function".
                if (eventBinding.getTarget() instanceof Function) {
                    out = this.dataObject.DoRunScriptFunction(eventBinding, this.params);
                } else {
                    final String name = getOwnerCollectionName();
                    final String script = eventBinding.getScript();
                    final String event = eventBinding.getName();

                    final StringBuilder title = new StringBuilder();
                    title.append('[');
                    title.append(name);
                    title.append(']');
                    if (!TextUtils.isEmpty(script)) {
                        title.append('[').append(script).append(']');
                    }
                    if (!TextUtils.isEmpty(event)) {
                        title.append('[').append(event).append(']');
                    }

                    if (TextUtils.isEmpty(name) && TextUtils.isEmpty(script)) {
                        title.append(" Anonymous function");
                    }

                    out = this.dataObject.DoRunScriptFunction("javascript", title.toString(), (String) eventBinding.getTarget(), this.params);
                }

                lstScriptResults.add(out);
            } catch (ScriptAbortException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof ErrorInfo && ((ErrorInfo) e).isRetryable()) {
                    throw e;
                }

                final String eventName = eventBinding.getName();
                final String control = eventBinding.getScript();

                // Context is appended to the original message, for example "boom\nIn event:
                // onclick\nIn control: btnSave". The same exception is then rethrown, reaching the
                // catch in runEvent.
                if (!TextUtils.isEmpty(eventName) || !TextUtils.isEmpty(control)) {
                    final StringBuilder msg = new StringBuilder();
                    final String em = e.getMessage();
                    if (em != null) {
                        msg.append(em);
                    }

                    if (!TextUtils.isEmpty(eventName)) {
                        msg.append("\nIn event: ").append(eventName);
                    }
                    if (!TextUtils.isEmpty(control)) {
                        msg.append("\nIn control: ").append(control);
                    }

                    setThrowableDetails(e, msg);
                }

                throw e;
            }
        }
    }

    private void executeVbscriptCallbacks(BindingList mapCallbacks) {
        if (mapCallbacks == null) return;
        // Unlike the JavaScript path, cancellation is checked only once before the loop, and
        // exceptions propagate without added context.
        if (isCancelled()) return;

        for (EventBinding eventBinding : (Iterable<EventBinding>) mapCallbacks) {
            // The script body is the binding id on its own line, framed by CRLF line breaks.
            final Object out = this.dataObject.DoRunScriptFunction("vbscript",
                    eventBinding.getName(),
                    "\r\n" + eventBinding.getId() + "\r\n",
                    params);

            lstScriptResults.add(out);
        }
    }

    private ScreenController getActivity() {
        return this.baseActivityWeakReference != null ? this.baseActivityWeakReference.get() : null;
    }

    private AppContext getApp() {
        final ScreenController activity = getActivity();
        return activity == null ? null : (AppContext) activity.getApplicationContext();
    }

    private IXoneApp getAppData() {
        AppContext app = getApp();
        return app == null ? null : app.getXoneApp();
    }

    private Button getButton() {
        return buttonWeakReference != null ? buttonWeakReference.get() : null;
    }

    private String getOwnerCollectionName() {
        if (dataObject == null) return "";
        final String name = dataObject.getOwnerCollection().getName();
        return TextUtils.isEmpty(name) ? "" : name;
    }

    /**
     * Returns a new array of the same length in which each List is copied into a Vector and every
     * other value keeps the same reference. A null input gives null, which also turns off the
     * binding-data injection in executeJavascriptCallbacks.
     */
    private Object[] getScriptParams(Object[] params) {
        if (params == null) return null;

        final int paramCount = params.length;
        final Object[] scriptParams = new Object[paramCount];

        for (int i = 0; i < paramCount; i++) {
            Object param = params[i];

            if (param instanceof List) {
                param = new Vector<>((List<?>) params[i]);
            }

            scriptParams[i] = param;
        }

        return scriptParams;
    }

    /**
     * When the task is cancelled, the error is only logged. Otherwise the app's recorded SQL error
     * decides the action. If there is no error, or its description is empty, the exception is
     * shown when there is one.
     */
    private void handleErrors(Exception e) {
        if (isCancelled()) {
            if (e != null) {
                Utils.logMessage("XOneAndroidFramework", "EventCallbackAsyncTask(): An exception has happened while the task was being cancelled.");
                e.printStackTrace();
            } else {
                Utils.logMessage("XOneAndroidFramework", "EventCallbackAsyncTask(): Task was cancelled.");
            }
            return;
        }

        final AppContext app = getApp();
        if (app == null) return;

        final IXoneApp xoneApp = getAppData();
        if (xoneApp == null) return;

        final SqlErrorInfo errorInfo = xoneApp.getError();
        if (errorInfo == null) {
            if (e != null) {
                ErrorReporter.showError(this.handler, "", e, getAppData());
            }
            return;
        }

        final String errorMessage = errorInfo.getDescription();
        if (StringUtils.isEmpty(errorMessage)) {
            if (e != null) {
                ErrorReporter.showError(this.handler, "", e, getAppData());
            }
            return;
        }

        final ScreenController activity = getActivity();
        // Control markers embedded in the error description select the action. The exit markers
        // may also carry ##STARTREPLICA##, which releases the screen first. ##LOGIN_START## hands
        // the whole message to the login helper. Any other description is shown as an ordinary
        // error.
        if (errorMessage.contains("##EXIT##") || errorMessage.contains("##END##")) {
            if (errorMessage.contains("##STARTREPLICA##")) {
                startReplicator();
            }
            if (activity != null) {
                activity.setCurrentTab(activity.getRequestCode());
            }
        } else if (errorMessage.contains("##EXITAPP##")) {
            if (errorMessage.contains("##STARTREPLICA##")) {
                startReplicator();
            }
            app.setFullscreen(true);
            if (activity != null) {
                activity.setCurrentTab(14);
            }
        } else if (errorMessage.contains("##LOGIN_START##")) {
            LoginHelper.startLogin(dataObject, errorMessage, activity);
        } else {
            ErrorReporter.showError(this.handler, "", null, getAppData());
        }

        // Cleared only after a non-empty description has been acted on, so the same error is not
        // handled again by a later event.
        errorInfo.Clear();
    }

    private void setThrowableDetails(Throwable e, CharSequence message) {
        final String detailMessage = message != null ? message.toString() : "";
        ReflectionUtils.setField(e, fieldDetailMessage, detailMessage);
    }

    private void startReplicator() {
        final ScreenController activity = getActivity();
        if (activity != null) {
            activity.release();
        }
    }

    @Override
    public void dispose() {
        final IXoneApp xoneApp = getAppData();
        if (xoneApp != null) {
            xoneApp.removeFromRunningThreads(this);
        }
    }

    public List<Object> getScriptResults() {
        return lstScriptResults;
    }

    @Override
    public void onCancelled() {
        if (getActivity() == null) return;

        final View button = getButton();
        if (button != null) {
            button.setClickable(true);
        }

        final IXoneApp xoneApp = getAppData();
        if (xoneApp != null) {
            xoneApp.removeFromRunningThreads(this);
        }
    }

    @Override
    public void onPreExecute() {
        final IXoneApp xoneApp = getAppData();
        if (xoneApp != null) {
            xoneApp.addToRunningThreads(this);
        }
    }

    /**
     * The guards above the try return before the finally block, so exiting there leaves the app's
     * busy flag unchanged. Once inside the try, every path, including the cancellation returns,
     * clears the flag.
     */
    public void runEvent() {
        if (getAppData() == null) return;
        if (dataObject == null) return;
        if (isCancelled()) return;

        try {
            try {
                final Utils.ScriptType scriptType = this.mapCallbacks.getOwner();
                if (scriptType == Utils.ScriptType.JAVASCRIPT) {
                    executeJavascriptCallbacks(this.mapCallbacks);
                } else if (scriptType == Utils.ScriptType.VBSCRIPT) {
                    executeVbscriptCallbacks(this.mapCallbacks);
                } else {
                    throw new IllegalArgumentException("Unknown script language " + scriptType.name());
                }

                if (isCancelled()) return;

                // A data object that a script pushed onto the app is taken off here. When the
                // push-exit flag is set, a new view is created, the flag is reset and the screen
                // switches to its request-code tab. Otherwise the existing object view is used.
                final XoneDataObject dataObj = (XoneDataObject) dataObject.getOwnerApp().PopValue();
                if (dataObj != null) {
                    final ScreenController activity = getActivity();
                    if (activity != null) {
                        final boolean isPushExit = dataObject.getOwnerApp().getPushExit();
                        if (isPushExit) {
                            activity.createObjectView(dataObj, 1);
                            dataObject.getOwnerApp().setPushExit(false);
                            activity.setCurrentTab(activity.getRequestCode());
                        } else {
                            activity.getObjectView(dataObj);
                        }
                    }
                } else {
                    if (isCancelled()) return;
                    // With nothing pushed, an error recorded by the scripts is still handled, with
                    // no exception attached.
                    if (dataObject.getOwnerApp().getError() != null) {
                        handleErrors(null);
                    }
                }

            } catch (Exception e) {
                // Script exceptions, including rethrown aborts and retryable errors, end up here
                // rather than escaping doInBackground.
                handleErrors(e);
            }
        } finally {
            final IXoneApp xoneApp = getAppData();
            if (xoneApp != null) {
                xoneApp.setisbusy(false);
            }
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        // Names the worker thread so it can be told apart in thread dumps and logs.
        Thread.currentThread().setName(TAG);
        runEvent();
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        if (getActivity() != null) {
            final View button = getButton();
            if (button != null) {
                button.setClickable(true);
            }

            final IXoneApp xoneApp = getAppData();
            if (xoneApp != null) {
                xoneApp.removeFromRunningThreads(this);
            }
        }

        if (this.onEventFinishedCallback != null) {
            this.onEventFinishedCallback.onEventFinished(lstScriptResults);
        }
    }
}
