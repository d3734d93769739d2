/*
 * Dispatches messages for an EditViewHyper edit screen in two passes. When Message.what is 0, the
 * request code sits in arg1, and a first switch handles field clearing and selection, frame
 * groups, dialogs, refreshes, and cancel or finish requests. The message then still goes through
 * the second switch on what, where 0 has no case, so it is forwarded to the activity's base
 * handler. Codes the second switch does not know are forwarded the same way, and any exception
 * ends in the activity's handleException.
 */
package app.ui.handlers;

import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import handler.UiHandler;

import util.BundleUtils;

public final class EditViewHandler extends UiHandler {

    public EditViewHandler(@NonNull EditViewHyper context) {
        super(context);
        // The check runs after super(context) has already received the reference.
        if (context == null) {
            throw new NullPointerException("WeakHandler EditViewHyper reference is null");
        }
    }

    @Override
    public void handleMessage(Object context, Message msg) {
        handleEditViewMessage((EditViewHyper) context, msg);
    }

    /**
     * runCancelTask and runStopTask both ask the activity for runExtExecute(66); they are started
     * on new threads for the arg1 407 request and the what 407 message respectively.
     */
    public static void runCancelTask(@NonNull final EditViewHyper context) {
        context.runExtExecute(66);
    }

    public static void runStopTask(@NonNull final EditViewHyper context) {
        context.runExtExecute(66);
    }

