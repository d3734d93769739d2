/*
 * Starts the replicator when the device finishes booting, when the screen turns on, or when
 * another component sends the replica start command. Intents without an action are logged and
 * ignored, and other actions match no case. Each case calls Utils.startReplicator with this
 * receiver as the caller.
 */
package com.pelvera.replicator;

import app.license.ReplicaLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

/**
 * Receptor del evento de reanudar el teléfono.
 * Inicia el servicio de replicación cuando se activa el evento.
 */
public final class ReplicatorBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			ReplicaLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked without action. Ignoring");
			return;
		}

		// A start failure is only logged and printed, so the broadcast does not fail.
		try{
			switch (action) {
				// Boot passes no source, while screen-on and the external command pass their
				// action string as the source.
				case "android.intent.action.BOOT_COMPLETED":
					ReplicaLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked because the device initial boot has been completed. Starting replicator");
					Utils.startReplicator(context.getApplicationContext(), "ReplicatorBroadcastReceiver", null, null);
					break;
				case "android.intent.action.SCREEN_ON":
					ReplicaLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked because the screen is now on. Starting replicator");
					Utils.startReplicator(context.getApplicationContext(), "ReplicatorBroadcastReceiver", intent.getAction(), null);
					break;
				case "com.pelvera.replica.command.start":
					ReplicaLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked by an external source. Starting replicator");
					Utils.startReplicator(context.getApplicationContext(), "ReplicatorBroadcastReceiver", "com.pelvera.replica.command.start", null);
					break;
			}
		}catch(final Exception e){
			ReplicaLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() could not start the replicator for action " + action + ": " + e);
			e.printStackTrace();
		}
	}
}
