/*
 * Forwards an incoming broadcast into the app's local broadcasts. When the intent carries a
 * non-empty data string, the whole intent is wrapped as an extra of a new results action and sent
 * through LocalBroadcastManager; null intents and intents without data are dropped.
 */
package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import intents.IntentExtras;

public class ScriptOauth2Receiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;

        Context appContext = context.getApplicationContext();

        if (Utils.isDebugEnabled(appContext))
            IntentExtras.logIntent("XOneAndroidFramework", intent);

        String data = IntentExtras.getDataString(intent, "");

        if (TextUtils.isEmpty(data))
            return;

        Intent receiverIntent = new Intent("com.pelvera.android.script.runtimeobjects.ScriptOauth2.ResultsReceiver.ACTION_RESULTS");
        // The original intent travels as a Parcelable extra, so the local listener sees its data
        // and extras unchanged.
        receiverIntent.putExtra("wrapped_intent", intent);

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(receiverIntent);
    }
}
