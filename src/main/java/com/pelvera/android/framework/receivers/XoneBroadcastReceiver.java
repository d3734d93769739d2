/*
 * Receives framework broadcasts and routes each one to a handler by its action: replication
 * finished, system messages, a framework lock flag and special commands. onReceive drops intents
 * that have no action or no extras. For replication it also requires the sender's package to match
 * this process before it reloads the visible list and queues a replica task. System messages with
 * code 1003 can defer secure provisioning through ProvisioningScheduler, while a high-importance
 * notification is shown and later cancelled by a delayed Handler callback. Exceptions thrown while
 * dispatching are caught and printed in onReceive.
 */
package com.pelvera.android.framework.receivers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import replica.ReplicaOkTask;

import com.pelvera.android.framework.FrameworkTools;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import util.BundleUtils;

import helpers.NotificationColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tasks.ContentFrameAdapter;

import activitysupport.XoneActivityHost;

import scheduling.ProvisioningScheduler;

import android.app.Notification;

public final class XoneBroadcastReceiver extends BroadcastReceiver
{
	public static xoneApp getApp() {
		return xoneApp.getInstance();
	}

	/**
	 * Looks the service up through the app singleton and throws NullPointerException instead of
	 * returning null when the service is unavailable.
	 */
	public static NotificationManager getNotificationManager() {
		NotificationManager o_ReturnValue = (NotificationManager)getApp().getSystemService(Context.NOTIFICATION_SERVICE);

		if (o_ReturnValue == null)
			throw new NullPointerException("Cannot obtain NotificationManager service");

		return o_ReturnValue;
	}

	/**
	 * Returns the same platform NotificationManager that getNotificationManager returns.
	 */
	public static NotificationManager getNotificationManagerCompat()
	{
		NotificationManager o_ReturnValue = getNotificationManager();

		if (o_ReturnValue == null)
			throw new NullPointerException("Cannot obtain NotificationManagerCompat service");

		return o_ReturnValue;
	}

	/**
	 * Action strings matched by the switch in onReceive; an intent must carry one of these exactly
	 * to reach a handler.
	 */
	private static final class ReceiverActions {
		static final String REPLICA_OK = "com.pelvera.replicator.replicaok";
		static final String SYSTEM_MESSAGE = "com.pelvera.framework.systemmessage";
		static final String SPECIAL_COMMAND = "XONESPECIALCOMMAND";
		static final String SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";
	}

	private static final class Notifications {
		/**
		 * One fixed id is shared by showProvisioningNotification, hasActiveNotification and
		 * cancelNotification, so posting again replaces the existing provisioning notification
		 * rather than adding a second one.
		 */
		static final int ID = 652201;
		
		static final String SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID = "XOneFrameworkSecureProvisioningNotificationChannel";
		static final String SECURE_PROVISIONING_NOTIFICATION_CHANNEL_DESCRIPTION = "XOneFramework secure provisioning notification channel";		
	}

	public final void logMessage(CharSequence p_MessageToLog) {
		if (TextUtils.isEmpty(p_MessageToLog))
			return;

		Utils.logInfo("XoneBroadcastReceiver", p_MessageToLog);
	}

	public final void createNotificationChannel() {
		// Notification channels exist only from Android O. An existing channel is reused, so
		// repeated provisioning messages do not recreate it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		NotificationManager o_NotManager = getNotificationManagerCompat();

		if (o_NotManager.getNotificationChannel(Notifications.SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID) != null)
			return;

		NotificationChannel o_NotChannel = new NotificationChannel(Notifications.SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID, Notifications.SECURE_PROVISIONING_NOTIFICATION_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);

		o_NotChannel.enableLights(true);
		o_NotChannel.enableVibration(true);

		o_NotManager.createNotificationChannel(o_NotChannel);
	}

	/**
	 * Dispatches on the "command" extra. An empty or missing command returns, and unknown commands
	 * are only logged.
	 */
	public final void handleCommand(Bundle p_XoneCommand) {
		String s_Command = p_XoneCommand.getString("command");

		if (TextUtils.isEmpty(s_Command))
			return;
		
		switch(s_Command)
		{
			case "closedatabaseconnections":
				String dbconnectionstring = p_XoneCommand.getString("connectionstring");
				FrameworkTools.doCloseDatabaseCommand(dbconnectionstring);
				break;

			case "exitframework":					
				// bForce defaults to true, so an exitframework command without the extra is
				// treated as forced.
				boolean bforce = p_XoneCommand.getBoolean("bForce", true);

					Utils.logMessage("XOneAndroidFramework", "Closing framework. bForce = " + bforce);
			
				XoneActivityHost o_ActivityHost = xoneApp.getInstance().getActivityHost();
					
				// With no activity host the command is logged and has no other effect.
				if (o_ActivityHost != null)
					o_ActivityHost.setLoading(bforce);
				break;

			default:
				String message = "Unknown command: " + s_Command;
				Utils.logMessage("XOneAndroidFramework", message);
				break;
		}
	}

