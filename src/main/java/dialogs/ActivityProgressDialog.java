/*
 * Wraps an indeterminate, non-cancelable progress dialog whose theme comes from a session id, and
 * ties its show and dismiss to the Activity that the dialog's context resolves to. findActivity
 * unwraps the context to find that Activity. show displays the dialog only while that Activity
 * exists and is not closing, moving to the main thread when needed. dismiss is skipped when no
 * Activity is found. Message changes are handed to UiThreadRunner.runOnUi so they can be requested
 * from other threads.
 */
package dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;


import threading.UiThreadRunner;

public final class ActivityProgressDialog extends ProgressDialog {

    public ActivityProgressDialog(Context context, String sessionId) {
        super(context, DialogFactory.getThemeResId(sessionId));

        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setMessageResource(ResStrings.progress_message);
    }

    public final Activity findActivity() {

        Context ctxt = getContext();

        if (ctxt == null) {
            return null;
        }

        if (ctxt instanceof Activity) {
            return (Activity) ctxt;
        }

        //wrapper case
        while((ctxt instanceof ContextWrapper)) {
            ctxt = ((ContextWrapper)ctxt).getBaseContext();

            if (ctxt instanceof Activity) {
                return (Activity) ctxt;
            }
        }

        return null;
    }

    @Override
    public void dismiss(){

        XoneBaseActivity parentActivity= (XoneBaseActivity)findActivity();

        // Without a resolvable Activity the dialog is left showing; errors from the framework's
        // dismiss are printed instead of thrown.
        if(parentActivity == null){
            return;
        }

        try {
            super.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setMessageResource(int textResId) {
        // The text is read from resources on the calling thread; only applying it is passed to
        // UiThreadRunner.
        final CharSequence message = getContext().getText(textResId);
        UiThreadRunner.runOnUi(()-> applyMessage(message));
    }

    public final void updateMessage(CharSequence message) {
        setMessage(message);
    }

    public final void applyMessage(CharSequence message) {
        setMessage(message);
    }

    public void setMessageAsync(final CharSequence message) {
        UiThreadRunner.runOnUi(()-> updateMessage(message));
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        View spinner = view.findViewById(android.R.id.progress);
        if (spinner != null) {
            // Keeps accessibility services from focusing the spinner view.
            spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    public final void showInternal() {
        super.show();
    }

    @Override
    public void show() {

        XoneBaseActivity parentActivity=(XoneBaseActivity) findActivity();

        // Nothing is shown if no Activity is found or it reports it is closing; off the main
        // thread the show is posted with runOnUiThread.
        if(parentActivity!=null && !parentActivity.isClosing()) {
            try{
                if (Utils.isMainThread()) showInternal();
                else parentActivity.runOnUiThread(()->showInternal());
            }
            catch (Exception e) {
                parentActivity.handleError(e);
            }
        }
    }
}
