/*
 * Screen host contract that combines permission requests and ErrorReporter's error display with
 * dialogs managed by int id, refreshing and saving state, loading and progress feedback, toasts,
 * activity results and opening screens. It also exposes checks for whether the screen is running
 * or destroyed.
 */
package activitysupport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import app.permissions.PermissionRequestHandler;

public interface XoneActivityHost extends PermissionRequestHandler, ErrorReporter
{
	void showDialog(int id);
	void dismissDialog(int id);
	void removeDialog(int id);		
	void refresh();
	void saveState();
	void setLoading(boolean loading);
	void handleActivityResult(int requestCode, Intent data);
	boolean isRunning();
	void showToast(String message);
	void startActivity(Intent intent);
	Context getApplicationContext();
	void openScreen(String screenName, boolean newStack, boolean loadingScreen, Parcelable id, Bundle savedInstanceState, Intent intent);
	ProgressDialog getProgressDialog();
	void dismissProgress();	
	boolean isDestroyed();
}
