/*
 * Receives incoming SMS broadcasts and hands each intent to FrameworkSmsReceiverJobIntentService
 * for background handling. It then joins the message parts itself and asks SmsDecoder whether a
 * command rule matches. A match result of exactly 1 aborts the broadcast.
 */
package com.pelvera.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import app.sms.SmsDecoder;
import app.sms.SmsHelper;

import com.pelvera.android.utils.Utils;

import activitysupport.AppContext;

public final class FrameworkSmsCommandReceiver extends BroadcastReceiver {
    public final int runCommand(final AppContext ctx, final String strOriginatingAddress, final String strMessage) {
        if (TextUtils.isEmpty(strMessage))
            return 0;

        int result = SmsDecoder.findMatchingRule(ctx, strOriginatingAddress, strMessage);
        // Negative decoder results are clamped to 0: -1 becomes 0, while 2 stays 2. An empty
        // message returns 0 without consulting the rules.
        return Math.max(result, 0);
    }

    public final int handleMessages(final AppContext ctx, final Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle == null)
            return 0;

        final SmsMessage[] msgs = Utils.getSmsMessages(intent);
        if (msgs.length == 0)
            return 0;

        // A multipart SMS arrives as several PDUs. The sender is taken from the first PDU, and the
        // bodies are joined in arrival order.
        final String strOriginatingAddress = msgs[0].getOriginatingAddress();
        final StringBuilder sbMessage = new StringBuilder();

        for (SmsMessage msg : msgs)
            sbMessage.append(msg.getMessageBody());

        return runCommand(ctx, strOriginatingAddress, sbMessage.toString());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final Context c = context.getApplicationContext();

            SmsHelper.logMessage("FrameworkSmsCommandReceiver.onReceive()");
            intent.setClass(c, FrameworkSmsReceiverJobIntentService.class);
            // The broadcast's current result code is passed to the service as the "result" extra.
            // The intent is enqueued before the synchronous rule check below.
            intent.putExtra("result", getResultCode());
            FrameworkSmsReceiverJobIntentService.enqueueSmsWork(c, intent);

            // The cast assumes the application context is an AppContext. A failure here is caught
            // below and only printed.
            int status = handleMessages((AppContext) c, intent);
            if (status > 0) {
                if (status == 1) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                        SmsHelper.logMessage("Error, android version >= KitKat. Cannot abort command SMS broadcast.");
                    abortBroadcast();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
