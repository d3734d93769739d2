/*
 * Launcher activity with no layout: it starts the replicator with "Launcher" as the caller, shows
 * a long toast confirming the start, and finishes at once.
 */
package com.pelvera.replicator;

import app.license.StringResourceIds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvera.android.utils.Utils;

/**
 * Muestra una notificación al usuario de que el replicador fue ejecutado.
 */
@SuppressWarnings({
	"PMD.AccessorClassGeneration",
	"PMD.CommentRequired",
	"PMD.DoNotUseThreads",
	"PMD.LinguisticNaming",
})
public final class XoneReplicator extends Activity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.startReplicator(getApplicationContext(), "Launcher", null, null);
		Toast.makeText(getApplicationContext(), StringResourceIds.replicatorStartedToast, Toast.LENGTH_LONG).show();
		finish();
	}
}
