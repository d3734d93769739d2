package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.javascript.XOneJavascript;

/**
 * Runs a script's onReceive function for each broadcast that the registered action brings.
 */
public class ScriptBroadcastReceiverWrapper extends BroadcastReceiver {
    private final Object callback;

    public ScriptBroadcastReceiverWrapper(Object callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        XOneJavascript.callObject(callback, intent);
    }
}
