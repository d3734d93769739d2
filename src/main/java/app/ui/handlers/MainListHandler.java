/*
 * Handles messages for MainListCollectionActivity in two groups. With what 0, the request is in
 * arg1 and covers adapter notification, re-sorting, refreshing, paging, record selection and
 * dialogs. With any other what, only 701 is acted on, either as an error or as a dialog.
 * Exceptions from either group go to the activity's handleException.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import dialogs.DialogFactory;

import handler.UiHandler;

import util.BundleUtils;
import utils.StringUtils;

public final class MainListHandler extends UiHandler {

    public MainListHandler(@NonNull MainListCollectionActivity context) {
        super(context);
    }

    @Override
    public void handleMessage(Object context, Message msg) {
        handleListMessage((MainListCollectionActivity) context, msg);
    }

    public void handleListMessage(@NonNull final MainListCollectionActivity context, @NonNull final Message msg) {
        try {
            if (msg.what == 0){
                    switch (msg.arg1) {
                    case 404:
                        context.getCollectionAdapter().notifyDataSetChanged();
                        break;
                case 101:
                {
                    // Stores the new sort on the activity's collection, then reloads the list;
                    // without app data nothing changes.
                    final IXoneApp ixoneapp = xoneApp.getAppData();
                    if (ixoneapp!=null) {
                        String sort = msg.getData().getString("sort");
                        ixoneapp.GetCollection(context.getCollName()).setSort(sort);

                        context.reloadList();
                    }
                } break;
                    case 100:
                        // The refreshing flag is true while refreshListAdapter runs and is set
                        // back to false after it returns.
                        context.setIsListViewRefreshing(true);
                        context.refreshListAdapter();
                        context.setIsListViewRefreshing(false);
                        break;

                    case 702:
                        context.getMoreRecords();
                        break;

                    case 405:
                        context.selectRecord(msg.arg2,false);
                        break;

                    // This arg1-coded 701 passes string values straight to showDialog2, with no
                    // critical check.
                    case 701:
                        context.showDialog2(msg.getData().getInt("code"),msg.getData().getString("title"),msg.getData().getString("message"));
                        break;

                    // Info icon for code 0 and alert icon otherwise, a title only when non-empty,
                    // and an OK button that only dismisses.
                    case 700: {
                        int code=msg.getData().getInt("code");
                        String title=msg.getData().getString("title");
                        String message=msg.getData().getString("message");
                        AlertDialog.Builder dlg = DialogFactory.newBuilder(
                            context
                        );
                        if (code==0) {
                            dlg.setIcon(android.R.drawable.ic_dialog_info);
                        }else{
                            dlg.setIcon(android.R.drawable.ic_dialog_alert);
                        }
                        if (!StringUtils.isEmpty(title)) {
                            dlg.setTitle(title);
                        }
                        dlg.setMessage(message);
                        dlg.setPositiveButton(ResStrings.ok, MainListHandler::dismissDialog);
                        AlertDialog dialog = dlg.create();
                        dialog.setOwnerActivity(context);
                        dialog.show();
                    }break;
                    default:
                        break;
                }
            } else {
                Bundle data = msg.getData();
                // Critical messages become errors: a "throwable" object goes to handleException,
                // otherwise showFatalError gets the text. Non-critical ones go to showDialog2. A
                // null message is replaced by an empty string on both non-throwable paths.
                if (msg.what == 701) {
                    final int code = data.getInt("code");
                    final CharSequence title = data.getCharSequence("title");
                    final CharSequence message = data.getCharSequence("message");
                    final Throwable error = (Throwable)BundleUtils.getObject(data,"throwable",null);
                    final boolean exception = data.getBoolean("critical", false);

                    CharSequence logMessage;

                    if (message!=null) {
                        logMessage = message;
                    }
                    else {
                        logMessage = "";
                    }

                    if (exception) {
                        if(error!=null) {
                            context.handleException(error);
                        }else {
                            context.showFatalError(logMessage);
                        }
                    } else {
                        context.showDialog2(code, title, logMessage);
                    }
                }
            }
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    /**
     * Target for the OK button: closes the dialog and reports nothing.
     */
    private static void dismissDialog(DialogInterface dialog, int x) {
        dialog.dismiss();
    }

}
