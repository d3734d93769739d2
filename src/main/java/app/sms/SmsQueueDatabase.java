/*
 * Keeps an outgoing SMS queue in the "sms.db" SMS_QUEUE table and sends from it through
 * SmsManager. Rows start at STATUS 0 and are set to 1 once handed to SmsManager for sending. A row
 * at -1 is queued for retry, and both 0 and -1 are picked up again by sendUnsentSms.
 * resetSendingSmsStatus moves rows at 1 back to 0, so they are sent again. All queue methods are
 * synchronized on the shared singleton.
 */
package app.sms;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.text.TextUtils;

import app.dbcipher.DatabaseHelper;
import app.dbcipher.DatabaseWrapper;

import activitysupport.AppContext;

import com.pelvera.android.sms.SmsSenderService;
import com.pelvera.android.sms.SmsSentResult;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public final class SmsQueueDatabase extends DatabaseHelper {
    /**
     * Shared instance created lazily by getInstance.
     */
    public static SmsQueueDatabase instance;
    public final AppContext context;

    public SmsQueueDatabase(AppContext context) {
        super((Context) context, "sms.db", 1);
        this.context = context;
    }

    /**
     * With exists true and no database file yet, returns null rather than creating the database.
     * Once an instance exists, it is returned whatever the flag.
     */
    public static synchronized SmsQueueDatabase getInstance(AppContext context, boolean exists) {
        SmsQueueDatabase result = instance;
        if (instance == null) {
            File databasePath = context.getDatabasePath("sms.db");
            if (exists && !databasePath.exists()) {
                result = null;
            } else {
                instance = result = new SmsQueueDatabase(context);
            }
        }

        return result;
    }

    /**
     * Both arguments must be non-empty; otherwise nothing is inserted and IllegalArgumentException
     * is thrown.
     */
    public synchronized void queueSms(String number, String text) {
        if (TextUtils.isEmpty(number)) {
            throw new IllegalArgumentException("Empty phone number");
        } else if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("Empty SMS text message");
        } else {
            DatabaseWrapper mDb = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("PHONENUMBER", number);
            values.put("SMSTEXT", text);
            // New rows start as 0 so sendUnsentSms picks them up.
            values.put("STATUS", 0);
            mDb.insert("SMS_QUEUE", null, values);
        }
    }

    /**
     * The row is matched by ID. Any row count other than 1 is only logged, and exceptions are
     * printed, not thrown.
     */
    public synchronized void deleteSentSms(String id) {
        DatabaseWrapper mDb = getWritableDatabase();

        try {
            int result = mDb.delete("SMS_QUEUE", "ID = ?", new String[]{id});
            if (result == 1) {
                SmsHelper.logMessage("deleteSentSms(): Sms deleted correctly");
            } else {
                SmsHelper.logMessage("deleteSentSms(): Rows affected: " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized int countPendingSms() {
        DatabaseWrapper mDb = getWritableDatabase();
        return mDb.delete("SMS_QUEUE", "STATUS = 0 OR STATUS = -1", null);
    }

    /**
     * Rows left at 1 are set back to 0 so the next sendUnsentSms sends them again.
     */
    public synchronized void resetSendingSmsStatus() {
        DatabaseWrapper mDb = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("STATUS", 0);
            int result = mDb.update("SMS_QUEUE", values, "STATUS = 1", null);
            if (result != 0) {
                SmsHelper.logMessage("resetSendingSmsStatus(): " + result + " rows affected.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Processes each row at 0 or -1 in cursor order. Connectivity is checked before every row:
     * when offline, SmsSenderService.enqueueSend is asked to send later and the loop stops,
     * leaving the remaining rows queued. Failures are printed rather than thrown, and the cursor
     * is always closed.
     */
    public synchronized void sendUnsentSms() {
        DatabaseWrapper mDb = getWritableDatabase();
        Cursor c = null;

        try {
            c = mDb.query("SMS_QUEUE", null, "STATUS = 0 OR STATUS = -1", null, null, null, null);
            if (!c.moveToFirst()) {
                SmsHelper.logMessage("No queued messages to send.");
            } else {
                do {
                    if (!this.context.isConnected()) {
                        SmsHelper.logMessage("sendUnsentSms(): Mobile network is not available, scheduling for later");
                        SmsSenderService.enqueueSend(this.context, false);
                        break;
                    }

                    int i0sId = c.getColumnIndex("ID");
                    int i0number = c.getColumnIndex("PHONENUMBER");
                    int i0text = c.getColumnIndex("SMSTEXT");
                    String sId = c.getString(i0sId);
                    String number = c.getString(i0number);
                    String text = c.getString(i0text);
                    SmsManager smsManager = SmsManager.getDefault();
                    ArrayList<String> messages = smsManager.divideMessage(text);
                    // Text that fits in one part is sent as a single message; longer text goes as
                    // a multipart send with one sent-result intent per part.
                    if (messages.size() <= 1) {
                        // Send simple SMS
                        Intent sentIntent = new Intent((Context) this.context, SmsSentResult.class);
                        sentIntent.putExtra("sId", sId);
                        // The row ID doubles as the broadcast request code, so each queued row has
                        // its own PendingIntent, and SmsSentResult receives the ID in the "sId"
                        // extra.
                        PendingIntent sentPendingIntent = PendingIntent.getBroadcast((Context) this.context, Integer.parseInt(sId), sentIntent,
                                Utils.getNotificationFlags(false, PendingIntent.FLAG_UPDATE_CURRENT));

                        smsManager.sendTextMessage(number, null, text, sentPendingIntent, null);
                    } else {
                        // Send multipart SMS
                        ArrayList<PendingIntent> piList = new ArrayList<>();
                        for (int x = 0; x < messages.size(); x += 1) {
                            Intent sentIntent = new Intent((Context) this.context, SmsSentResult.class);
                            sentIntent.putExtra("sId", sId);
                            PendingIntent sentPendingIntent = PendingIntent.getBroadcast((Context) this.context, Integer.parseInt(sId), sentIntent,
                                    Utils.getNotificationFlags(false, PendingIntent.FLAG_UPDATE_CURRENT));
                            piList.add(sentPendingIntent);
                        }
                        smsManager.sendMultipartTextMessage(number, null, messages, piList, null);
                    }

                    ContentValues values = new ContentValues();
                    values.put("STATUS", 1);
                    // The row is marked 1 right after the send call, before any sent-result
                    // arrives.
                    mDb.update("SMS_QUEUE", values, "ID = " + sId, null);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeCursor(c);
        }

    }

    /**
     * Rows at -1 are selected again by sendUnsentSms.
     */
    public synchronized void setRetryByErrorStatus(String id) {
        DatabaseWrapper mDb = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("STATUS", -1);
            int result = mDb.update("SMS_QUEUE", values, "ID = ?", new String[]{id});
            if (result == 1) {
                SmsHelper.logMessage("setRetryByErrorStatus(): Sms set to retry correctly");
            } else {
                SmsHelper.logMessage("setRetryByErrorStatus(): Error, rows affected: " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(DatabaseWrapper db) {
        db.execSql(
                "CREATE TABLE SMS_QUEUE(ID INTEGER PRIMARY KEY AUTOINCREMENT, PHONENUMBER TEXT, SMSTEXT TEXT, STATUS INTEGER)");
    }

    @Override
    public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion) {
        db.execSql("DROP TABLE IF EXISTS SMS_QUEUE");
        this.onCreate(db);
    }
}
