/*
 * Queues and runs the sending of pending SMS stored in SmsQueueDatabase. enqueueSend reads the
 * retry interval from the "SmsService" runtime object, and enqueueSendWork packs that interval and
 * the initial-launch flag into a work intent. onHandleWork may reset sending statuses, sleeps for
 * the interval, then asks the database to send unsent messages.
 */
package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.sms.SmsLayouts;
import app.sms.SmsQueueDatabase;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.concurrent.TimeUnit;

import activitysupport.AppContext;

import androidx.core.app.JobIntentService;

public final class SmsSenderService extends JobIntentService {

    public static long getRetryInterval(final AppContext ctx) {
        // Falls back to 30 seconds when there is no SmsService object or the call fails. A null or
        // non-Long result throws on the (long) cast and is caught, which leaves 30.
        long nWaitBeforeSend = 30L;
        try {
            final IRuntimeObject sms = ctx.getRuntimeObject("SmsService");
            if (sms != null)
                nWaitBeforeSend = (long) sms.Invoke("GetRetryInterval", 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nWaitBeforeSend;
    }

    public static void enqueueSendWork(final AppContext context, final boolean bInitialLaunch, final long nWaitBeforeSend) {
        final SmsQueueDatabase db = SmsQueueDatabase.getInstance(context, true);

        // Without a database, nothing is enqueued.
        if (db == null)
            return;

        final Context c = (Context) context;
        final Intent i = new Intent(c, SmsSenderService.class);
        i.putExtra("nWaitBeforeSend", nWaitBeforeSend);
        i.putExtra("bInitialLaunch", bInitialLaunch);

        JobIntentService.enqueueWork(c, SmsSenderService.class, SmsLayouts.smsLayout, i);
    }

    public static void enqueueSend(final AppContext context, final boolean bInitialLaunch) {
        long nWaitBeforeSend = SmsSenderService.getRetryInterval(context);
        enqueueSendWork(context, bInitialLaunch, nWaitBeforeSend);
    }

    @Override
    public void onHandleWork(final Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            app.sms.SmsHelper.logMessage("extras == null");
            return;
        }

        final boolean bInitialLaunch = bundle.getBoolean("bInitialLaunch", false);
        final SmsQueueDatabase db = SmsQueueDatabase.getInstance((AppContext) this.getApplicationContext(), true);

        // resetSendingSmsStatus runs only on an initial launch, before both the wait and the send
        // pass.
        if (bInitialLaunch)
            if (db != null)
                db.resetSendingSmsStatus();

        // A missing extra reads as 0, which skips the wait. A value of 30 blocks this worker
        // thread for 30 seconds before sending.
        long nWaitBeforeSend = bundle.getLong("nWaitBeforeSend");
        if (nWaitBeforeSend > 0) {
            try {
                TimeUnit.SECONDS.sleep(nWaitBeforeSend);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (db != null)
            db.sendUnsentSms();
    }
}
