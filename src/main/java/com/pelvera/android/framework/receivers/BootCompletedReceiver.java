/*
 * Reacts to the device boot broadcast by logging it and telling the application singleton that
 * boot has completed. A missing or empty action returns early, and any other action is ignored.
 * Exceptions from the callback are printed and swallowed.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import intents.IntentExtras;

public final class BootCompletedReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = IntentExtras.getAction(intent);

		if (android.text.TextUtils.isEmpty(action))
			return;
		
		try
		{
			// compareTo returns 0 only for an exact, case-sensitive match of the action string.
			if (action.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0)
			{
				String message = "Device boot completed";
				Utils.logMessage("XOneAndroidFramework", message);
				xoneApp.getInstance().onDeviceBootCompleted();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
    }
}
