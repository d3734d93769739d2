/*
 * Handles messages for the mainEntry startup screen, keyed on Message.what. It starts the entry
 * point, toggles loading, shows message-box and error dialogs, opens screens and collections, and
 * advances a progress dialog. The message boxes built for code 2004 report the pressed button to
 * the app's XoneGlobalUI through reportButtonClick, which turns each button into a fixed result
 * number. Messages with what 0 are dropped, unknown codes are ignored, and exceptions end in the
 * activity's showException.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;

import dialogs.DialogFactory;

import handler.UiHandler;

import utils.StringUtils;

import view.ListItemView;

public final class MainEntryHandler extends UiHandler {

    public MainEntryHandler(@NonNull mainEntry context) {
        super(context);
    }

    @Override
    public void handleMessage(Object context, Message msg) {
        handleMainEntryMessage((mainEntry) context, msg);
    }

    /**
     * OK action of the code-700 dialog: dismisses the dialog, then shows a toast when login is
     * required and starts the login process otherwise, and in both cases clears the info-requested
     * flag.
     */
    public static void onInfoDialogClick(@NonNull final mainEntry context, @NonNull final DialogInterface dlg, int x) {
        dlg.dismiss();

        if (context.isLoginRequired()) {
            context.showToast("ShowInfoMessageOnClickListener");
        } else {
            context.doLoginProcess();
        }

        context.setInfoRequested(false);
    }

    /**
     * app and ixoneapp are fetched once per message; ixoneapp may be null, and only case 300
     * checks it.
     */
    public void handleMainEntryMessage(@NonNull final mainEntry context, @NonNull Message msg) {
        if (msg.what == 0) {
            return;
        }
        final xoneApp app=xoneApp.getInstance();
        final IXoneApp ixoneapp = xoneApp.getAppData();
        try {
            switch (msg.what) {
                case 4:
                    context.startEntryPoint();
                    break;
                // Builds a message box whose buttons depend on code: 0 gives OK; 1 gives OK and
                // Cancel; 3 gives Yes, No and a neutral Cancel; 4 gives Yes and No; 5 gives Cancel
                // only; any other code adds no buttons. Title and message are set only when
                // non-empty.
                case 2004:
                    try {
                        int code=msg.getData().getInt("code");
                        String title=msg.getData().getString("title");
                        String message=msg.getData().getString("message");
                        AlertDialog.Builder dlg = new AlertDialog.Builder(context);

                        if (!StringUtils.isEmpty(title)) {
                            dlg.setTitle(title);
                        }

                        if (!StringUtils.isEmpty(message)) {
                            dlg.setMessage(message);
                        }

                        if (code == 0 || code == 1) {
                            // Each button maps to a fixed result for reportButtonClick: OK 1, Yes
                            // 6, No 7, and both Cancel buttons 2.
                            dlg.setPositiveButton(ResStrings.ok, this::onOkClick);
                        }

                        if (code == 3 || code == 4) {
                            dlg.setPositiveButton(ResStrings.yes, this::onRetryClick);
                        }

                        if (code == 3 || code == 4) {
                            dlg.setNegativeButton(ResStrings.no, this::onDenyClick);
                        }

                        if (code == 1 || code == 5) {
                            dlg.setNegativeButton(ResStrings.cancel, this::onNegativeClick);
                        }

                        if (code == 3) {
                            dlg.setNeutralButton(ResStrings.cancel, this::onNeutralClick);
                        }

                        // Back presses and outside touches do not close the box, so the user
                        // answers it through its buttons.
                        dlg.setCancelable(false);
                        AlertDialog dialog = dlg.create();
                        dialog.setOwnerActivity(context);
                        dialog.show();
                    } catch (Exception e) {
                        context.showException(e);
                    }
                    break;
                case 704:
                    // Loading is on only when arg2 is exactly 1.
                    context.setLoading(msg.arg2 == 1);
                    break;
                case 2016:
                    context.showDialog(2);
                    break;
                // Error dialog with the fixed title "Error": the info icon for code 0, the alert
                // icon for any other code, and an OK button that runs onInfoDialogClick.
                case 700:
                    try {
                        int code=msg.getData().getInt("code");
                        String message=msg.getData().getString("message");
                        AlertDialog.Builder dlg = DialogFactory.newThemedBuilder(
                                context,app.getDialogTheme()
                        );
                        if (code == 0) {
                            dlg.setIcon(android.R.drawable.ic_dialog_info);
                        } else {
                            dlg.setIcon(android.R.drawable.ic_dialog_alert);
                        }
                        dlg.setTitle("Error");
                        dlg.setMessage(message);
                        dlg.setPositiveButton(ResStrings.ok, (dialog,x) -> onInfoDialogClick(context,dialog,x));
                        AlertDialog dialog = dlg.create();
                        dialog.setOwnerActivity(context);
                        dialog.show();
                    } catch (Exception e) {
                        context.showException(e);
                    }
                    break;
                case 5:
                {
                    // The cast assumes the summary layout is a RelativeLayout. A failure is caught
                    // below and passed to showException.
                    RelativeLayout layoutSummaryFields = (RelativeLayout)context.findViewById(ResIds.summaryFieldsLayout);
                    // Relays arg2 and the layout's measured width to the first child's
                    // refreshLayout, only when that child is a ListItemView; an empty layout is
                    // left alone.
                    if (layoutSummaryFields.getChildCount() > 0 && layoutSummaryFields.getChildAt(0) instanceof ListItemView) {
                        ((ListItemView)layoutSummaryFields.getChildAt(0)).refreshLayout(msg.arg2, layoutSummaryFields.getMeasuredWidth());
                    }
                }
                break;
                // Delegated to the activity's handleError with code, title and message; no dialog
                // is built here.
                case 701:
                    context.handleError(
                        msg.getData().getInt("code"),
                        msg.getData().getString("title"),
                        msg.getData().getString("message")
                    );

                   break;
                // Passes the screen name, the recovery and message flags, an NFC tag, a nested
                // intent bundle and a share intent to openScreen; absent keys arrive as false or
                // null.
                case 2025:
                    try {
                        Bundle bundle = msg.getData();
                        context.openScreen(
                            bundle.getString("appname"),
                            bundle.getBoolean("executeOnRecovery"),
                            bundle.getBoolean("executeOnMessage"),
                            bundle.getParcelable("nfcTag"),
                            bundle.getBundle("intentBundle"),
                            (Intent) bundle.getParcelable("shareIntent")
                        );
                    } catch (Exception e) {
                        context.showException(e);
                    }
                    break;

                // Without app data only the loading state is set. Otherwise mode 0 opens the
                // collection as a list, or as MainCalendarViewActivity when its "viewmode"
                // property is "calendar", with request code 510. Any other mode opens an edit
                // screen for a new object with request code 503. The collection name, mode and
                // mask travel as extras in both cases.
                case 300:
                    if (ixoneapp == null) {
                        context.setLoading(true);
                    } else {
                        int msgmode = msg.getData().getInt("mode");
                        int mask = msg.getData().getInt("mask");
                        String collname=msg.getData().getString("collname");
                        IXoneCollection coll= ixoneapp.GetCollection(collname);
                        if (coll!=null) {
                            Intent intent = null;
                            if (msgmode == 0) {
                                if (TextUtils.equals(coll.CollPropertyValue("viewmode"), "calendar")) {
                                    intent = new Intent(context, MainCalendarViewActivity.class);
                                } else {
                                    intent = XoneBaseActivity.createListIntent(
                                        coll
                                    );
                                }
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.putExtra("collname", collname);
                                intent.putExtra("mode", msgmode);
                                intent.putExtra("mask", mask);
                                context.startActivityForResult(intent, 510);
                            } else {
                                intent = XoneBaseActivity.createEditIntent(
                                    coll
                                );
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.putExtra("collname", collname);
                                intent.putExtra("newobject", true);
                                intent.putExtra("mode", msgmode);
                                intent.putExtra("mask", mask);
                                context.startActivityForResult(intent, 503);
                            }
                        }else{
                            // A missing collection raises an exception, which the outer catch
                            // passes to showException.
                            throw new NullPointerException("Collection "+collname+" not found");
                        }
                    }
                    break;
                case 2026:

                    // Each message sets the maximum to "assetmax" and advances by one, so N
                    // messages with the same maximum move the bar N steps; with no progress dialog
                    // open, nothing happens.
                    try {
                        int assets = msg.getData().getInt("assetmax");
                        ProgressDialog progress = context.getProgressDialog();
                        if (progress != null) {
                            progress.setMax(assets);
                            progress.incrementProgressBy(1);
                        }
                    } catch (Exception e) {
                        context.showException(e);
                    }

                    break;
                default:
                    break;
            }
        }
        catch(Exception e){
            context.showException(e);
        }
    }

    /**
     * The which value from the dialog is ignored; each click method reports its own fixed number.
     */
    public final void onOkClick(final DialogInterface dialog, final int which) {
        reportButtonClick(dialog, 1);
    }

    public final void onRetryClick(final DialogInterface dialog, final int which) {
        reportButtonClick(dialog, 6);
    }

    public final void onDenyClick(final DialogInterface dialog, final int which) {
        reportButtonClick(dialog, 7);
    }

    public final void onNegativeClick(final DialogInterface dialog, final int which) {
        reportButtonClick(dialog, 2);
    }

    public final void onNeutralClick(final DialogInterface dialog, final int which) {
        reportButtonClick(dialog, 2);
    }

    /**
     * Records the button number on the app's user interface and dismisses the dialog; both steps
     * sit inside the app-data check, so with no app data neither happens here.
     */
    public final void reportButtonClick(final DialogInterface dialog, final int which) {
        final IXoneApp ixoneapp=xoneApp.getAppData();
        if (ixoneapp!=null) {
            XoneGlobalUI ui = (XoneGlobalUI) ixoneapp.getUserInterface();
            if (ui != null) {
                ui.setMessageBoxButtonClick(which);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

}