    /**
     * App data is read once up front and may be null; only the what-coded 1002 case checks it
     * before use.
     */
    public void handleEditViewMessage(@NonNull final EditViewHyper context, @NonNull final Message msg) {
        final Bundle data = msg.getData();
        final IXoneApp ixoneapp = xoneApp.getAppData();
        try {
            // Messages without a code carry the request in arg1
            if (msg.what == 0) {
                switch (msg.arg1) {
                    case 404:
                        context.clearFieldView(data.getString("prop"));
                        break;

                    case 405:
                        context.selectFieldView(data.getString("prop"), msg.arg2);
                        break;

                    case 1009: {
                        String frameGroup = data.getString("name");
                        String status = data.getString("type");
                        context.hideGroupOfFrame(context.getDataObject(), frameGroup, status);
                        break;
                    }

                    // The work runs on a new thread, so this handler returns without waiting for
                    // runExtExecute.
                    case 407:
                        new Thread(
                            () -> runCancelTask(context)
                        ).start();
                        break;

                    case 1000:
                        context.hideLoading();
                        break;

                    case 1002:
                        context.finishWithResult(12);
                        break;

                    // Unlike the what-coded 701 below, this form has no critical or throwable
                    // handling and passes a possibly null message straight to showDialog2.
                    case 701:
                        context.showDialog2(
                            data.getInt("code"),
                            data.getCharSequence("title"),
                            data.getCharSequence("message")
                        );
                    break;

                    case 700:
                        context.setSelectedIndex2(data.getInt("code"));
                        context.setTitleText(data.getCharSequence("title"));
                        context.setSubtitleText(data.getCharSequence("message"));
                        context.showDialog(XoneBaseActivity.DIALOG_MESSAGE);
                    break;

                    // 2008 refreshes with true and 2015 with false, each over the set of names in
                    // "refreshFields".
                    case 2008:
                        context.refreshFields(
                            true,
                            Utils.toSet(data.getStringArray("refreshFields"))
                        );
                        break;

                    case 2015:
                        context.refreshFields(
                            false,
                            Utils.toSet(data.getStringArray("refreshFields"))
                        );
                        break;

                    default:
                        break;
                }
            }

           // Reached for every message, including what 0, which has no case here and falls to the
           // default forwarding.
           switch (msg.what) {
                // These codes stop here with no action, which keeps them from reaching the default
                // forwarding.
                case 1:
                case 3:
                case 400:
                case 406:
                case 1010:
                case 1011:
                    break;

                case 7:
                    context.setLoadingIndicator(msg.arg1,msg.arg2);
                    break;

               // Re-posts as code 7 through the activity's handler: arg1 2 becomes
               // obtainMessage(7, 0, 0), anything else becomes obtainMessage(7, 1, 0); case 7 in
               // this switch passes such a message's arg1 and arg2 to setLoadingIndicator.
               case 2:
                   if (msg.arg1 == 2) {
                       context.getHandler().obtainMessage(7, 0, 0).sendToTarget();
                   } else {
                       context.getHandler().obtainMessage(7, 1, 0).sendToTarget();
                   }

                   break;

                // The event-based after-edit handler runs first, and the script fallback runs only
                // when runOnAfterEditEvent returns false; 409 does the same for before-edit.
                case 402:
                    if (!context.runOnAfterEditEvent()) {
                        context.runAfterEditScript();
                    }
                    break;

                case 409:
                    if (!context.runOnBeforeEditEvent()) {
                        context.runBeforeEditScript();
                    }
                    break;

                // In debug mode the finish is first logged to XOneUI.log; the result code 12
                // matches the arg1-coded 1002 above.
                case 1002:
                    if (ixoneapp != null && ixoneapp.isDebugMode()) {
                        Utils.writeLog("XOneUI.log", "FINISH_ACTIVITY_ERROR");
                    }
                    context.finishWithResult(12);
                    break;

                case 1005:
                    context.invalidateLayout();
                    break;

                // Skipped once the activity is disposed; otherwise full screen is set, and the
                // wait indicator is shown unless "showwait" is present and false.
                case 2005:
                    if (!context.isDisposed()) {
                        context.setFullScreen(true);
                        if (data.getBoolean("showwait", true)) {
                            context.showProgress(null);
                        }
                    }
                    break;

                // finally turns full screen off even if hideProgress throws; that exception still
                // reaches the outer catch.
                case 2006:
                    try {
                        context.hideProgress();
                    } finally {
                        context.setFullScreen(false);
                    }
                    break;

               // A critical message is reported as an error instead of a dialog: through
               // handleException when a "throwable" object is present, otherwise through
               // showFatalError. A missing message becomes an empty string first, so neither
               // showFatalError nor showDialog2 receives null.
               case 701: {
                   final int code = data.getInt("code");
                   final CharSequence title = data.getCharSequence("title");
                   CharSequence message = data.getCharSequence("message");
                   final Throwable error = (Throwable) BundleUtils.getObject(data, "throwable", null);
                   final boolean exception = data.getBoolean("critical", false);
                   if (message == null) {
                       message = "";
                   }
                   if (exception) {
                       if (error != null) {
                           context.handleException(error);
                       } else {
                           context.showFatalError(message);
                       }
                   } else {
                       context.showDialog2(code, title, message);
                   }
                   break;
               }

                case 2008:
                    context.refreshFields(true, Utils.toSet(data.getStringArray("refreshFields")));
                    break;

                case 2015:
                    context.refreshFields(false, Utils.toSet(data.getStringArray("refreshFields")));
                    break;

                case 700:
                    context.setSelectedIndex2(data.getInt("code"));
                    context.setTitleText(data.getString("title"));
                    context.setSubtitleText(data.getString("message"));
                    context.showDialog(XoneBaseActivity.DIALOG_MESSAGE);
                    break;

                case 1000:
                    context.hideLoading();

                    break;

                case 404:
                    context.clearFieldView(msg.getData().getString("prop"));
                    break;
                case 405:
                    context.selectFieldView(msg.getData().getString("prop"),msg.arg2);
                    break;
                case 407:
                    new Thread(
                        () -> runStopTask(context)
                    ).start();
                break;
                // Unknown codes are handed to the activity's base handler with dispatchMessage,
                // which handles them synchronously on the current thread.
                default:
                    context
                    .getBaseHandler()
                    .dispatchMessage(msg);
                break;
            }}catch(Exception e){
                context.handleException(e);
            }
    }

}
