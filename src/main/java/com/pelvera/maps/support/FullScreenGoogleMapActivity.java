/*
 * Shows a full-screen map built from lists of addresses, coordinates and descriptions passed as
 * intent extras, and reports errors to the user as alert dialogs. onCreate reads the extras, hands
 * them to an embedded map view and makes that view the content. The error methods all build their
 * dialog through createDialogBuilder, which picks message, icon, title and buttons from the kind
 * of error. They keep the shown dialog in the shared dialog field, so showError can skip new
 * errors while one is still on screen.
 */
package com.pelvera.maps.support;

import app.data.CodedException;
import app.bugreport.DialogButtonListener;
import app.bugreport.ResourceIds;
import common.CameraPermissionException;
import errors.ErrorCodes;
import dialogs.DialogFactory;
import exceptions.ScriptAbortException;
import exceptions.ScriptException2;
import exceptions.XoneException;
import activitysupport.ErrorReporter;
import strings.DialogStrings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.utils.Utils;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import intents.IntentExtras;

import java.util.ArrayList;

import org.mozilla.javascript.JavaScriptException;

/**
 * Permite visualizar un mapa a pantalla completa.
 */
public final class FullScreenGoogleMapActivity extends FragmentActivity implements	ErrorReporter  {
    /**
     * Last error dialog shown. showError returns early while it is showing, so a burst of errors
     * yields one dialog. Dialogs from showMessage are not stored here and do not block errors.
     */
    public AlertDialog dialog;
    
    private AlertDialog createErrorDialog(final Throwable error) {
        return buildErrorDialog(error, null);
    }

    private AlertDialog buildErrorDialog(final Throwable error, final CharSequence message) {
        final AlertDialog ad = createDialogBuilder(error, message, null).create();
        ad.setOwnerActivity(this);
        return ad;
    }


    /**
     * Default OK handler: the button index is ignored and the dialog is simply closed.
     */
    public static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * Entry point for errors from any thread, checked in order. A destroyed activity only logs. A
     * visible error dialog swallows the new error. Otherwise the dialog is built directly on the
     * main thread, or posted to it from other threads.
     */
    @Override
    public void showError(final Throwable error) {
        error.printStackTrace();
        if(isActivityDestroyed()){
        	Utils.logMessage("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
        	return;
        }else if(dialog!=null&&dialog.isShowing()){
        	return;
        }

        
        if (Utils.isMainThread()) {
        	dialog = createErrorDialog(error);
        	dialog.show();

        	// The message view only exists once show() has installed the dialog layout, so the
        	// typeface step must follow show(). A null result is tolerated.
        	final TextView textView = dialog.findViewById(android.R.id.message);
        	if (textView != null) {
        		textView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
        	}
        } else {
        	runOnUiThread(()->showErrorDialog(error));
        }
    }
    
    /**
     * isDestroyed() exists only from API 17. On older releases this always reports the activity as
     * alive.
     */
    public boolean isActivityDestroyed(){
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
    		return isDestroyed();
    	}else{
    		return false;
    	}
    }
    
