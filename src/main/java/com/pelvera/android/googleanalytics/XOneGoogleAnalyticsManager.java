/*
 * Forwards analytics events and the collection on/off switch to Firebase Analytics through one
 * lazily created shared instance that keeps only the application context.
 */
package com.pelvera.android.googleanalytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.firebase.analytics.FirebaseAnalytics;

import activitysupport.AnalyticsTracker;

@Keep
public final class XOneGoogleAnalyticsManager implements AnalyticsTracker {
	
	public static AnalyticsTracker getInstance(Context aContext) {
		// The first caller's context is the one kept; later calls return the same instance and
		// ignore their argument.
		if (instance == null) {
			instance = new XOneGoogleAnalyticsManager(aContext);
		}
		return instance;
	}

	private XOneGoogleAnalyticsManager(Context aContext) {
		context = aContext.getApplicationContext();
	}

	@Override
	public void logEvent(String aEventString, Bundle aBundle) {
		FirebaseAnalytics.getInstance(context).logEvent(aEventString, aBundle);
	}

	@Override
	public void setEnabled(boolean enabled) {
		FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
	}

	private final Context context;
	private static AnalyticsTracker instance;
}
