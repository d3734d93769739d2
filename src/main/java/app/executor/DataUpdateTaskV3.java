/*
 * Like DataUpdateTask, pushes a value into a data object and then updates the screen, with three
 * differences. The screen must be alive and not closing before anything runs, and the screen
 * itself is the context given to setFieldValues. Any exception, including one from the set, goes
 * straight to the screen's handleError.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IXoneObject;

import app.fields.FieldHelper;

import java.lang.ref.WeakReference;

public final class DataUpdateTaskV3 implements Runnable {
    public final @NonNull WeakReference activityRef;
    public final @NonNull IXoneObject xoneObject;
    public final @NonNull String methodName;
    public final @Nullable Object[] args;
    public final boolean finishAfter;
    public final boolean noUpdate;

    public DataUpdateTaskV3(@NonNull XoneBaseActivity activity, @NonNull IXoneObject oXoneObject,
                     @NonNull String methodName, @Nullable Object[] args, boolean finishAfter, boolean bNoUpdate) {
        super();
        this.activityRef = new WeakReference(activity);
        this.xoneObject = oXoneObject;
        this.methodName = methodName;
        this.args = args;
        this.finishAfter = finishAfter;
        this.noUpdate = bNoUpdate;
    }

    /**
     * Returns null both when the screen was collected and when it is closing, so run starts
     * nothing on a screen that is going away.
     */
    public XoneBaseActivity getActivity() {
        final XoneBaseActivity activity = (XoneBaseActivity) activityRef.get();

        if (activity == null) return null;

        if (activity.isClosing()) return null;

        return activity;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("UpdateDataObjectValueThreadV3");
        final XoneBaseActivity activity = getActivity();

        if (activity == null) return;

        try {
            if (!FieldHelper.setFieldValues(activity, xoneObject, methodName, args)) {
                return;
            }

            // noUpdate stops after a successful set, so neither the permission reset nor
            // notifyFieldChanged runs.
            if (noUpdate) return;

            if (finishAfter) {
                activity.setPermissions(null);
            } else {
                activity.notifyFieldChanged(xoneObject, methodName);
            }
        } catch (Exception ex) {
            activity.handleError(ex);
        }
    }
}
