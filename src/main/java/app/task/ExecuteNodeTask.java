/*
 * Runs one script node of a data object on an AsyncTask worker and then updates the screen that
 * started it. The constructor turns a method expression into a node name, looks the node up, reads
 * its refresh attributes and gives a wrapper of the node to the page. onPreExecute registers the
 * task with the application, and doInBackground runs the node and reads any error the app is
 * holding. Marker strings and error numbers then choose between closing the page, exiting,
 * starting a login or showing the error, and they set exitRequested, which decides whether a
 * refresh message is posted. onPostExecute applies property refreshes, re-enables the button,
 * unregisters the task and calls the listener.
 */
package app.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import helpers.LoginHelper;
import utils.StringUtils;

import actions.ActionEvent;

import exceptions.ScriptException2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import activitysupport.XoneActivityHost;
import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;
import activitysupport.XmlNode;

final public class ExecuteNodeTask extends AsyncTask<Void, Void, Exception> {
    public final boolean refresh;
    /**
     * Property names parsed from the node's "refresh-prop" attribute; finish passes them to the
     * page once the node has run.
     */
    public final Set refreshProps;
    public final Object[] args;
    public final String nodeName;
    /**
     * Set by handleSignal and reportAndStop and read later in runNode, where a true value stops
     * the refresh message from being posted.
     */
    public boolean exitRequested;
    public final String methodName;
    public final boolean requiresVisible;
    public final Handler handler;
    public final WeakReference pageRef;
    /**
     * Wraps the resolved node. The constructor gives it to the page as its panel, and finish gives
     * it to the page again through setAdapter.
     */
    public final ActionEvent nodeWrapper;
    public final WeakReference buttonRef;
    public final CompletionListener callback;
    public final IXoneObject xoneObject;

    public ExecuteNodeTask(WeakReference pageRef, WeakReference buttonRef, IXoneObject xoneObject, Handler handler, String methodName, Object[] args, CompletionListener callback, boolean requiresVisible) {
        this.pageRef = pageRef;
        this.buttonRef = buttonRef;
        this.xoneObject = xoneObject;
        this.handler = handler;
        // A null expression fails inside extractMethodName's trim with a NullPointerException,
        // before the emptiness check below.
        this.methodName = ExecuteNodeTask.extractMethodName(methodName);
        this.exitRequested = false;
        this.args = copyArgs(args);
        this.callback = callback;
        this.requiresVisible = requiresVisible;
        if (TextUtils.isEmpty(this.methodName)) {
            throw new IllegalArgumentException("ExecuteNode error, method not found");
        } else {
            // Drops any argument text, so "save(1)" becomes the node name "save".
            nodeName = ExecuteNodeTask.baseName(this.methodName);
            if (TextUtils.isEmpty(this.nodeName)) {
                throw new IllegalArgumentException("ExecuteNode error, node name not found");
            } else {
                // A missing node stops construction, so Builder2.build fails with this exception
                // rather than returning a task.
                XmlNode _node = this.xoneObject.GetNode(this.nodeName);
                if (_node == null) {
                    throw new NullPointerException("ExecuteNode error, node " + this.nodeName + " not found");
                }
                this.nodeWrapper = new ActionEvent(_node);
                final ScreenController page = this.getPage();
                if (null != page) {
                    page.setPanel(this.nodeWrapper);
                }
                // The page is refreshed after the run unless the node sets refresh to false;
                // refresh-children defaults to false.
                this.refresh = StringUtils.parseBoolean(_node.getAttribute("refresh"), true);
                final boolean refreshChildren = StringUtils.parseBoolean(_node.getAttribute("refresh-children"), false);
                this.refreshProps = Utils.parseRefreshValues(_node.getAttribute("refresh-prop"), false);
                // The page's interactive flag is set from refresh-children only when the node
                // names at least one property to refresh.
                if (refreshProps != null && !refreshProps.isEmpty() && page != null) {
                    page.setInteractive(refreshChildren);
                }
            }
        }
    }

