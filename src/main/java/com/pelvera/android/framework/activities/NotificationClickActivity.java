/*
 * Runs the work behind a tap on a notification or one of its buttons. onCreate reads the
 * notification id, button id and parameters from the intent and looks the id up in CacheRegistry's
 * map; that map is emptied first when no app data exists. Button tasks leave their entry in place.
 * A notification-body task that runs is removed from the map, so a later tap on the same id takes
 * the relaunch path. The finally block finishes the activity on every path.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import notifications.CacheRegistry;
import notifications.NotificationButton;
import notifications.NotificationData;

import app.executor.NotificationExecuteTask;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import util.BundleUtils;
import intents.IntentExtras;

import java.io.Serializable;
import java.util.Map;

import activitysupport.AppContext;
import activitysupport.XoneActivityHost;

import android.app.RemoteInput;

/**
 * Handles a notification click: runs the task registered for the notification or its button,
 * or relaunches the app with the notification data when nothing is registered.
 */
public final class NotificationClickActivity extends Activity {
	/**
	 * Returns false only when a request manager exists and reports it is not running; with no app
	 * data or no request manager it returns true.
	 */
	public static boolean canLaunchUi() {		
		IXoneApp appData = xoneApp.getAppData();		
		if (appData==null) return true;
		
		XoneActivityHost requestManager = xoneApp.getInstance().getRequestManager();
		
		if (requestManager!=null) {
			if (!requestManager.isRunning()) return false;
		}
		
		return true;
	}
	
	/**
	 * The launch activity is started from the application context, which requires NEW_TASK;
	 * CLEAR_TASK replaces any existing task. The notification bundle is sent in intentBundle with
	 * executeOnRecovery set. Throws when the package has no launch intent.
	 */
	public static void launchMainActivity(Bundle intentBundle) {
		AppContext app = xoneApp.getInstance();
		Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		
		if (launchIntent==null) {
			throw new NullPointerException("Cannot obtain launch intent");
		}

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchIntent.putExtra("executeOnRecovery", true);
		launchIntent.putExtra("executeOnMessage", false);
		launchIntent.putExtra("intentBundle", intentBundle);
		
		app.startActivity(launchIntent);
	}
	
	public static void launchWhenReady(Bundle intentBundle) {
		if (canLaunchUi()) {
			launchMainActivity(intentBundle);
		}
	}
	
	/**
	 * Reads the RemoteInput text keyed by the button id as a string and then cancels the
	 * notification in the cache. With no RemoteInput results it returns an empty string and leaves
	 * the notification alone.
	 */
	public final CharSequence getButtonReply(Intent intent, int notificationId, int buttonId) {
		Bundle notificationReplyBundle = RemoteInput.getResultsFromIntent(intent);
		
		if (notificationReplyBundle!=null) {					
			CharSequence result = notificationReplyBundle.getCharSequence(String.valueOf(buttonId));
			CacheRegistry.getInstance().cancel(notificationId);
			return result;
		} else return "";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			Intent intent = this.getIntent();
			
			if (intent==null) return;
			
			int notificationId = IntentExtras.getIntExtra(intent, "notificationId", -1);
			int buttonId = IntentExtras.getIntExtra(intent, "notificationButtonId", -1);
    		Serializable notificationParams = IntentExtras.getSerializableExtra(intent, "notificationParameters", null);
			
			CacheRegistry cache = CacheRegistry.getInstance();
			
			// -1 is the default for a missing extra, so intents without a notification id do
			// nothing.
			if (notificationId==-1) return;			
			
			Map<Integer, NotificationData> notificationInfo = cache.getNotifications();			
			IXoneApp app = xoneApp.getAppData();
		    
			// Without a running app the registered notifications are stale
			if (app==null) notificationInfo.clear(); 
			
			NotificationData ndata = notificationInfo.get(notificationId);
			
			if (ndata == null) {
				Bundle b = new Bundle();					
				
				BundleUtils.putInt(b, "notificationId", notificationId);
				BundleUtils.putInt(b, "notificationButtonId", buttonId);
				BundleUtils.putCharSequence(b, "notificationButtonReply", getButtonReply(intent, notificationId, buttonId));
				BundleUtils.putSerializable(b, "notificationParameters", notificationParams);
				
				launchWhenReady(b);
				
				return;				
			}
			
			// A button id of -1 means the notification body was tapped. A missing button or task
			// ends silently.
			if (buttonId != -1) {
				NotificationButton nbdata = ndata.getButton(buttonId);
				
				if (nbdata==null) return;
				
				NotificationExecuteTask task = nbdata.getTask();
				
				if (task==null) return;
				
				if (nbdata.hasReply()) {
					CharSequence reply = getButtonReply(intent, notificationId, buttonId);				
					task.setMessage(reply);
				}
				
				if (notificationParams != null) task.setExtra(notificationParams);
				
				new Thread(task).start();
			} else {
			    NotificationExecuteTask task = ndata.getTask();
				
				if (task!=null) {
					new Thread(task).start();
					notificationInfo.remove(Integer.valueOf(notificationId));	
				}
			}
		} finally {
			finish();
		}
	}
}
