/*
 * Handles the broadcast that reports the outcome of an outgoing SMS, identified by its "sId"
 * extra. Success deletes the message from SmsQueueDatabase. The four listed SmsManager error codes
 * mark it for retry and queue a new send pass, and any other code is only logged.
 */
package com.pelvera.android.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import app.sms.SmsQueueDatabase;
import app.sms.SmsHelper;

import intents.IntentExtras;

import activitysupport.AppContext;

public final class SmsSentResult extends BroadcastReceiver {
    public final void handleFailure(final AppContext ctx, final String strId) {
        final SmsQueueDatabase db = SmsQueueDatabase.getInstance(ctx, true);
        if (db != null)
            db.setRetryByErrorStatus(strId);

        // Queued with bInitialLaunch false, so sending statuses are not reset and the worker waits
        // the current retry interval before resending.
        SmsSenderService.enqueueSend(ctx, false);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final AppContext ctx = (AppContext) context.getApplicationContext();

        // getResultCode holds the reported send outcome. The message id defaults to an empty
        // string when the extra is missing.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                String strMessageId = IntentExtras.getString(intent, "sId", "");
                SmsHelper.logMessage("Message ID: " + strMessageId + " Status: RESULT_OK");

                SmsQueueDatabase db = SmsQueueDatabase.getInstance(ctx, true);
                // If there is no database, the sent message's row stays in place.
                if (db != null)
                    db.deleteSentSms(strMessageId);
                break;

            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                strMessageId = IntentExtras.getString(intent, "sId", "");
                SmsHelper.logMessage("Message ID: " + strMessageId + " Status: RESULT_ERROR_GENERIC_FAILURE");
                handleFailure(ctx, strMessageId);
                break;

            case SmsManager.RESULT_ERROR_NO_SERVICE:
                strMessageId = IntentExtras.getString(intent, "sId", "");
                SmsHelper.logMessage("Message ID: " + strMessageId + " Status: RESULT_ERROR_NO_SERVICE");
                handleFailure(ctx, strMessageId);
                break;

            case SmsManager.RESULT_ERROR_NULL_PDU:
                strMessageId = IntentExtras.getString(intent, "sId", "");
                SmsHelper.logMessage("Message ID: " + strMessageId + " Status: RESULT_ERROR_NULL_PDU");
                handleFailure(ctx, strMessageId);
                break;

            case SmsManager.RESULT_ERROR_RADIO_OFF:
                strMessageId = IntentExtras.getString(intent, "sId", "");
                SmsHelper.logMessage("Message ID: " + strMessageId + " Status: RESULT_ERROR_RADIO_OFF");
                handleFailure(ctx, strMessageId);
                break;

            default:
                // Unrecognized codes neither delete nor retry the message, so its queue row keeps
                // whatever state it had.
                strMessageId = IntentExtras.getString(intent, "sId", "");
                SmsHelper.logMessage("Message ID: " + strMessageId + " Status: " + "Unknown");
                break;
        }
    }
}
