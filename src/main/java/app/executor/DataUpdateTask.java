/*
 * Renames its thread, pushes a value into a data object through FieldHelper.setFieldValues, then
 * tells the owning screen about it. With finishAfter it resets the screen's permissions; otherwise
 * it passes the object, method name and parameter names to handleFieldChange. The screen is held
 * weakly and reread before each use, so each screen step is dropped once it has been collected.
 * Script failures go to handleError, which acts on control markers in the app's stored error
 * description. Other failures and plain descriptions end in reportError.
 */
package app.executor;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.fields.FieldHelper;
import activitysupport.AppContext;
import activitysupport.SqlErrorInfo;
import activitysupport.XoneActivityHost;
import activitysupport.ErrorReporter;
import helpers.LoginHelper;
import utils.StringUtils;

import java.lang.ref.WeakReference;

import exceptions.ScriptException2;

public final class DataUpdateTask implements Runnable {
    /**
     * Markers searched for inside the app's stored error description. One description can carry
     * several; the exit and end markers are tested first, then the app-exit marker, then the login
     * marker.
     */
    private static final String STR_EXIT = "##EXIT##";
    private static final String STR_END = "##END##";
    private static final String STR_EXIT_APP = "##EXITAPP##";
    private static final String STR_START_REPLICA = "##STARTREPLICA##";
    private static final String STR_LOGIN_START = "##LOGIN_START##";

    /**
     * Held weakly so the task never keeps the screen alive; a null from get means the screen is
     * gone and the dependent step is dropped.
     */
    public final @NonNull WeakReference activityRef;
    public final @NonNull IXoneObject xoneObject;
    public final @NonNull String methodName;
    public final @Nullable Object[] args;
    public final boolean finishAfter;
    public final @Nullable String[] paramNames;

    public DataUpdateTask(@NonNull XoneBaseActivity activity, @NonNull IXoneObject oXoneObject, @NonNull String methodName,
                   @Nullable Object[] args, boolean finishAfter, @Nullable String[] paramNames) {
        super();
        this.activityRef = new WeakReference(activity);
        this.xoneObject = oXoneObject;
        this.methodName = methodName;
        this.args = args;
        this.finishAfter = finishAfter;
        this.paramNames = paramNames;
    }

    /**
     * Reads the app's stored error rather than the exception to decide what a script failure
     * means. An exit or end marker refreshes the request manager for request codes 511 and 502, or
     * switches the screen's tab otherwise. An app-exit marker turns loading on for 502 and 509, or
     * refreshes otherwise. A login marker starts the login flow, and any other text is reported as
     * a new exception. With no app or no screen nothing happens.
     */
    public final void handleError(@NonNull Exception error) {
        final AppContext appContext = xoneApp.getInstance();
        final IXoneApp app = xoneApp.getAppData();

        if (app == null) return;

        final XoneBaseActivity activity = (XoneBaseActivity) activityRef.get();

        if (activity == null) return;

        final SqlErrorInfo appError = app.getError();

        if (appError != null) {
            final String errorString = appError.getDescription();

            if (!StringUtils.isEmpty(errorString)) {
                if ((errorString.contains(STR_EXIT) || errorString.contains(STR_END))) {
                    if (errorString.contains(STR_START_REPLICA)) {
                        // The start-replica marker is checked on top of an exit marker, so a
                        // description holding both calls release on the screen and then goes on
                        // with the exit handling.
                        activity.release();
                    }

                    final Intent intent = activity.getIntent();
                    // A screen started without this extra gets -1 and so takes the tab branch.
                    final int requestCode = intent.getIntExtra("requestCode", -1);

                    if (requestCode == 511 ||
                            requestCode == 502) {
                        xoneApp.getInstance().setFullscreen(true);
                        final XoneActivityHost requestManager = appContext.getRequestManager();
                        if (requestManager == null) return;
                        requestManager.refresh();
                    } else {
                        activity.setCurrentTab(((XoneBaseActivity) activityRef.get()).getRequestCode());
                    }
                } else if (errorString.contains(STR_EXIT_APP)) {
                    if (errorString.contains(STR_START_REPLICA)) {
                        activity.release();
                    }
                    xoneApp.getInstance().setFullscreen(true);
                    final Intent intent = activity.getIntent();
                    final int requestCode = intent.getIntExtra("requestCode", -1);

                    final XoneActivityHost requestManager = appContext.getRequestManager();
                    if (requestManager == null) return;

                    if (requestCode == 502 ||
                            requestCode == 509) {
                        requestManager.setLoading(true);
                    } else {
                        requestManager.refresh();
                    }
                } else if (errorString.contains(STR_LOGIN_START)) {
                    LoginHelper.startLogin(xoneObject, errorString, activity);
                } else {
                    reportError(new Exception(errorString));
                }
                // Cleared once a non-empty description has been acted on, so a later failure does
                // not see the same markers.
                appError.Clear();
            } else {
                // An empty description carries no markers, so the exception passed in is reported
                // as it is.
                if (error != null) {
                    reportError(error);
                }
            }
        } else {
            if (error != null) {
                reportError(error);
            }
        }
    }

    /**
     * With the screen gone there is no handler to report through, so the stack trace is only
     * printed.
     */
    public final void reportError(@NonNull Exception error) {
        final XoneBaseActivity activity = (XoneBaseActivity) activityRef.get();

        if (activity == null) {
            error.printStackTrace();
            return;
        }

        ErrorReporter.report(activity.getHandler(), "", error, xoneApp.getAppData());
    }

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("UpdateDataObjectValueThread");

            if (!FieldHelper.setFieldValues(xoneApp.getInstance(), xoneObject, methodName, args)) {
                return;
            }
        } catch (ScriptException2 ex2) {
            handleError(ex2);
        } catch (Exception ex) {
            reportError(ex);
        }

        // Reached after a successful set and also after either catch, so a failed set still
        // updates the screen; only a false result from setFieldValues skips this.
        final XoneBaseActivity activity = (XoneBaseActivity) activityRef.get();
        if (activity == null) return;

        try {
            if (finishAfter) {
                activity.setPermissions(null);
            } else {
                activity.handleFieldChange(xoneObject, methodName, paramNames);
            }
        } catch (Exception ex) {
            activity.handleError(ex);
        }
    }
}
