/*
 * Robolectric tests that drive SmsService directly, through a script and through an incoming
 * broadcast, then check what reaches the shadowed SmsManager, the started job services, the app
 * database and the notification manager. Before each test, setUp marks the host as a phone with
 * SMS messaging and clears the static SmsQueueDatabase instance, so no queue carries over from an
 * earlier test. Queued sends and received commands go through job services that the tests run by
 * hand. The started service intent is taken from the application shadow and its onHandleWork is
 * called directly, so the work finishes inside the test before the assertions.
 */
package com.pelvera.android.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;

import app.sms.SmsHelper;
import app.sms.SmsQueueDatabase;
import app.sms.SmsSettings;
import app.task.CreateAppFromAssetsTask;

/**
 * Scripts send SMS now or through the retry queue, on the host's SMS service (HostSmsService); command SMS that match
 * the app's rules act.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {
    private Application app;
    private SmsService sms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A phone: the host has SMS messaging.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Resetting the static singleton makes each test open the queue database afresh instead of
        // reusing the one an earlier test left behind.
        SmsQueueDatabase.instance = null;
        sms = new SmsService(app, null);
    }

    private ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * Takes the next service the app started and checks that it is the sender service. It then
     * runs onHandleWork on the test thread, so the queued message reaches SmsManager before the
     * caller asserts.
     */
    private void runQueuedSend() {
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(SmsSenderService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(SmsSenderService.class, work).create().get().onHandleWork(work);
    }

    @Test
    public void sendSplitsALongTextIntoParts() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append('a');
        }

        // 200 characters are more than one GSM 7-bit SMS holds (160), and two 153-character
        // concatenated parts cover them. So send returns 2, and the shadow records a single
        // multipart send.
        assertEquals(2, sms.send("600111222", text.toString()));

        ShadowSmsManager.TextMultipartParams sent = smsManager().getLastSentMultipartTextMessageParams();
        assertEquals("600111222", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
    }

    @Test
    public void sendWithTheSelectorLeavesTheSendingToTheChosenApp() throws Exception {
        MainEntryTest.logOn();
        // Clearing the shadow's last multipart record first means the null check below proves that
        // this call sent nothing, rather than missing an earlier send.
        smsManager().clearLastSentMultipartTextMessageParams();
        // The third argument "true" asks for the selector, so send returns 0 and nothing is handed
        // to SmsManager here.
        assertEquals(0, sms.send("600111222", "hola", "true"));
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void aScriptsQueuedSmsIsSentAndLeavesTheQueueOnceTheRadioConfirms() throws Exception {
        MainEntryTest.logOn();
        // sendRetry stores the message in the queue and starts the sender service instead of
        // sending at once; runQueuedSend then performs the send.
        XOneJavascript.evaluateScript(xoneApp.getInstance(), "test", "smsService.sendRetry('600111222', 'first');", null, null);
        runQueuedSend();

        ShadowSmsManager.TextSmsParams sent = smsManager().getLastSentTextMessageParams();
        assertEquals("600111222", sent.getDestinationAddress());
        assertEquals("first", sent.getText());

        // The radio fails: the message is kept and a new send pass is queued.
        Intent result = shadowOf(sent.getSentIntent()).getSavedIntent();
        // Replays the saved sent-intent as the radio's result broadcast with
        // RESULT_ERROR_RADIO_OFF. Idling the main looper delivers it to the result receiver, which
        // queues another sender pass.
        app.sendOrderedBroadcast(result, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(SmsSenderService.class.getName(), retry.getComponent().getClassName());

        // Confirmed: the message leaves the queue, nothing is left to delete.
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        // Delivering the same saved intent with RESULT_OK marks the message sent, so
        // deleteUnsentSms finds nothing and returns 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sms.deleteUnsentSms());
    }

    @Test
    public void theRulesOfAnSmsIniWithOtherKeysAreNumberedFromZero() throws Exception {
        File ini = new File(app.getFilesDir(), "sms.ini");
        // Only a sender key and a rule numbered 1 are written, yet the check below expects that
        // rule under index 0.
        Files.writeString(ini.toPath(), "sender=+34600111222\nrule1=equals('START');insert\n");
        SmsSettings.importSmsData((xoneApp) app, ini, "demo", new File(app.getFilesDir(), "gestion.db"));
        // The decoder reads the rules from number 0 on and stops at the first one missing.
        assertEquals("equals('START');insert", SmsHelper.getPrefString((xoneApp) app, SmsHelper.buildKey("demo", "command", 0)));
    }

    @Test
    public void aCommandSmsRunsTheRuleThatTheAppsSmsIniGives() throws Exception {
        // The app's sms.ini, read when the launcher loads the app: START is kept as a row and notified.
        assertNull(new CreateAppFromAssetsTask(null).call());
        File appDir = new File(app.getApplicationInfo().dataDir, "app_demo");
        // Written after the unpack, so the app's sms.ini holds just this rule: match START, insert
        // a row, then notify with title Order and text Received.
        Files.writeString(new File(appDir, "sms.ini").toPath(), "rule1=equals('START');insert;notify('Order','Received')\n");
        MainEntryTest.logOn();
        File database = new File(appDir, "bd/gestion.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The insert action writes into gen_recsms, so the table has to exist before the
            // message arrives.
            db.execSQL("CREATE TABLE gen_recsms (ROWID TEXT, TEXTO TEXT, ACTUALIZADO INTEGER, REMITENTE TEXT, FECHA TEXT)");
        }

        // SMS-DELIVER from +34600111222 with the text START, as the phone broadcasts it.
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x91, 0x43, 0x06, 0x10, 0x11, 0x22, (byte) 0xF2, 0x00, 0x00,
                0x52, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, 0x05, 0x53, 0x6A, 0x50, 0x4A, 0x05};
        // Sends the raw PDU under the pdus extra; the receiver hands it to the job service, which
        // runs only when called below.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu}));
        shadowOf(Looper.getMainLooper()).idle();

        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(FrameworkSmsReceiverJobIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(FrameworkSmsReceiverJobIntentService.class, work).create().get().onHandleWork(work);

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT TEXTO, REMITENTE, ACTUALIZADO FROM gen_recsms", null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("START", rows.getString(0));
            assertEquals("+34600111222", rows.getString(1));
            // ACTUALIZADO must be 1 and there must be exactly one row; a second insert of the same
            // message would make the count 2.
            assertEquals(1, rows.getInt(2));
            assertEquals(1, rows.getCount());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) is the first notification posted, and the rule's notify action gives its title
        // and text.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Order", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Received", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