	public final void handleReplicaOk(Bundle p_XoneCommand, List p_Tables) {
		String s_AppName = p_XoneCommand.getString("appname");

		// The exception is caught in onReceive, so an intent without "appname" simply starts no
		// replica task.
		if (TextUtils.isEmpty(s_AppName))
			throw new NullPointerException("doReplicaOk(): Malformed intent received, the app name cannot be null. Cancelling request.");

		new ReplicaOkTask(s_AppName, p_Tables).runSeriallyAsyncTask();
	}

	public final void setFrameworkLocked(Bundle p_XoneCommand) 
	{
		// getBoolean yields false when "locked" is absent, which unlocks the framework.
		boolean value = p_XoneCommand.getBoolean("locked");

		final String PREFERENCES_NAME = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";
		final SharedPreferences pref = getApp().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean("locked", value);
		// commit writes synchronously, so the flag is on disk before the receiver returns.
		editor.commit();		
	}

	/**
	 * Only code 1003 leads to provisioning scheduling. With no app data loaded, provisioning is
	 * retried after 100 ms whether or not the adapter is ready. With app data and a non-ready
	 * adapter, the notification is shown and provisioning is retried after 30 s (30 × 1000 = 30000
	 * ms), and that same delay later removes the notification. In every other case a ready adapter
	 * runs its task serially and a non-ready one is dropped.
	 */
	public final void handleSystemMessage(Context context, Bundle p_XoneCommand) 
	{
		int messageCode = p_XoneCommand.getInt("code");
		String message = p_XoneCommand.getString("message");

		String s_DatabasePath = p_XoneCommand.getString("database-path");
		String s_LivePackageName = p_XoneCommand.getString("live-package-name");
		String s_LiveReceiver = p_XoneCommand.getString("live-receiver");
		String s_AppName = p_XoneCommand.getString("app-name");
		String s_IdTask = p_XoneCommand.getString("id-task");

		ContentFrameAdapter o_Adapter = new ContentFrameAdapter(messageCode, message,
				s_DatabasePath, s_LivePackageName, s_LiveReceiver, s_AppName, s_IdTask);

		if (xoneApp.getAppData() == null &&
				o_Adapter.getMessageCode() == 1003) 
		{		
			ProvisioningScheduler.schedule(100L, s_DatabasePath, s_LivePackageName, s_LiveReceiver, s_AppName, s_IdTask);
		}
		else 
		{
			if (!o_Adapter.isReady() && o_Adapter.getMessageCode() == 1003)
			{		
				long millis = TimeUnit.SECONDS.toMillis(30);
				showProvisioningNotification(context, millis);	
				ProvisioningScheduler.schedule(millis, s_DatabasePath, s_LivePackageName, s_LiveReceiver, s_AppName, s_IdTask);
			}
			else if (o_Adapter.isReady()) 
			{
				o_Adapter.runSeriallyAsyncTask();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public final boolean hasActiveNotification() {
		// getActiveNotifications exists only from Android M, so older devices always report no
		// active notification and the notification is posted again each time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;

		boolean b_Exists = false;

		// Any failure while querying the service is printed and reported as no active
		// notification.
		try {
			StatusBarNotification[] p_ArrNotifications = getNotificationManager().getActiveNotifications();

			if (p_ArrNotifications == null)
				return b_Exists;

			for (StatusBarNotification o_Notification : p_ArrNotifications) {
				if (o_Notification != null && o_Notification.getId() == Notifications.ID) {
					b_Exists = true;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return b_Exists;
	}

	// Reloads the visible list when its table is among the replicated ones
	public final void refreshActiveCollection(List p_Tables) {
		// A null table list, a screen that is not a collection list, missing app data, a missing
		// collection or an empty fixed update object name each end without a reload.
		if (p_Tables == null)
			return;

		xoneApp o_App = xoneApp.getInstance();
		Activity p_Activity = o_App.getCurrentActivity();

		if (!(p_Activity instanceof MainListCollectionActivity))
			return;

		MainListCollectionActivity p_CollectionActivity = (MainListCollectionActivity)p_Activity;
		String s_CollectionName = p_CollectionActivity.getCollName();

		if (TextUtils.isEmpty(s_CollectionName))
			return;

		if (o_App.getCurrentAppData() == null)
			return;

		IXoneCollection p_Collection = XoneBaseActivity.findCollection(s_CollectionName);

		if (p_Collection == null)
			return;

		String s_FixedUpdateObjectName = p_Collection.getFixedUpdateObjectName();

		if (TextUtils.isEmpty(s_FixedUpdateObjectName))
			return;

		// The object name is lowercased with Locale.US before the exact contains check, so the
		// broadcast list must hold lowercase names; for example "Orders" matches only "orders".
		if (p_Tables.contains(s_FixedUpdateObjectName.toLowerCase(Locale.US)))
			p_CollectionActivity.reloadList();
	}

	public final void showProvisioningNotification(final Context context, long p_Millis)
	{			
		final Context o_AppContext = context.getApplicationContext();

		// The channel must exist before a notification can be posted to it on Android O and later.
		createNotificationChannel();

		if (hasActiveNotification())
			return;

		final Notification.BigTextStyle o_Text = new Notification.BigTextStyle().bigText(o_AppContext.getString(ResStrings.secureProvisioningMessage));

		final Notification.Builder o_Not = new Notification.Builder(o_AppContext, Notifications.SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID)					
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(NotificationColors.notificationColor)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setVibrate(new long[] { 100, 100, 100 })
				.setContentTitle(o_AppContext.getString(ResStrings.secureProvisioningTitle))
				.setContentText( o_AppContext.getString(ResStrings.secureProvisioningMessage) )
				.setStyle(o_Text);

		final NotificationManager o_NotificationManager = getNotificationManagerCompat();
		o_NotificationManager.notify(Notifications.ID, o_Not.build());

		// Remove the notification once the delay has passed
		final Handler o_Handler = new Handler();
		// new Handler() binds to the calling thread's Looper, which for onReceive is the main
		// thread, so the cancel runs there after p_Millis.
		o_Handler.postDelayed(() -> cancelNotification(o_NotificationManager), p_Millis);			
	}

	public static void cancelNotification(NotificationManager p_NotificationManager) {
		p_NotificationManager.cancel(Notifications.ID);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		if (intent == null) {
			logMessage("Invoked with null intent parameter, ignoring");
			return;
		}
		
		final String s_Action = intent.getAction();
		
		if (android.text.TextUtils.isEmpty(s_Action)) {
			logMessage("Invoked with no action set, ignoring");
			return;
		}
		
		final Bundle p_XoneCommand = intent.getExtras();
		
		if (p_XoneCommand == null) {
			logMessage("Invoked with no extras set, ignoring");
			return;
		}
		
		try
		{
			switch (s_Action) {
				case ReceiverActions.REPLICA_OK: {
					// BundleUtils returns "" when the key is absent, so a sender that does not set
					// its package name is rejected by the empty check below.
					String s_SourcePackageName = BundleUtils.getString(p_XoneCommand, "sourcePackageName", "");
					final String s_CurrentPackageName = context.getPackageName();
					
					if (android.text.TextUtils.isEmpty(s_SourcePackageName)) {
						logMessage("Empty source package name, this intent comes from an old replicator client. Ignoring.");
						return;
					}
					
					// Only broadcasts stamped with this app's own package are handled, so
					// replications of other apps that use the same action don't touch this one.
					if (!s_SourcePackageName.equals(s_CurrentPackageName)) {
						logMessage("Source package name (" + s_SourcePackageName + ") does not match current proccess package name" +
								"(" + s_CurrentPackageName + "). Ignoring.");
						return;
					}

					final ArrayList p_Tables = intent.getStringArrayListExtra("tables");
					// The list refresh runs before the replica task is queued, so a missing
					// "appname" throws only after the list may already have reloaded.
					refreshActiveCollection(p_Tables);
					handleReplicaOk(p_XoneCommand, p_Tables);
					break;
				}
					
				case ReceiverActions.SYSTEM_MESSAGE:
					handleSystemMessage(context, p_XoneCommand);
					break;
					
				case ReceiverActions.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING:
					setFrameworkLocked(p_XoneCommand);
					break;
					
				case ReceiverActions.SPECIAL_COMMAND:
					handleCommand(p_XoneCommand);
					break;
					
				default:
					logMessage("Unknown action " + s_Action);
					break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
