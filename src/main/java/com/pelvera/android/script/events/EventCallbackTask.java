/*
 * Runs a list of script event bindings against one data object as a background task, collecting
 * each binding's return value in order, then re-enables the triggering button and passes the
 * results to a finish callback. runEvent chooses the JavaScript or VBScript path from the binding
 * list's owner language. Afterwards it either opens an object the scripts pushed onto the app, or
 * lets handleErrors read marker tokens in the app's error description to decide what to do next.
 * The activity and button are held through weak references. The app's busy flag is cleared once
 * the scripts are done.
 */
package com.pelvera.android.script.events;

import app.data.KeyValue;
import app.events.BindingList;
import app.events.EventBinding;

import activitysupport.AppContext;
import activitysupport.ErrorInfo;
import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;
import activitysupport.XoneBaseView;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.OnEventFinishedCallback;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import helpers.LoginHelper;
import utils.StringUtils;

import helpers.ReflectionUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.mozilla.javascript.Function;

import exceptions.ScriptAbortException;

import activitysupport.ErrorReporter;

import xone.runtime.core.XoneDataObject;

@Keep
public final class EventCallbackTask implements AsyncTask2 {
    /**
     * Reflective handle on Throwable's message field, so a thrown exception can have its message
     * rewritten in place and keep its type and stack trace.
     */
    private static final Field fieldDetailMessage = ReflectionUtils.getField(Throwable.class, "detailMessage");

    /**
     * Holds one result per binding that completed, in binding order. The same list goes to
     * getScriptResults and to onEventFinished, so after a failure it holds only the results
     * gathered so far.
     */
    private final List<Object> lstScriptResults;

    /**
     * Copy made by getScriptParams, or null when the caller passed null.
     */
    private final Object[] params;
    /**
     * Its owner supplies the script language that runEvent switches on.
     */
    private final BindingList mapCallbacks;
    /**
     * Both getters return null once the referent has been collected, and every caller checks for
     * that.
     */
    private final WeakReference<ScreenController> baseActivityWeakReference;
    private final WeakReference<Button> buttonWeakReference;
    /**
     * Always the unwrapped data object; see the constructor.
     */
    private final IXoneObject dataObject;
    private final OnEventFinishedCallback onEventFinishedCallback;
    /**
     * Only passed on to ErrorReporter.
     */
    private final Handler handler;

    /**
     * Scheduling, progress and cancellation all delegate to AsyncTaskHelper with this task. The
     * work itself is done in call().
     */
    public Future postToUiThread(Callable c) {
        return AsyncTaskHelper.postCallableToUiThread(this, c);
    }
    @Override
    public Future postToUiThread(Runnable r) {
        return AsyncTaskHelper.postRunnableToUiThread(this, r);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return AsyncTaskHelper.runExecutor(this, executor);
    }

    public Future runParallel() {
        return AsyncTaskHelper.runParallel(this);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }

    public void publishProgress(Object... progress) {
        AsyncTaskHelper.publishProgress(this, progress);
    }

    public boolean isCancelled() {
        return AsyncTaskHelper.isCancelled(this);
    }

    public boolean isInterrupted() {
        return AsyncTaskHelper.isInterrupted(this);
    }

    public EventCallbackTask(ScreenController activity, IXoneObject dataObject,
                             Handler handler,
                             BindingList mapCallbacks,
                             Object[] params,
                             Button button,
                             OnEventFinishedCallback onEventFinishedCallback){
        this.baseActivityWeakReference = new WeakReference<>(activity);
        this.buttonWeakReference = new WeakReference<>(button);
        // A view wrapper is replaced by its underlying data object, so scripts and
        // getOwnerCollection act on the data rather than the view.
        if (dataObject instanceof XoneBaseView)
            this.dataObject = ((XoneBaseView) dataObject).getDataObject();
        else
            this.dataObject = dataObject;

        this.handler = handler;
        this.mapCallbacks = mapCallbacks;
        this.onEventFinishedCallback = onEventFinishedCallback;
        this.params = getScriptParams(params);
        this.lstScriptResults = new ArrayList<>();
    }

