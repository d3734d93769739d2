/*
 * Runs one node of an IXoneObject off the UI thread as an AsyncTask, then drives the screen
 * controller from the result. onPreExecute pulls the node name out of the expression and reads the
 * node's refresh attributes. doInBackground hands over to executeNode, which can save, waits for
 * any running script, executes the node, and then opens a returned object, switches tab or posts a
 * refresh message. Errors, and marker strings in the app's error description, go through
 * handleError. The flags bitmask picks which of these steps run.
 */
package app.contentpager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.SqlErrorInfo;
import activitysupport.ScreenController;
import activitysupport.XmlNode;

import activitysupport.ErrorReporter;

import helpers.LoginHelper;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public final class ExecuteNodeTask extends AsyncTask<Boolean, Void, Boolean> {
    public final ScreenController exitContext;
    public final IXoneObject owner;
    /**
     * Set by the paths that leave the screen (tab switch, app exit, login) and checked before the
     * refresh message is posted, so a screen being left is not refreshed.
     */
    public boolean exitFlag;
    public String nodeName;
    public final String nodeExpression;
    /**
     * Reset to true in onPreExecute and then read from the node's refresh attribute; an error
     * numbered -666 on any expression other than selecteditem also clears it.
     */
    public boolean refresh = true;
    public final Object[] arguments;
    public final int flags;
    public final Handler handler;

    public ExecuteNodeTask(ScreenController ctx, IXoneObject owner, Handler handler, String node, int flags, Object[] objArr) {
        this.exitContext = ctx;
        this.owner = owner;
        this.handler = handler;
        this.nodeExpression = node;
        this.exitFlag = false;
        this.flags = flags;

        // A null array leaves arguments null, and executeNode then runs the node by name with no
        // arguments.
        if (objArr == null) {
            this.arguments = null;
            return;
        }

        // lists are passed on as vectors
        ArrayList list = new ArrayList();
        // Each top-level List becomes a new Vector with the same elements in the same order; other
        // values pass through unchanged.
        for (Object obj : objArr) {
            if (obj instanceof List) {
                Vector newVector = new Vector((List)obj);
                list.add(newVector);
            } else {
                list.add(obj);
            }
        }
        this.arguments = list.toArray();
    }

    /**
     * Cuts from the first '(' onward, so "save(1,2)" becomes "save"; text with no '(' or starting
     * with '(' comes back unchanged, and a null expression is caught and returned as null.
     */
    public static String stripArguments(String expression) {
        try {
            int argvStart = expression.indexOf('(');
            if (argvStart > 0)
                return expression.substring(0, argvStart);
            return expression;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expression;
    }

    public Boolean executeNode(Boolean... booleans) {
        IXoneApp app;
        XmlNode node;

        if (!TextUtils.isEmpty(this.nodeName)) {
            Thread.currentThread().setName("GridPageViewExecuteNodeAsyncTask::" + this.nodeName);
        } else {
            Thread.currentThread().setName("GridPageViewExecuteNodeAsyncTask");
        }

        app = xoneApp.getAppData();

        // This return comes before the try, so setisbusy is never touched.
        if (app == null || this.owner == null) {
            return Boolean.FALSE;
        }

        try {
            Thread.sleep(100L);
            // bit 1 saves before running the node, bit 2 after it
            if ((this.flags & 1) > 0)
                saveAndReset();

            if ((this.flags & 32) > 0) {
                this.exitFlag = true;
                this.exitContext.setCurrentTab(this.exitContext.getRequestCode());
                return Boolean.FALSE;
            }

            // Flag 8 stops after the optional pre-save, so flags 9 (1|8) only saves.
            if ((this.flags & 8) > 0) {
                return Boolean.FALSE;
            }

            if (TextUtils.isEmpty(this.nodeName)) {
                return Boolean.FALSE;
            }

            // Polls every 50 ms while a script is reported running; the busy flag raised next is
            // lowered again in the finally block on every path after this point.
            while (app.IsScriptExecute())
                Thread.sleep(50L);

            app.setisbusy(true);

            // With arguments, the node is looked up by its bare name and run with the converted
            // array; without them, the name is passed as is, brackets included.
            if (this.arguments != null) {
                node = this.owner.GetNode(stripArguments(this.nodeName));
                this.owner.ExecuteNode(node, this.arguments);
            } else {
                this.owner.ExecuteNode(this.nodeName);
            }

            IXoneObject retObject = (IXoneObject) this.owner.getOwnerApp().PopValue();

            if (retObject != null) {
                // With push-exit set, the returned object gets a new view, push-exit is cleared,
                // and the screen moves to its request-code tab; otherwise getObjectView is called
                // for the object.
                if (this.owner.getOwnerApp().getPushExit()) {
                    this.exitContext.createObjectView(retObject, 1);
                    this.owner.getOwnerApp().setPushExit(false);
                    this.exitContext.setCurrentTab(this.exitContext.getRequestCode());
                } else {
                    this.exitContext.getObjectView(retObject);
                }
                return Boolean.TRUE;
            }

            if (this.owner.getOwnerApp().getError() != null) {
                handleError(null);
            }

            if ((this.flags & 2) > 0) {
                saveAndReset();
            }

            // Flag 64 leaves the screen after a run and flag 16 skips the refresh. Otherwise
            // message 2008 is posted only when none is queued yet, so back-to-back tasks do not
            // stack refreshes.
            if ((this.flags & 64) <= 0) {
                if ((this.flags & 16) > 0) {
                    return Boolean.FALSE;
                }

                if (!this.exitFlag && this.refresh && !this.handler.hasMessages(2008)) {
                    Message msg = this.handler.obtainMessage(2008);
                    msg.what = 2008;
                    msg.arg2 = 12;
                    this.handler.sendMessage(msg);
                }

                return Boolean.TRUE;
            } else {
                this.exitFlag = true;
                this.exitContext.setCurrentTab(this.exitContext.getRequestCode());
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            // An app error numbered -666 turns the refresh off unless the expression is exactly
            // selecteditem; handleError then acts on the error, and the method still returns TRUE.
            if (hasError()) {
                SqlErrorInfo error = app.getError();
                if (error != null && error.getNumber() == -666 && !this.nodeExpression.equals("selecteditem"))
                {
                    this.refresh = false;
                }
            }
            handleError(e);
        } finally {
            app.setisbusy(false);
        }

        return Boolean.TRUE;
    }

    // Returns the text between the brackets of an executenode(...) call, or the caption itself
    public final String extractNodeName(String nodeCaption) {
        String ret = nodeCaption;
        // The keyword is found case-insensitively, but the positions are applied to the original
        // text, so "ExecuteNode(save)" gives "save".
        int node = ret.toLowerCase().indexOf("executenode");

        if (node >= 0) {
            int nStart = ret.indexOf("(", node);
            int nEnd = ret.indexOf(")", nStart);

            if (nStart > 10 && nStart < nEnd) {
                ret = ret.substring(nStart + 1, nEnd);
                if (StringUtils.isEmpty(ret))
                    return nodeCaption;
            }
        }

        return ret;
    }

    public final void handleError(Exception ex) {
        String command;
        IXoneApp app = xoneApp.getAppData();

        if (app == null) {
            if (ex != null)
                ex.printStackTrace();
            return;
        }

        SqlErrorInfo error = app.getError();
        if (error != null) {
            command = error.getDescription();

            if (!StringUtils.isEmpty(command)) {
                // Markers are tested in this order: ##EXIT## or ##END## leaves the screen,
                // ##EXITAPP## (which does not contain ##EXIT##) requests app exit and shows tab
                // 14, ##LOGIN_START## hands the description to the login helper, and anything else
                // is reported. ##STARTREPLICA## together with an exit marker releases the
                // controller first.
                if (!command.contains("##EXIT##") && !command.contains("##END##")) {
                    if (!command.contains("##EXITAPP##")) {
                        if (!command.contains("##LOGIN_START##")) {
                            this.exitFlag = false;
                            ErrorReporter.report(this.handler, "", null, app);
                        } else {
                            this.exitFlag = true;
                            LoginHelper.startLogin(this.owner, command, this.exitContext);
                        }
                    } else {
                        if (command.contains("##STARTREPLICA##"))
                            this.exitContext.release();
                        this.exitFlag = true;
                        xoneApp.getInstance().setExitRequested(true);
                        this.exitContext.setCurrentTab(14);
                    }
                } else {
                    if (command.contains("##STARTREPLICA##"))
                        this.exitContext.release();
                    this.exitFlag = true;
                    this.exitContext.setCurrentTab(this.exitContext.getRequestCode());
                }

                // The error is cleared once it has been handled. An error with an empty
                // description is left in place, and only the exception, if there is one, is
                // reported.
                app.getError().Clear();
            } else if (ex != null) {
                ErrorReporter.report(this.handler, "", ex, app);
            }

        } else if (ex != null) {
            ErrorReporter.report(this.handler, "", ex, app);
        }
    }

    @Override
    public Boolean doInBackground(Boolean... booleans) {
        return this.executeNode(booleans);
    }

    public final boolean hasError() {
        boolean ret;
        ret = false;
        IXoneApp app = xoneApp.getAppData();
        if (app != null) {
            try {
                if (app.getError() != null) {
                    ret = true;
                }
            } catch (Exception e) {
                // treated as no error
            }
        }

        return ret;
    }

    /**
     * Waits for running scripts the same way executeNode does; an InterruptedException reaches
     * executeNode's catch.
     */
    public final void saveAndReset() throws InterruptedException {
        IXoneApp app = xoneApp.getAppData();
        if (app == null)
            return;

        while (app.IsScriptExecute()) {
            Thread.sleep(50L);
        }

        this.owner.Save();
        this.owner.setVariables("NEW", 0);
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground, so nodeName and refresh are ready before
        // executeNode reads them.
        this.refresh = true;
        this.nodeName = extractNodeName(this.nodeExpression);
        if (!TextUtils.isEmpty(this.nodeName)) {
            XmlNode ret = this.owner.GetNode(stripArguments(this.nodeName));

            if (ret != null) {
                this.refresh = StringUtils.parseBoolean(ret.getAttribute("refresh"), true);
                Set<String> refreshItems = Utils.parseRefreshValues(ret.getAttribute("refresh-prop"), false);
                if (refreshItems != null && !refreshItems.isEmpty()) {
                    this.exitContext.setEnabledItems(true, refreshItems);
                }
            }
        }
    }
}
