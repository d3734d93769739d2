/*
 * Opens the system notification settings screen for this app when a broadcast arrives, and does
 * nothing on devices older than Lollipop. onReceive checks the context and the API level, then
 * hands the application context to openNotificationSettings. That method builds the settings
 * intent, adds the package extras in the form the device's API level expects, and starts it. Any
 * exception is printed and not rethrown.
 */
package com.pelvera.android.framework.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class AppForegroundServiceClickReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context == null)
			return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		Context o_Context = context.getApplicationContext();

		if (o_Context == null)
			return;

		try
		{
			openNotificationSettings(o_Context);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void openNotificationSettings(Context context)
	{
		Context o_AppContext = context.getApplicationContext();

		if (o_AppContext == null)
			return;

		String packageName = o_AppContext.getPackageName();
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		// An application context has no activity task of its own, so starting an activity from it
		// needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			intent.putExtra( Settings.EXTRA_APP_PACKAGE, packageName);
		}
		else
		{
			// Before Android O the EXTRA_APP_PACKAGE constant does not exist, so the package name
			// and uid go under plain string keys instead.
			intent.putExtra("app_package", packageName);
			intent.putExtra("app_uid", o_AppContext.getApplicationInfo().uid);
		}

		o_AppContext.startActivity(intent);
	}
}