    /**
     * Runs bindings in order and stops at the first exception, so later bindings never run. A
     * Function target runs directly; any other target is passed as source text under a bracketed
     * label.
     */
    private void executeJavascriptCallbacks(BindingList bindings){
        if (bindings == null)
            return;

        for (EventBinding binding : bindings){
            // When the first parameter is a KeyValue holding an EventParamObject, that object's
            // data is set to this binding's data before the script runs. A binding with null data
            // leaves the previous binding's value in place.
            if (binding.getData() != null && this.params != null && this.params.length > 0){
                Object first = this.params[0];

                if (first instanceof KeyValue && ((KeyValue) first).value instanceof EventParamObject){
                    KeyValue kv = (KeyValue) first;
                    EventParamObject epo = (EventParamObject) kv.value;
                    epo.data = binding.getData();
                }
            }

            // Checked once per binding, so a cancel stops the loop before the next script starts.
            if (isCancelled())
                return;

            try{
                Object result;

                if (binding.getTarget() instanceof Function)
                    result = dataObject.DoRunScriptFunction(binding, this.params);
                else {
                    // Example label: collection "Orders", script "btnSave", event "onclick" gives
                    // "[Orders][btnSave][onclick]". With an empty collection and script it gives
                    // "[][onclick] Anonymous function", because the collection part is always
                    // appended.
                    StringBuilder sb = new StringBuilder();
                    String collectionName = getOwnerCollectionName();
                    String scriptName = binding.getScript();
                    String eventName = binding.getName();

                    sb.append('[').append(collectionName).append(']');

                    if (!TextUtils.isEmpty(scriptName))
                        sb.append('[').append(scriptName).append(']');

                    if (!TextUtils.isEmpty(eventName))
                        sb.append('[').append(eventName).append(']');

                    if (TextUtils.isEmpty(collectionName) && TextUtils.isEmpty(scriptName))
                        sb.append(" Anonymous function");

                    result = dataObject.DoRunScriptFunction("javascript", sb.toString(), (String) binding.getTarget(), this.params);
                }

                lstScriptResults.add(result);
            } catch (ScriptAbortException e){
                throw e;
            } catch (Exception e){
                if (e instanceof ErrorInfo){
                    ErrorInfo errorInfo = (ErrorInfo) e;

                    // Retryable errors propagate with their original message.
                    if (errorInfo.isRetryable()) throw e;
                }

                String eventName = binding.getName();
                String scriptName = binding.getScript();
                // Example: message "x is undefined", event "onclick", script "btnSave" becomes "x
                // is undefined\nIn event: onclick\nIn control: btnSave". A null message leaves
                // only the suffix lines.
                if (!TextUtils.isEmpty(eventName) || !TextUtils.isEmpty(scriptName)){
                    StringBuilder sb = new StringBuilder();
                    String message = e.getMessage();

                    if (message != null) sb.append(message);
                    if (!TextUtils.isEmpty(eventName)) sb.append("\nIn event: ").append(eventName);
                    if (!TextUtils.isEmpty(scriptName)) sb.append("\nIn control: ").append(scriptName);

                    setThrowableDetails(e, sb);
                }

                // Rethrown so that runEvent's catch passes it to handleErrors.
                throw e;
            }
        }
    }

    /**
     * Cancellation is checked only once, before the loop. Each binding runs with its name as the
     * label and its id between CRLF pairs as the source. There is no per-binding handling, so an
     * exception ends the loop and reaches runEvent.
     */
    private void executeVbscriptCallbacks(BindingList bindings){
        if (bindings == null)
            return;

        if (isCancelled())
            return;

        for (EventBinding binding : bindings){
            Object result = dataObject.DoRunScriptFunction("vbscript", binding.getName(), "\r\n" + binding.getId() + "\r\n", this.params);
            lstScriptResults.add(result);
        }
    }

    private ScreenController getActivity() {
        return baseActivityWeakReference != null ?
                    baseActivityWeakReference.get() : null;
    }

    private AppContext getApp(){
        ScreenController activitySupport = getActivity();

        if (activitySupport == null)
            return null;

        // Assumes the application context is an AppContext.
        return (AppContext) activitySupport.getApplicationContext();
    }

    private IXoneApp getAppData(){
        AppContext app = getApp();

        return app == null ? null : app.getXoneApp();
    }

    @SuppressWarnings("unused")
    public List<Object> getScriptResults(){
        return lstScriptResults;
    }

    private Button getButton() {
        return buttonWeakReference != null ? buttonWeakReference.get() : null;
    }

    /**
     * Returns "" for a null data object or an unnamed collection, which makes the script label
     * start with "[]".
     */
    private String getOwnerCollectionName(){
        if (dataObject == null)
            return "";

        String name = dataObject.getOwnerCollection().getName();

        return TextUtils.isEmpty(name) ? "" : name;
    }

    /**
     * Returns a new array in which each List is replaced by a Vector of its elements and every
     * other entry passes through as is. For example [list(a,b), 5] becomes [Vector(a,b), 5]. Null
     * input gives null.
     */
    private Object[] getScriptParams(Object[] params){
        if (params == null)
            return null;

        int length = params.length;
        Object[] scriptParams = new Object[length];

        for (int i = 0; i < length; i++){
            Object param = params[i];

            if (param instanceof List){
                List<?> list = (List<?>) params[i];

                param = new Vector<>(list);
            }

            scriptParams[i] = param;
        }

        return scriptParams;
    }

