/*
 * Home-screen widget showing the replicator's title, a data line and a status image, and starting
 * the replicator when the image is tapped. Callers use update, which broadcasts a widget-update
 * intent with the values and all widget ids back to this provider. onReceive copies those extras
 * into fields before handing the intent to the base class. The base class then calls onUpdate,
 * which redraws each widget from the fields.
 */
package com.pelvera.replicator;

import app.license.ColorResourceIds;
import app.license.ImageResourceIds;
import app.license.LayoutResourceIds;
import app.license.StringResourceIds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;

import intents.IntentExtras;

@Keep
public final class ReplicatorWidgetProvider extends AppWidgetProvider {
	/**
	 * Extra keys shared by update and onReceive; both sides must agree, or the widget shows its
	 * defaults.
	 */
	private static final String INTENT_EXTRA_TITLE = "title";
	private static final String INTENT_EXTRA_DATA = "data";
	private static final String INTENT_EXTRA_STATUS = "status";
	private static final String ACTION_START_REPLICATOR = "start-replicator";

	@SuppressWarnings("ConstantConditions")
	public static void update(final Context context, final CharSequence csTitle, final CharSequence csData, final int nStatus) {
		try {
			final Context applicationContext = context.getApplicationContext();

			final Intent updateIntent = new Intent(applicationContext, ReplicatorWidgetProvider.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(INTENT_EXTRA_TITLE, csTitle);
			updateIntent.putExtra(INTENT_EXTRA_DATA, csData);
			updateIntent.putExtra(INTENT_EXTRA_STATUS, nStatus);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(applicationContext)
						.getAppWidgetIds(new ComponentName(applicationContext, ReplicatorWidgetProvider.class)));

			applicationContext.sendBroadcast(updateIntent);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Values for the broadcast being handled: set in onReceive and read by onUpdate during the
	 * same super.onReceive call.
	 */
	private CharSequence csTitle;
	private CharSequence csData;
	private int nStatus;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Context applicationContext = context.getApplicationContext();
		
		switch (IntentExtras.getAction(intent)) {
			case ACTION_START_REPLICATOR:
				Utils.startReplicator(applicationContext, "Widget", null, null);
				break;

			case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
				// Missing extras fall back to the replicator title, the default data string and
				// status 0.
				csTitle = IntentExtras.getCharSequence(intent, INTENT_EXTRA_TITLE, applicationContext.getText(StringResourceIds.replicatorTitle));
				csData = IntentExtras.getCharSequence(intent, INTENT_EXTRA_DATA, applicationContext.getString(StringResourceIds.widgetDefaultData));
				nStatus = IntentExtras.getInt(intent, INTENT_EXTRA_STATUS, 0);
				break;
		}

		super.onReceive(context, intent);
	}

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		context = context.getApplicationContext();
		final String packageName = context.getPackageName();

		for (final int id : appWidgetIds) {
			final RemoteViews remoteViews = new RemoteViews(packageName, ColorResourceIds.colorId);

			// An empty title or data value leaves the text the layout already has.
			if (!TextUtils.isEmpty(csTitle)) {
				remoteViews.setTextViewText(LayoutResourceIds.titleText, csTitle);
			}

			if (!TextUtils.isEmpty(csData)) {
				remoteViews.setTextViewText(LayoutResourceIds.dataText, csData);
			}

			final int imageId;
			// Statuses 2 and 3 pick their own images; any other value, including the default 0,
			// shows the default image.
			switch (nStatus) {
				case 2:
					imageId = ImageResourceIds.statusTwoImage;
					break;

				case 3:
					imageId = ImageResourceIds.statusThreeImage;
					break;

				default:
					imageId = ImageResourceIds.statusDefaultImage;
			}

			remoteViews.setImageViewResource(LayoutResourceIds.statusImage, imageId);

			final Intent serviceIntent = new Intent(context, ReplicatorWidgetProvider.class).setAction(ACTION_START_REPLICATOR);
			// The tap broadcasts start-replicator back to this provider, which starts the
			// replicator in onReceive.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, serviceIntent, Utils.getNotificationFlags(true, 0));

			remoteViews.setOnClickPendingIntent(LayoutResourceIds.statusImage, pendingIntent);
			appWidgetManager.updateAppWidget(id, remoteViews);
		}
	}
}
