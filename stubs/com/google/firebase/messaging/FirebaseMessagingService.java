// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: a Service that turns each push intent it is started with into the matching callback (message, deleted messages, sent, send error, new token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
            return;
        }
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String type = extras.getString("message_type");
        String id = extras.getString("google.message_id");
        if (id == null) {
            id = extras.getString("message_id");
        }
        if (type == null || "gcm".equals(type)) {
            onMessageReceived(new RemoteMessage(extras));
        } else if ("deleted_messages".equals(type)) {
            onDeletedMessages();
        } else if ("send_event".equals(type)) {
            onMessageSent(id);
        } else if ("send_error".equals(type)) {
            String error = extras.getString("error");
            onSendError(id, new SendException(error != null ? error : extras.getString("send_error")));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This stub handles the intent on the thread that calls onStartCommand, the main
            // thread, while Firebase's service hands it to a background executor.
            handleIntent(intent);
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