    /**
     * When the task is cancelled it only logs. Without an app, error info or description, it
     * reports e if there is one. Otherwise markers in the description pick an action: exit or end,
     * exit app, login start, or a plain report without an exception.
     */
    private void handleErrors(Exception e) {
        if (isCancelled()) {
            if (e != null) {
                Utils.logMessage("XOneAndroidFramework", "An exception has happened while the task was being cancelled.");
                e.printStackTrace();
            }else
                Utils.logMessage("XOneAndroidFramework", "Task was cancelled.");

            return;
        }

        AppContext appcontext = getApp();

        if (appcontext == null) return;

        IXoneApp xoneapp = getAppData();

        if (xoneapp == null) return;

        SqlErrorInfo myerrors = xoneapp.getError();

        if (myerrors == null){
            if (e != null)
                ErrorReporter.reportError(handler, "", e, getAppData());

            return;
        }

        String errorDescription = myerrors.getDescription();

        if (StringUtils.isNullOrEmpty(errorDescription)){
            if (e != null)
                ErrorReporter.reportError(handler, "", e, getAppData());

            return;
        }

        ScreenController activitySupport = getActivity();

        // "##EXITAPP##" does not contain "##EXIT##", so the first two branches never overlap.
        // "##STARTREPLICA##" is honoured only together with one of those exit markers.
        if (errorDescription.contains("##EXIT##") || errorDescription.contains("##END##")){
            if (errorDescription.contains("##STARTREPLICA##"))
                startReplicator();

            if (activitySupport != null)
                activitySupport.setCurrentTab(activitySupport.getRequestCode());
        } else if (errorDescription.contains("##EXITAPP##")){
            if (errorDescription.contains("##STARTREPLICA##"))
                startReplicator();

            appcontext.setFullscreen(true);

            if (activitySupport != null)
                activitySupport.setCurrentTab(14);
        } else if (errorDescription.contains("##LOGIN_START##"))
            LoginHelper.handleLoginStart(dataObject, errorDescription, activitySupport);
        else
            ErrorReporter.reportError(handler, "", null, getAppData());

        // Reached only when a description was present, so the early returns above leave the app's
        // error info set.
        myerrors.Clear();
    }

    private void setThrowableDetails(Throwable t, CharSequence message){
        // A null message clears the detail to "".
        String detailMessage = message != null ? message.toString() : "";

        ReflectionUtils.setField(t, fieldDetailMessage, detailMessage);
    }

    private void startReplicator(){
        ScreenController activitySupport = getActivity();

        if (activitySupport != null) {
            activitySupport.release();
        }
    }

    @Override
    public void onPreExecute() {
        AsyncTaskHelper.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        AsyncTaskHelper.onProgressUpdate(this, values);
    }

    @Override
    public Void call() {
        // Names the worker thread for the run. The return value is always null, and results reach
        // the caller through onPostExecute.
        Thread.currentThread().setName("EventCallbackTask");
        runEvent();
        return null;
    }

    public void onPostExecute(Object result) {
        // The button is re-enabled only while the activity is still reachable. The callback runs
        // regardless and may get an empty or partial list.
        if (getActivity() != null){
            View v = getButton();
            if (v != null)
                v.setClickable(true);
        }

        if (onEventFinishedCallback != null)
            onEventFinishedCallback.onEventFinished(lstScriptResults);
    }

    public void runEvent(){
        // These guards return before the try, so on these paths the busy flag is not reset here.
        if (getAppData() == null) return;
        if (dataObject == null) return;
        if (isCancelled()) return;

        try{
            Utils.ScriptType language = mapCallbacks.getOwner();
            if (language == Utils.ScriptType.JAVASCRIPT)
                executeJavascriptCallbacks(mapCallbacks);
            else if (language == Utils.ScriptType.VBSCRIPT)
                executeVbscriptCallbacks(mapCallbacks);
            else
                throw new IllegalArgumentException("Unknown script language " + language.name());

            if (isCancelled()) return;

            // An object pushed by a script takes priority: it is opened and the method returns,
            // which skips the error check. With pushExit set, the object's view is created, the
            // flag is cleared and the tab switches back to the request code.
            XoneDataObject pushedObject = (XoneDataObject) dataObject.getOwnerApp().PopValue();

            if (pushedObject != null){
                ScreenController activitySupport = getActivity();

                if (activitySupport != null) {
                    if (dataObject.getOwnerApp().getPushExit()) {
                        activitySupport.createObjectView(pushedObject, 1);
                        dataObject.getOwnerApp().setPushExit(false);
                        activitySupport.setCurrentTab(activitySupport.getRequestCode());
                    } else {
                        activitySupport.getObjectView(pushedObject);
                    }
                }
                return;
            }else if (isCancelled())
                return;

            // Without an exception, handleErrors still runs when the app holds error info, so a
            // script can signal the marker-driven actions just by setting an error.
            if (dataObject.getOwnerApp().getError() != null)
                handleErrors(null);
        } catch(Exception e){
            handleErrors(e);
        } finally {
            // Runs on every path through the try, including exceptions and early returns inside
            // it.
            IXoneApp appData = getAppData();

            if (appData != null)
                appData.setisbusy(false);
        }
    }
}
