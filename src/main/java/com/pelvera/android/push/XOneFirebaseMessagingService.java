/*
 * Firebase messaging entry point for the app. Each received downstream message is turned into an
 * intent and passed to a new FrameworkPushService built on the application context. No state is
 * kept between messages. The other callbacks (deleted messages, upstream send result, new token)
 * only write log lines. describeSendError exists to name SendException codes in the send-error
 * log.
 */
package com.pelvera.android.push;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.SendException;

import app.config.FrameworkPushService;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvera.android.utils.Utils;

public final class XOneFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * Maps a SendException code to its constant name. Any code not listed returns an empty string,
	 * so the send-error log line then ends right after its label.
	 */
	public static String describeSendError(SendException ex)
	{
		switch (ex.getErrorCode())
		{
			case SendException.ERROR_UNKNOWN:
				return "ERROR_UNKNOWN";
				
			case SendException.ERROR_TTL_EXCEEDED:
				return "ERROR_TTL_EXCEEDED";
								
			case SendException.ERROR_INVALID_PARAMETERS:
				return "ERROR_INVALID_PARAMETERS";
				
			case SendException.ERROR_SIZE:
				return "ERROR_SIZE";
				
			case SendException.ERROR_TOO_MANY_MESSAGES:
				return "ERROR_TOO_MANY_MESSAGES";				
		}
		
		return "";
	}
	
	@Override
	public void onDeletedMessages()
	{
		// Only logs here; no synchronization is started from this callback.
		Utils.logMessage("AcmeMobileRuntime", "Firebase has deleted pending push messages for this app because the device was inactive for a long time or because too many push messages were sent when the device was offline. You should do a full data synchronization with the server");
	}
	
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		Utils.logMessage("FrameworkPushService", "New push message received");
		
		// A new FrameworkPushService is created for each message, so nothing carries over from one
		// message to the next in this class.
		Intent intent = message.toIntent();
		FrameworkPushService pushService = new FrameworkPushService(getApplicationContext());
		pushService.handlePushIntent(intent);
	}
	
	@Override
	public void onMessageSent(String messageId)
	{
		// Null and empty ids are both logged as "Empty", so the log line is never left without an
		// id.
		if (TextUtils.isEmpty(messageId))
			messageId = "Empty";
		
		Utils.logMessage("AcmeMobileRuntime", "Upstream push message sent successfully. Message ID: " + messageId);
	}

	@Override
	public void onNewToken(String token)
	{
		// The token is only logged; this class does not forward it anywhere.
		if (TextUtils.isEmpty(token))
			token = "Empty";
		
		Utils.logMessage("AcmeMobileRuntime", "New push token received: " + token);
	}

	@Override
	public void onSendError(String messageId, Exception exception)
	{
		if (TextUtils.isEmpty(messageId))
			messageId = "Empty";
		
		StringBuilder messageText = new StringBuilder();
		messageText.append("Error sending upstream push message. Message ID: ");
		messageText.append(messageId);
		
		// Only SendException carries an error code. Other exception types produce just the id line
		// plus the stack trace printed below.
		if (exception instanceof SendException)
		{
			SendException ex = (SendException)exception;
			messageText.append("\nError message returned from Firebase: ");
			messageText.append(describeSendError(ex));
		}
		
		Utils.logInfo("AcmeMobileRuntime", messageText);
		
		// The exception may be null, so the stack trace is printed only when one was given.
		if (exception != null)
			exception.printStackTrace();		
	}
}
