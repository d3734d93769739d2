/*
 * Background worker for SMS intents, such as those enqueued by FrameworkSmsCommandReceiver.
 * onHandleWork accepts only the SMS_RECEIVED action, handleSmsIntent filters and joins the message
 * parts, and storeSmsMessage applies SmsDecoder's rules when one matches. Exceptions on this path
 * go to handleError, which shows them through an ErrorReporter when the activity from
 * getFragmentManager is one, and otherwise prints them.
 */
package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.SparseArray;

import app.sms.SmsDecoder;
import app.sms.SmsHelper;

import com.pelvera.android.utils.Utils;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;

import androidx.core.app.JobIntentService;

public final class FrameworkSmsReceiverJobIntentService extends JobIntentService {
    public static void enqueueSmsWork(Context context, Intent intent) {
        // Every enqueue uses job id 2000 and the application context, so all work for this service
        // shares one job id.
        JobIntentService.enqueueWork(context.getApplicationContext(), FrameworkSmsReceiverJobIntentService.class, 2000, intent);
    }

    @Override
    public void onHandleWork(final Intent intent) {
        SmsHelper.logMessage("FrameworkSmsReceiverJobIntentService(): onHandleWork()");

        try {
            final String action = intent.getAction();
            // Other actions are ignored. The receiver's setClass redirect leaves the original SMS
            // action intact, so its intents pass this check.
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action))
                handleSmsIntent(intent);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public final AppContext getSmsApp() {
        return (AppContext) this.getApplicationContext();
    }

    public final void handleError(Throwable e) {
        androidx.fragment.app.FragmentActivity m = getSmsApp().getFragmentManager();

        if (m instanceof ErrorReporter)
            ((ErrorReporter) m).showError(e);
        else
            e.printStackTrace();
    }

    public final void handleSmsIntent(final Intent intent) {
        SmsHelper.logMessage("SmsReceiverService(): Intercept SMS");

        if (intent == null) {
            SmsHelper.logMessage("SmsReceiverService(): Empty intent received");
            return;
        }

        final Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        final SmsMessage[] msgs = Utils.getSmsMessages(intent);
        if (msgs.length <= 0)
            return;

        final SmsMessage sms = msgs[0];
        // Only the first part decides the outcome: class 0 messages and replace-type messages are
        // skipped entirely.
        if (sms.getMessageClass() != SmsMessage.MessageClass.CLASS_0) {
            if (!sms.isReplace()) {
                final SparseArray<String> mapMessages = new SparseArray<>();
                final String strOriginatingAddress = sms.getOriginatingAddress();
                final StringBuilder sbMessage = new StringBuilder();

                // Bodies are appended in PDU order, so a multipart message is rebuilt as one
                // string.
                for (int i = 0; i < msgs.length; i++) {
                    mapMessages.put(i, msgs[i].getMessageBody());
                    sbMessage.append(msgs[i].getMessageBody());
                }

                storeSmsMessage(strOriginatingAddress, sbMessage.toString());
            }
        }
    }

    public final void storeSmsMessage(final String strOriginatingAddress, final String strMessage) {
        if (TextUtils.isEmpty(strMessage))
            return;

        // Only apply the rules when the message matches at least one of them
        final AppContext ctx = getSmsApp();
        final int result = SmsDecoder.findMatchingRule(ctx, strOriginatingAddress, strMessage);

        // A result of 1 applies the rules, while 0 or any negative value leaves the message alone.
        if (result > 0)
            SmsDecoder.applyRules(ctx, strOriginatingAddress, strMessage);
    }
}
