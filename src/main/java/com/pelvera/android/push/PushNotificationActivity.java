/*
 * Handles a tap on a push notification with no visible screen. The launching intent carries
 * another intent under "push_server_intent". That intent's extras are copied and stripped of four
 * delivery keys. If the app object is alive, the copy goes to the "onpushnotificationclick" node.
 * If not, the copy is passed to a fresh launch of the package's launcher activity. Each exit path,
 * including every early null check, ends in finish(), so the activity never stays on screen.
 */
package com.pelvera.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import activitysupport.AppContext;

public final class PushNotificationActivity extends FragmentActivity
{
	/**
	 * Returns the live app object held by the application, or null. The application object must be
	 * an AppContext, otherwise the cast throws ClassCastException. When there is no app object, it
	 * starts the launcher with the extras under "intentBundle", "executeOnRecovery" true and
	 * "executeOnMessage" false. It still returns null then, so the caller does not run the handler
	 * a second time.
	 */
	public static IXoneApp getAppOrLaunch(Context context, Bundle extras)
	{
		AppContext appContext = (AppContext)context.getApplicationContext();
		IXoneApp xoneApp = appContext.getXoneApp();
		if (xoneApp != null)
			return xoneApp;
		
		// Hace falta arrancar la aplicación, ya está muerta
		PackageManager pm = context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null)
		{
			Utils.logMessage("AcmeMobileRuntime", "PushNotificationClickReceiver.runAppIfDead(): Cannot find launch intent. Aborting.");
			return null;
		}
		
		// CLEAR_TASK only takes effect together with NEW_TASK. Together they start the launcher in
		// a new task, with any old activities of that task removed.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchIntent.putExtra("executeOnRecovery", true);
		launchIntent.putExtra("executeOnMessage", false);
		launchIntent.putExtra("intentBundle", extras);
		context.startActivity(launchIntent);
		
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// Conseguir la aplicación
		Intent intent = getIntent();
		if (intent == null)
		{
			finish();
			return;
		}
		
		// The push payload does not sit on this activity's own intent; it is nested one level
		// down.
		Intent pushServerIntent = intent.getParcelableExtra("push_server_intent");
		if (pushServerIntent == null)
		{
			finish();
			return;
		}
		
		Bundle extras = pushServerIntent.getExtras();
		if (extras == null)
		{
			finish();
			return;
		}
		
		// The copy keeps the removals from changing the nested intent's extras. It leaves the
		// script only the message's own keys, without the sender, wakelock, collapse and source
		// entries.
		Bundle extrasCopy = new Bundle(extras);
		extrasCopy.remove("from");
		extrasCopy.remove("android.support.content.wakelockid");
		extrasCopy.remove("collapse_key");
		extrasCopy.remove("source");
	
		IXoneApp xoneApp = getAppOrLaunch(this, extrasCopy);
		if (xoneApp == null)
		{
			finish();
			return;
		}
		
		// Ejecutar manejador
		try
		{
			// Exceptions thrown by the script are printed and swallowed, so finish() below is
			// still reached.
			xoneApp.getCurrentCompany().ExecuteNode("onpushnotificationclick", new Object[] {
				new ScriptBundleWrapper(extrasCopy)
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Finishing right after the handler keeps this activity from ever becoming a visible
		// screen.
		finish();
	}
}
