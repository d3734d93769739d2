/*
 * Hosts a calendar view over a named data collection, building it in onCreate and rebuilding it on
 * each configuration change while keeping its view mode and date. The view reports back through
 * two channels. One is messageHandler, whose codes switch the loading state or raise alerts. The
 * other is openOwnerCollection, which opens the tapped object's collection for result; the
 * calendar is redrawn when that activity returns result 10. Alerts are shown either directly
 * through showMessage or as managed dialog 2017, whose content travels through the dialogCode,
 * dialogTitle and dialogMessage fields.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import activitysupport.ErrorReporter;

import com.pelvera.android.calendarview.CalendarView;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import handler.UiHandler;

import java.util.Calendar;

import activitysupport.SqlErrorInfo;
import activitysupport.XoneActivityHost;

public final class MainCalendarViewActivity extends Activity {

	 /**
	  * Passed to every CalendarView built here, so the view can post loading and dialog requests
	  * back to this activity.
	  */
	 public final Handler messageHandler = new ActivityMessageHandler(this);

	 /**
	  * Routes loading, dialog and message requests to the activity.
	  * A message with what == 0 carries the request code in arg1.
	  */
	 public static class ActivityMessageHandler extends UiHandler {
	 	public ActivityMessageHandler(MainCalendarViewActivity activity) {
		 super(activity);
	 	}

		@Override
		public void handleMessage(Object target, Message message) {
			routeMessage((MainCalendarViewActivity) target, message);
		}

	 	/**
	 	 * Both levels accept the same four codes: 405 and 404 switch loading on and off, 700
	 	 * stashes the dialog fields and shows dialog 2017, and 701 picks the alert path by code.
	 	 * So what 0 with arg1 700 acts exactly like what 700. Unknown codes are ignored, and any
	 	 * exception raised by the activity is logged instead of escaping the handler.
	 	 */
	 	public void routeMessage(MainCalendarViewActivity activity, Message message) {
	 		try {
	 			final int what = message.what;
	 		
	 			switch (what) {
	 			case 0:
	 				int iwhat = message.arg1;
	 				switch (iwhat) {
	 				case 405:
	 					activity.setLoading(true);
	 					break;
	 				case 404:
	 					activity.setLoading(false);
	 					break;
	 				case 700:
	 					activity.showDialogMessage(message);
	 					break;
	 				case 701:
	 					activity.handleDialogMessage(message);
	 					break;
	 				}
	 				break;

	 			case 700:
	 				activity.showDialogMessage(message);
	 				break;
	 			case 701:
	 				activity.handleDialogMessage(message);
	 				break;
		
	 			case 405:
	 				activity.setLoading(true);
	 				break;
	 			case 404:
	 				activity.setLoading(false);
	 				break;
	 			}
	 		} catch (Exception e) {
	 			activity.logException(e);
	 		}
	 	}
	 }
	 
	 /**
	  * Read from the collname extra in onCreate and looked up again on every rebuild in
	  * onConfigurationChanged.
	  */
	 public String collectionName;

	 /**
	  * Pending content for dialog 2017: written by showDialogMessage and read when the dialog is
	  * created and prepared.
	  */
	 public String dialogMessage;
	 public int dialogCode;
	 public String dialogTitle;
	 
	 public CalendarView calendarView;
	 
	 /**
	  * Positive-button listener for every alert built here; it only dismisses, so closing an alert
	  * triggers nothing further.
	  */
	 public static void closeDialog(DialogInterface dialog, int which) {
    	dialog.dismiss();
	 }
	 
	 public final void clearError() {
		 try {
			 IXoneApp appData = xoneApp.getAppData();
			 if (appData==null) return;
	
			 SqlErrorInfo ri = appData.getError();
			 if (ri!=null) ri.Clear();
		 } catch(Exception e) {
			 logException(e);
		 }
	 }
	 
	 /**
	  * Callback given to the calendar view. It opens the object's owner collection positioned at
	  * the object's index and asks it to save and quit. When that collection itself belongs to an
	  * owner object, the object is registered with the app under a random parentID, which is sent
	  * in the intent. A null object or collection does nothing. Request code 503 is the one
	  * onActivityResult checks.
	  */
	 public final void openOwnerCollection(IXoneObject obj) {
	    if (obj==null) return;
	    
	    IXoneCollection coll = obj.getOwnerCollection();
	    if (coll==null) return;
	    Intent intent = XoneBaseActivity.createCollectionIntent(coll);
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.putExtra("collname", coll.getName());
	    intent.putExtra("saveandquit", true);
	    intent.putExtra("index", Integer.valueOf(coll.ObjectIndex(obj)));
	    if (obj.getOwnerCollection().getOwnerObject()!=null) {
	        intent.putExtra("pushobject", true);
	        int parentID = xoneApp.getInstance().getRandom().nextInt();
	        intent.putExtra("parentID", parentID);
	        xoneApp.getInstance().registerCompanyObject(obj, parentID);
	    }
	    startActivityForResult(intent, 503);
	 }

	/**
	 * Code 0 gets the info icon and any other code gets the alert icon. An empty title leaves the
	 * dialog untitled. The dialog is not cancelable, so only the OK button closes it.
	 */
	public final AlertDialog buildAlertDialog(int code, CharSequence title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (code == 0)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else
            builder.setIcon(android.R.drawable.ic_dialog_alert);

        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(ResStrings.ok), MainCalendarViewActivity::closeDialog);

        return builder.create();
	}
	 
	/**
	 * Codes that ErrorReporter treats as message codes are filtered first. For those, -666 shows
	 * nothing, clears the error and redraws the calendar. A message of ##EXIT## clears the error
	 * and finishes. ##EXITAPP## does the same but first sets result 14. An empty message is shown
	 * as NO DESCRIPTION. Any other code is shown as given, even with an empty message.
	 */
	public void handleDialogMessage(Message msg) {
        Bundle b = msg.getData();
        int code = b.getInt("code");
        String title = b.getString("title");
        String message = b.getString("message");
        
        if (ErrorReporter.isMessageCode(code)) {
        	if (code == -666)  {
	            clearError();
	        	calendarView.redraw();
        	} else {
	            if (!StringUtils.isEmpty(message)) {
	            	if ("##EXIT##".equals(message)) {
	            		clearError();
	           			finish();
	            	} else if ("##EXITAPP##".equals(message)) {
	            		clearError();
	            		setResult(14);
	           			finish();
	           		} else {
	           			showMessage(code, title, message);
	           		}
	            } else {
	           		showMessage(code, title, "NO DESCRIPTION");
	            }
        	}
        } else {
        	showMessage(code, title, message);
        }
	}
	 
	public void logException(Exception e) {
		e.printStackTrace();
	}
	
	public void setLoading(boolean active) {
		calendarView.refresh(active);
	}
	 
	 /**
	  * The fields are applied only when the dialog is prepared, so the last request made before
	  * that wins.
	  */
	 public void showDialogMessage(Message msg) {
		 Bundle b = msg.getData();
		 dialogCode = b.getInt("code");
		 dialogTitle = b.getString("title");
		 dialogMessage = b.getString("message");
		 
		 showDialog(2017);			
	 }
	 
	 /**
	  * Builds a fresh unmanaged alert on each call, unlike showDialogMessage, which reuses dialog
	  * 2017.
	  */
	 public final void showMessage(int code, CharSequence title, CharSequence message) {
		 this.buildAlertDialog(code, title, message).show();
	 }
	 	    
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	super.onActivityResult(requestCode, resultCode, data);
	 	
	 	switch (requestCode) {
			case 503:
	    	if (resultCode == 10){
	    		try {
	     			calendarView.redraw();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	     	}
     	}
    }
	
 	@Override
 	public void onBackPressed() {
    	try {
    		if ((calendarView != null) && (calendarView.getViewMode() != 0)) {
        		calendarView.setViewMode(0);
        		calendarView.redraw();
    		} else
    			super.onBackPressed();
    	} catch (Exception e) {
    		logException(e);
    	}
 	}
 
 	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	try {
	    	IXoneApp appData = xoneApp.getAppData();
	    	if (appData==null) {
	    		finish();
	    		return;
	    	}
	    	while (appData.IsScriptExecute()) {
	    		Thread.sleep(100);
	    		if (xoneApp.getAppData()==null) return;
	    	}
	    	
	    	if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
	    		appData.SetVisualConditions("vertical", false);
	    		appData.setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
	    	} else {
	    		appData.SetVisualConditions("horizontal", false);
	    		appData.setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
	    	}
	        
	        int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int screenHeight = getResources().getDisplayMetrics().heightPixels-Utils.getVisibleFrameTop(this.getWindow());
	
			int mode     = 0;
			Calendar cal = Calendar.getInstance();
			ViewGroup mainLayout = (RelativeLayout) findViewById(ResIds.calendarContainer);
			if (calendarView!=null) {
				mode     = calendarView.getViewMode();
				cal      = calendarView.getCurrentViewDate();
				// Mode and date are taken from the old view before it is detached. Without an old
				// view, the rebuild starts in mode 0 at the current date.
				mainLayout.removeView(calendarView);
			}
			
			IXoneCollection coll = appData.GetCollection(collectionName);
			if (coll==null) { finish(); return; }
	
			calendarView = new CalendarView(this);
			calendarView.setup(this, null, this::openOwnerCollection, messageHandler, null, null, mode, cal, coll, screenWidth, screenHeight);
			calendarView.setId(ResIds.calendarView);
			mainLayout.addView(calendarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	} catch (Exception e) {
    		logException(e);
    	}
    }
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResLayouts.mainCalendarView);
		collectionName = getIntent().getStringExtra("collname");
        
		IXoneApp appData = xoneApp.getAppData();
		if (appData==null) {
			finish();
			return;
		}
	    
	   	try {
	   		IXoneCollection collection = appData.GetCollection(collectionName);
    		if (collection==null) { finish(); return; }

    		int screenWidth = getResources().getDisplayMetrics().widthPixels;
    		// The usable height drops the window's top offset: a 1920 px display with a 72 px
    		// frame top gives 1848.
    		int screenHeight = getResources().getDisplayMetrics().heightPixels-Utils.getVisibleFrameTop(this.getWindow());
		
    		ViewGroup mainLayout = (RelativeLayout) findViewById(ResIds.calendarContainer);
		
    		calendarView = new CalendarView(this);
    		calendarView.setup(this, null, this::openOwnerCollection, messageHandler, null, null, 0, Calendar.getInstance(), collection, screenWidth, screenHeight);
    		calendarView.setId(ResIds.calendarView);
    		mainLayout.addView(calendarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);        	
    	} catch (Exception e) {
    		logException(e);
    	}
	 }
	
	 @Override
	 public Dialog onCreateDialog(int id) {
	 	// 2007 yields an untitled spinner. 2017 builds the alert from the stashed fields, which
	 	// onPrepareDialog resets once it has applied them. Any other id yields null.
	 	if (id==2007) {
	 		try {
	 			ProgressDialog loadDialog = new ProgressDialog(this);
	 			loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 			loadDialog.setMessage(null);
	 			loadDialog.setTitle(null);
	 			return loadDialog;
	 		} catch (Exception e) {
	 			logException(e);
	 		}	
	 	} else if (id==2017) {
	 		try {
	 			int code = dialogCode;
	 			String title = dialogTitle;
	 			String message = dialogMessage;
	 			
	 			return buildAlertDialog(code, title, message);	    	
	 		} catch (Exception e) {
	 			logException(e);
	 		}
	 	}
	 	return null;
	 }
	
	 @Override
	 public void onPrepareDialog(int id, Dialog dialog) {
	 	// Runs on every show of 2017, reapplying icon, title and message from the fields, then
	 	// resets them.
	 	if (id==2017) {
	 		try {
		 		if (dialogCode == 0)
		 			((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_info);
		 		else
		 			((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
	
		 		if (!StringUtils.isEmpty(dialogTitle)) {
					dialog.setTitle(dialogTitle);
		 		}
		 		((AlertDialog) dialog).setMessage(dialogMessage);
	 			dialogCode = 0;
	 			dialogTitle = null;
	 			dialogMessage = null;
	 		} catch (Exception e) {
	 			e.printStackTrace();
	 		}
	 	}
	 }	
		
	 @Override
	 public void onResume() {
	 	super.onResume();
	 	XoneActivityHost requestManager = xoneApp.getInstance().getRequestManager();
	 	if (requestManager != null) {
	 		requestManager.saveState();
	 	}
	 }
}