    /**
     * Returns null when there is no app data or the app holds no error, so callers need only a
     * null check.
     */
    public static SqlErrorInfo getAppError() {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null) {
            return null;
        } else if (!appData.ContainsError()) {
            return null;
        } else {
            return appData.getError();
        }
    }

    /**
     * The cut is made only when '(' comes after at least one character, so " (x)" is trimmed to
     * "(x)" and returned unchanged.
     */
    public static String baseName(final String input) {
        String result = input.trim();
        int pos = result.indexOf('(');
        if (pos > 0) {
            result = result.substring(0, pos);
        }
        return result;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        return this.runNode(params);
    }

    /**
     * Returns null on success, on a skipped run and on interruption. It returns the exception only
     * for other failures, and onPostExecute passes that value to the listener.
     */
    public Exception runNode(Void... params) {
        if (!TextUtils.isEmpty(nodeName)) {
            Thread.currentThread().setName("ExecuteNodeTask::" + nodeName);
        } else {
            Thread.currentThread().setName("ExecuteNodeTask");
        }
        // Without app data or a data object nothing runs and the result is null.
        if (xoneApp.getAppData() != null && this.xoneObject != null) {
            try {
                if (requiresVisible) {
                    // Only run while the owning page is still alive, visible and in front
                    final ScreenController page = this.getPage();
                    if (page == null || page.isClosed() || !page.isVisible()) {
                        return null;
                    }
                    if (xoneApp.getInstance().getActivePage() != page) {
                        return null;
                    }
                }
                if (TextUtils.isEmpty(this.methodName)) {
                    return null;
                }
                final IXoneApp app = xoneApp.getAppData();
                if (app != null) {
                    // The busy flag is cleared in the finally block, which runs on every exit from
                    // the try, including the early returns above.
                    app.setisbusy(true);
                }
                // With arguments, the node is looked up again by name and called with the copied
                // array. Without them, the full method string is passed to ExecuteNode.
                if (this.args != null) {
                    this.xoneObject.ExecuteNode(this.xoneObject.GetNode(nodeName), this.args);
                } else {
                    this.xoneObject.ExecuteNode(this.methodName);
                }
                // The script may have left an object on the stack to be opened
                if (this.xoneObject.getOwnerApp().checkStackValueClass(IXoneObject.class)) {
                    // Popping removes the object from the app's value stack, so it is opened only
                    // once.
                    IXoneObject object = (IXoneObject) this.xoneObject.getOwnerApp().PopValue();
                    if (object != null) {
                        final ScreenController page = this.getPage();
                        if (page != null) {
                            // With the push-exit flag set, the object is opened for a result with
                            // code 1, the flag is reset, and the page switches to the tab for its
                            // own request code.
                            if (this.xoneObject.getOwnerApp().getPushExit()) {
                                page.editObjectForResult(object, 1);
                                this.xoneObject.getOwnerApp().setPushExit(false);
                                page.setCurrentTab(page.getRequestCode());
                                return null;
                            }
                            page.editObject(object);
                        }
                        // Returning here skips the error check and the refresh below whenever an
                        // object was opened or the page was gone.
                        return null;
                    }
                }
                if (this.xoneObject.getOwnerApp().ContainsError()) {
                    final SqlErrorInfo err = this.xoneObject.getOwnerApp().getError();
                    // handleSignal is tried first; only an error it did not handle and whose
                    // description is not empty is shown and cleared.
                    if (err != null && !handleSignal(err.getDescription(), err, null) && !TextUtils.isEmpty(err.getDescription())) {
                        reportAndStop(this.getPage(), err, new ScriptException2(err.getNumber(), err.getDescription()));
                    }
                }
                // The refresh is posted only when no earlier message 2008 is still queued, so
                // repeated runs do not stack refreshes.
                if (!exitRequested && refresh && !handler.hasMessages(2008)) {
                    Message message = handler.obtainMessage(2008);
                    message.what = 2008;
                    message.arg2 = 2;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                // Scripts throw InterruptedException unchecked, so it is told apart here.
                if (e instanceof InterruptedException) {
                    Utils.log("XOneAndroidFramework",
                            "ExecuteNodeTask interrupted before completion. The app was probably killed or closed normally.");
                    return null;
                }
                // The error is reported here, and the exception is returned as well so that the
                // listener sees the failure.
                handleFailure(e);
                return e;
            } finally {
                final IXoneApp app = xoneApp.getAppData();
                if (app != null) {
                    app.setisbusy(false);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The dialog and button index are ignored; the page is simply reloaded.
     */
    public static void reloadPage(final ScreenController page, DialogInterface dialog, int which) {
        page.reload();
    }

    public final ScreenController getPage() {
        if (this.pageRef != null) {
            return (ScreenController) pageRef.get();
        }
        return null;
    }

    /**
     * Copies the array one level deep: each List becomes a new Vector with the same elements, and
     * every other element is shared. For example, [a list of 2 items, "x"] becomes [a Vector of
     * those 2 items, the same "x"].
     */
    public final Object[] copyArgs(Object[] cargs) {
        if (cargs == null) {
            return null;
        } else {
            final int count = cargs.length;
            Object[] _args = new Object[count];
            for (int i = 0; i < count; i++) {
                if (cargs[i] instanceof List) {
                    _args[i] = new Vector((List) cargs[i]);
                } else {
                    _args[i] = cargs[i];
                }
            }
            return _args;
        }
    }

    // Marker strings in the error description decide how the page reacts after the script
    public final boolean handleSignal(String description, SqlErrorInfo err, Exception signal) {
        if (description == null) {
            description = "";
        }
        final ScreenController page = this.getPage();
        // "##EXITAPP##" does not contain "##EXIT##", because "AP" follows "EXIT", so exit-app
        // descriptions reach their own branch below.
        if (!description.contains("##EXIT##") && !description.contains("##END##")) {
            // Exit-app switches to fullscreen and moves the page to tab 14, releasing the page
            // first when replication is also requested.
            if (description.contains("##EXITAPP##")) {
                if (description.contains("##STARTREPLICA##") && page != null) {
                    page.release();
                }
                this.exitRequested = true;
                xoneApp.getInstance().setFullscreen(true);
                if (page != null) {
                    page.setCurrentTab(14);
                }
                if (err != null) {
                    err.Clear();
                }
                return true;
            } else if (description.contains("##LOGIN_START##")) {
                this.exitRequested = true;
                LoginHelper.startLogin(this.xoneObject, description, page);
                if (err != null) {
                    err.Clear();
                }
                return true;
            } else if (signal instanceof ScriptException2) {
                return reportAndStop(page, err, signal);
            } else if (err != null) {
                // Error numbers are checked only when the description holds no marker and the
                // signal is not a ScriptException2.
                final int errNumber = err.getNumber();
                final String errDescription = err.getDescription();
                switch (errNumber) {
                    // Error -666 counts as handled with nothing shown, and the error is not
                    // cleared.
                    case -666 -> {
                        this.exitRequested = false;
                        return true;
                    }
                    // These four numbers are always shown to the user and stop the refresh, like a
                    // script exception.
                    case -11822, -11811, -11888, -8100 -> {
                        return reportAndStop(page, err, new ScriptException2(errNumber, errDescription));
                    }
                }
            }
            // Anything else is left for the caller, and any earlier exit request is cancelled.
            this.exitRequested = false;
            return false;
        } else {
            if (description.contains("##STARTREPLICA##") && page != null) {
                page.release();
            }
            this.exitRequested = true;
            if (page != null) {
                // Pages opened with request code 511 or 502 switch to fullscreen and refresh the
                // main host. All other pages move to the tab for their own request code.
                int reqCode = page.getIntent().getIntExtra("requestCode", -1);
                if (reqCode != 511 && reqCode != 502) {
                    page.setCurrentTab(page.getRequestCode());
                } else {
                    xoneApp.getInstance().setFullscreen(true);
                    final XoneActivityHost main = xoneApp.getInstance().getRequestManager();
                    if (main != null) {
                        main.refresh();
                    }
                }
            }
            if (err != null) {
                err.Clear();
            }
            return true;
        }
    }

    /**
     * A before-edit node that has a listener shows a dialog that reloads the page when answered;
     * other failures use the page's plain error display.
     */
    public final void handleError(Exception signal) {
        final ScreenController page = this.getPage();
        if (page == null) {
            signal.printStackTrace();
        } else {
            if (TextUtils.equals(nodeName, "before-edit") && callback != null) {
                page.showErrorDialog(signal, (dlg, which) -> reloadPage(page, dlg, which));
            } else {
                page.showError(signal);
            }
        }
    }

    /**
     * A ScriptException2 is read through its own message. Any other exception is read through the
     * error the app holds, if there is one. Whatever handleSignal does not handle falls back to
     * handleError.
     */
    public final void handleFailure(final Exception signal) {
        if (xoneApp.getAppData() == null) {
            return;
        }
        final SqlErrorInfo err = getAppError();
        if (signal instanceof ScriptException2) {
            final boolean handled = handleSignal(signal.getMessage(), err, signal);
            if (!handled) {
                handleError(signal);
            }
        } else if (err != null) {
            final boolean handled = handleSignal(err.getDescription(), err, null);
            if (!handled) {
                handleError(signal);
            }
        } else {
            handleError(signal);
        }
    }

    /**
     * Example: "executeNode(a(b))" loses its first 11 characters to give "(a(b))". Keeping what
     * lies between the first '(' and the last ')' then gives "a(b)", and baseName reduces that to
     * "a". Text that does not start with "executenode", in any case, is only trimmed.
     */
    public static String extractMethodName(String method) {
        String methodName = method.trim();
        boolean isExecuteNode = methodName.toLowerCase().startsWith("executenode");
        if (isExecuteNode) {
            methodName = methodName.substring(11);
            int start = methodName.toLowerCase().indexOf('(');
            if (start != -1) {
                int end = methodName.toLowerCase().lastIndexOf(')');
                if (end != -1) {
                    methodName = methodName.substring(start + 1, end);
                }
            }
        }
        return methodName;
    }

    /**
     * Always returns true and sets exitRequested, so a caller that uses its result treats the
     * error as handled and skips the refresh.
     */
    public final boolean reportAndStop(final ScreenController page, SqlErrorInfo err, Exception signal) {
        if (page != null) {
            page.showError(signal);
        } else {
            signal.printStackTrace();
        }
        if (err != null) {
            err.Clear();
        }
        this.exitRequested = true;
        return true;
    }


    /**
     * The listener is called last, after the refresh, the adapter, the button and the
     * unregistering have been handled.
     */
    public void finish(Exception result) {
        applyRefreshProps();
        // The page is cast to XoneBaseActivity here, not only to ScreenController as elsewhere.
        final XoneBaseActivity page = (XoneBaseActivity) this.getPage();
        if (page != null) {
            page.setAdapter(this.nodeWrapper);
        }

        Button btn = null;
        if (buttonRef != null) {
            btn = (Button) buttonRef.get();
        }
        if (btn != null) {
            btn.setClickable(true);
        }

        // Pairs with onPreExecute, which adds the task to the same running set; a failure here is
        // printed and does not stop the listener from being called.
        try {
            final xone.runtime.core.XoneApplication app = (xone.runtime.core.XoneApplication) xoneApp.getAppData();
            if (app != null) {
                app.removeFromRunningThreads(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.callback != null) {
            this.callback.onComplete(result);
        }
    }


    /**
     * Refreshes only the named properties, and only while the page still exists.
     */
    public final void applyRefreshProps() {
        final ScreenController page = this.getPage();
        if (page != null && refreshProps != null && !refreshProps.isEmpty()) {
            page.refreshProperties(true, refreshProps);
        }
    }


    @Override
    protected void onPostExecute(Exception result) {
        this.finish(result);
    }


    @Override
    protected void onPreExecute() {

        // Registration happens on the calling thread before the worker starts, so finish can
        // always remove the same task.
        final xone.runtime.core.XoneApplication app = (xone.runtime.core.XoneApplication) xoneApp.getAppData();
        if (app != null) {
            app.addToRunningThreads(this);
        }
    }

    /**
     * Receives null after success, a skipped run or an interruption, and the exception after any
     * other failure.
     */
    public interface CompletionListener {
        void onComplete(Exception result);
    }

    /**
     * Every field starts unset (requiresVisible false, the others null). The constructor reached
     * through build enforces the method name and the node lookup.
     */
    public static class Builder2 {
        public boolean requiresVisible;
        public IXoneObject xoneObject;
        public CompletionListener callback;
        public WeakReference buttonRef;
        public WeakReference pageRef;
        public String methodName;
        public Object[] args;
        public Handler handler;

        public Builder2() {
        }

        /**
         * Each call builds a new task from the current field values, so one builder can start
         * several runs.
         */
        public ExecuteNodeTask build() {
            return new ExecuteNodeTask(pageRef, buttonRef, xoneObject, handler, methodName, args, callback, requiresVisible);
        }

        public Builder2 setPage(final ScreenController aPage) {
            // Only weak references are kept, so the task does not keep the page alive, and getPage
            // returns null once the page has been collected.
            this.pageRef = new WeakReference(aPage);
            return this;
        }

        public Builder2 setButton(final Button b) {
            this.buttonRef = new WeakReference(b);
            return this;
        }

        public Builder2 setXoneObject(final IXoneObject _xoneObject) {
            this.xoneObject = _xoneObject;
            return this;
        }

        public Builder2 setHandler(final Handler _handler) {
            this.handler = _handler;
            return this;
        }

        public Builder2 setMethodName(final String mName) {
            this.methodName = mName;
            return this;
        }

        public Builder2 setCallback(final CompletionListener listener) {
            this.callback = listener;
            return this;
        }

        /**
         * Calling this with no values stores an empty array, not null, so runNode takes the
         * argument-passing branch.
         */
        public Builder2 setArgs(Object... params) {
            this.args = params;
            return this;
        }

        public Builder2 setActivity(final ScreenController aPage) {
            return setPage(aPage);
        }

        public Builder2 setParentActivity(final ScreenController aPage) {
            return setPage(aPage);
        }

        public Builder2 setDataObject(final IXoneObject _xoneObject) {
            return setXoneObject(_xoneObject);
        }

        public Builder2 setNodeName(final String mName) {
            return setMethodName(mName);
        }

        /** The node expression to run, as "name" or "name(arguments)". */
        public Builder2 setParams(final String nodeExpression) {
            return setMethodName(nodeExpression);
        }

        public Builder2 setArguments(final String nodeExpression) {
            return setMethodName(nodeExpression);
        }

        /** The view that started the run; a button is disabled while the node runs. */
        public Builder2 setView(final View view) {
            if (view instanceof Button) {
                setButton((Button) view);
            }
            return this;
        }

        /** Called with the error when the run fails. */
        public Builder2 setOnError(final java.util.function.Consumer<Exception> onError) {
            // Replaces any listener set earlier, and the wrapped consumer is called only when the
            // result is an exception.
            return setCallback(result -> {
                if (result != null) {
                    onError.accept(result);
                }
            });
        }
    }

    /** The same builder, under the name most callers use. */
    public static class Builder extends Builder2 {
    }
}
