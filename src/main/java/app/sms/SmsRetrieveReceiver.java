/*
 * Receives one SMS Retriever broadcast and forwards the message text and an outcome code
 * ("success", "timeout" or "error") to the stored script callback. The callback runs as a serial
 * ScriptCallTask with the data object and user data given at construction. The receiver
 * unregisters itself through the stored app context after handling that action, whatever the
 * outcome.
 */
package app.sms;

import app.callbacks.ScriptCallTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelvera.interfaces.IXoneObject;

import intents.IntentExtras;

import activitysupport.ErrorReporter;
import activitysupport.ScreenController;
import activitysupport.AppContext;

public final class SmsRetrieveReceiver extends BroadcastReceiver {
    public final AppContext context;
    public final IXoneObject xoneObject;
    public final Object userData;

    public SmsRetrieveReceiver(AppContext context, IXoneObject xoneObject, Object userData) {
        this.context = context;
        this.xoneObject = xoneObject;
        this.userData = userData;
    }

    /**
     * Other actions are ignored and leave the receiver registered.
     */
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            try {
                // Even on this early return, the finally block unregisters the receiver.
                if (this.context.getXoneApp() == null) {
                    return;
                }
                Status status = IntentExtras.getParcelableExtra(intent, "com.google.android.gms.auth.api.phone.EXTRA_STATUS", (Status)null);
                String message = IntentExtras.getStringExtra(intent, "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "");
                // A missing status and any code other than SUCCESS or 15 leave "error".
                String returnCode = "error";
                if (status != null) {
                    switch(status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            returnCode = "success";
                            break;
                        case 15:
                            returnCode = "timeout";
                    }
                }

                // The script gets two arguments in order: the message text, which is "" when the
                // extra is absent, and the outcome code.
                ScriptCallTask scriptTask = new ScriptCallTask(this.context, this.xoneObject, false, this.userData, new Object[]{message, returnCode});
                scriptTask.runSeriallyAsyncTask();
            } catch (Exception ex) {
                // Errors are shown through the screen controller when there is one, and printed
                // otherwise.
                ErrorReporter errorReporter = (ScreenController) this.context.getFragmentManager();
                if (errorReporter == null) {
                    ex.printStackTrace();
                } else {
                    errorReporter.showError(ex);
                }
            } finally {
                ((Context) this.context).unregisterReceiver(this);
            }

        }
    }
}
