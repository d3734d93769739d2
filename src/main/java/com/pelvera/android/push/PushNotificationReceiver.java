/*
 * Broadcast-receiver form of the notification-click flow. It unwraps the "push_server_intent"
 * extras, copies them and strips four delivery keys. The copy goes to the
 * "onpushnotificationclick" node when the app object exists. Otherwise the copy is handed to a
 * fresh launch of the launcher activity. Unlike the activity form, every early exit simply
 * returns, because a receiver has nothing to finish.
 */
package com.pelvera.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import activitysupport.AppContext;

public final class PushNotificationReceiver extends BroadcastReceiver
{
	/**
	 * Same lookup-or-launch as in the activity form. Here the context belongs to a receiver, not
	 * an activity, so the NEW_TASK flag set below is required for startActivity to succeed. Null
	 * is returned both when no launch intent exists and after a launch has started.
	 */
	public static IXoneApp getAppOrLaunch(Context context, Bundle extras)
	{
		AppContext appContext = (AppContext)context.getApplicationContext();
		IXoneApp xoneApp = appContext.getXoneApp();
		if (xoneApp != null)
			return xoneApp;
		
		PackageManager pm = context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null)
		{
			Utils.logMessage("AcmeMobileRuntime", "PushNotificationClickReceiver.runAppIfDead(): Cannot find launch intent. Aborting.");
			return null;
		}
		
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchIntent.putExtra("executeOnRecovery", true);
		launchIntent.putExtra("executeOnMessage", false);
		launchIntent.putExtra("intentBundle", extras);
		context.startActivity(launchIntent);
		
		return null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
			return;
		
		// Any missing level (intent, nested intent, extras) ends the broadcast quietly, with no
		// logging.
		Intent pushServerIntent = intent.getParcelableExtra("push_server_intent");
		if (pushServerIntent == null)
			return;
		
		Bundle extras = pushServerIntent.getExtras();
		if (extras == null)
			return;
		
		// A copy is used so the nested intent's extras stay unchanged while the delivery keys are
		// removed for the script.
		Bundle extrasCopy = new Bundle(extras);
		extrasCopy.remove("from");
		extrasCopy.remove("android.support.content.wakelockid");
		extrasCopy.remove("collapse_key");
		extrasCopy.remove("source");
		
		// Null here covers two cases: the app could not be launched, or it is being launched and
		// will receive the extras as "intentBundle".
		IXoneApp xoneApp = getAppOrLaunch(context, extrasCopy);
		if (xoneApp == null)
			return;
		
		// Ejecutar manejador
		try
		{
			// The script failing only prints a stack trace; onReceive still returns normally.
			xoneApp.getCurrentCompany().ExecuteNode("onpushnotificationclick", new Object[] {
				new ScriptBundleWrapper(extrasCopy)
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