    /**
     * Script, coded and camera-permission errors show their own message without a report button,
     * and the camera one cannot be cancelled. A XoneException with an expected code is a plain
     * message with no icon, title or button. Other XoneExceptions and other throwables show the
     * generic text in non-debuggable builds, or a summary in debuggable ones when no message was
     * given. They also get a report button carrying the stack trace. A null error gets icon, title
     * and report button, with a null stack trace.
     */
    public AlertDialog.Builder createDialogBuilder(final Throwable error,final CharSequence message,final DialogInterface.OnClickListener negativeButton) {
        String stackTrace = null;
        CharSequence finalMessage = message;
        boolean addDetailsButton = false;

        final AlertDialog.Builder errorDialogBuilder = DialogFactory.createBuilder(this);
        
        if (error instanceof JavaScriptException || error instanceof ScriptAbortException || error instanceof ScriptException2|| error instanceof CodedException || error instanceof CameraPermissionException) {
        	if (TextUtils.isEmpty(finalMessage)) {
        		finalMessage = error.getMessage();
    		}
            errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            errorDialogBuilder.setTitle(ResourceIds.errorTitle);
            if(error instanceof CameraPermissionException){
            	errorDialogBuilder.setCancelable(false);
            }
            
        }else if (error instanceof XoneException) {
            final int errorCode = ((XoneException)error).getErrorCode();
        	if (ErrorCodes.isExpected(errorCode)) {
        		//Variable solo informativa
                if (TextUtils.isEmpty(finalMessage)) {
                    finalMessage = error.getMessage();
                }
                if (TextUtils.isEmpty(finalMessage)) {
                    finalMessage = Utils.getExceptionSummary(error);
                }
        	}else{
        		if (!Utils.isAppDebuggable(getApplicationContext())) {
                    finalMessage = getApplicationContext().getText(ResourceIds.errorGeneric);
                } else {
                    if (TextUtils.isEmpty(finalMessage)) {
                        finalMessage = Utils.getExceptionSummary(error);
                    }
                }

                stackTrace = Utils.getStackTraceString(error);

                errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                errorDialogBuilder.setTitle(ResourceIds.errorTitle);
                addDetailsButton = true;
        	}
        	
        }else {
            if (error != null) {
                if (!Utils.isAppDebuggable(getApplicationContext())) {
                    finalMessage = getApplicationContext().getText(ResourceIds.errorGeneric);
                } else {
                    if (TextUtils.isEmpty(finalMessage)) {
                        finalMessage = Utils.getExceptionSummary(error);
                    }
                }

                stackTrace = Utils.getStackTraceString(error);

                errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                errorDialogBuilder.setTitle(ResourceIds.errorTitle);
            }else {
        		errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                errorDialogBuilder.setTitle(ResourceIds.errorTitle);
        	}
            addDetailsButton = true;
        }
        // Final fallback for every branch. For example, a null error with no message ends here
        // with the generic error text.
        if (TextUtils.isEmpty(finalMessage)) {
            finalMessage = getApplicationContext().getText(ResourceIds.errorGeneric);
        }
        errorDialogBuilder.setMessage(finalMessage);

        // The listener passed as negativeButton is attached to the OK button. When it is null, OK
        // just dismisses.
        DialogInterface.OnClickListener positiveListener = negativeButton;
        if(positiveListener == null) {
        	positiveListener = (dialog, which) -> dismissDialog(dialog, which);
        }
        errorDialogBuilder.setPositiveButton(DialogStrings.ok, positiveListener);

        if (addDetailsButton) {
            errorDialogBuilder.setNeutralButton(ResourceIds.report_error, new DialogButtonListener(this, finalMessage, stackTrace));
        }

        return errorDialogBuilder;
    }
    
    /**
     * Replaces the stored dialog even if another is showing. The destroyed check runs on the
     * calling thread, before posting.
     */
    @Override
    public void showErrorDialog(final Throwable error, final DialogInterface.OnClickListener listener) {
        if (isActivityDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            dialog = createDialogBuilder(error, null, listener).create();
            dialog.setOwnerActivity(this);
            dialog.show();
        });
    }

    @Override
    public void showMessage(final CharSequence text) {
        // The destroyed check runs inside the posted task, so an activity destroyed before the
        // task runs shows nothing.
        runOnUiThread(() -> {
            if (!isActivityDestroyed()) {
                DialogFactory.createBuilder(this).setMessage(text).setPositiveButton(DialogStrings.ok, null).show();
            }
        });
    }

    /**
     * Used by showError's posted task. It checks only for destruction and always replaces the
     * stored dialog.
     */
    public final void showErrorDialog(final Throwable error) {
        if(isActivityDestroyed()){
        	Utils.logMessage("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
        }else{
	        dialog = createErrorDialog(error);
	        dialog.show();
	
	        final TextView textView = dialog.findViewById(android.R.id.message);
	        if (textView != null) {
	        	textView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
	        }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
	        final Intent intent = getIntent();
	        final ArrayList itemAddresses = IntentExtras.getArrayList(intent, "address", new ArrayList<>());
	        final ArrayList itemCoords = IntentExtras.getArrayList(intent, "coords", new ArrayList<>());
	        final ArrayList itemDescriptions = IntentExtras.getArrayList(intent, "descriptions", new ArrayList<>());
	        // The "propname" extra supplies the global title and "contentname" the property name
	        // given to setItemData. Missing strings are null and missing lists are empty.
	        final String globalTitle = IntentExtras.getString(intent, "propname", null);
	        final String propName = IntentExtras.getString(intent, "contentname", null);
	        final String imagePath = IntentExtras.getString(intent, "marker-icon", null);
	        
	        final XoneMapsViewEmbed myEmbed = new XoneMapsViewEmbed(this);
	        myEmbed.setItemData(globalTitle, propName, itemDescriptions, itemCoords, itemAddresses, imagePath);
	        setContentView(myEmbed);
        }catch(final Exception e){
        	e.printStackTrace();
        	Utils.showToastSimple(this, Utils.getExceptionSummary(e));
        	finish();
        }
    }
}
