/*
 * Routes messages posted to a XoneBaseActivity to the matching activity call, keyed on
 * Message.what, with parameters read from the message's Bundle. handleMessage casts the untyped
 * context and passes it to handleBaseMessage, which does the work. Codes with no case are ignored.
 * Any exception thrown while handling a message is passed back to the activity's handleException
 * rather than escaping the handler.
 */
package app.ui.handlers;

import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import handler.UiHandler;

import utils.StringUtils;

public final class BaseActivityHandler extends UiHandler {

    public BaseActivityHandler(@NonNull XoneBaseActivity context) {
        super(context);
    }

    @Override
    public void handleMessage(Object context, Message msg) {
        handleBaseMessage((XoneBaseActivity) context, msg);
    }

    /**
     * Bundle getters return 0 or null for missing keys, so a message without "code" still reaches
     * the activity, with index 0.
     */
    public void handleBaseMessage(@NonNull final XoneBaseActivity context, @NonNull Message msg) {
        try {
            Bundle data = msg.getData();
            switch (msg.what) {

                // Stores code, title and message on the activity first, then passes the stored
                // title and subtitle, with the activity's current mode, to showDialog2.
                case 701:
                    context.setSelectedIndex2(data.getInt("code"));
                    context.setTitleText(data.getString("title"));
                    context.setSubtitleText(data.getString("message"));
                    context.showDialog2(context.getMode(),context.getTitleText(),context.getSubtitleText());
                    break;
                // Stores the same three values as 701, but displays them through showDialog with
                // the DIALOG_MESSAGE id instead of showDialog2.
                case 700:
                    context.setSelectedIndex2(data.getInt("code"));
                    context.setTitleText(data.getString("title"));
                    context.setSubtitleText(data.getString("message"));
                    context.showDialog(XoneBaseActivity.DIALOG_MESSAGE);
                    break;

                // Both codes refresh with the first argument true; the field names come from the
                // "refreshFields" string array, turned into a set.
                case 2008:
                case 2015: {
                    context.refreshFields(true, Utils.toSet(data.getStringArray("refreshFields")));
                    break;
                }

                // Picks one of three forms by which key is present: an object id wins over a
                // template name, and only when neither exists is the options dialog built from the
                // remaining keys.
                case 705: {
                    if (data.containsKey("objectId")) {
                        // removeOrphanObject is asked for the object by its id; when it returns
                        // null nothing is shown.
                        IXoneObject obj = xoneApp.getInstance().removeOrphanObject(data.getInt("objectId"));
                        if (obj != null) {
                            context.showObjectDialog(obj);
                        }
                    } else if (data.containsKey("templatename")) {
                        context.showCollectionDialog(data.getString("templatename"));
                    } else {
                        // The options dialog's settings are stored on the activity before
                        // DIALOG_OPTIONS is shown; title and message go through
                        // StringUtils.getText instead of a plain getString.
                        context.setDialogStyle(data.getInt("options"));
                        context.setTitleText(StringUtils.getText(data, "title"));
                        context.setSubtitleText(StringUtils.getText(data, "message"));
                        context.setFormat(data.getString("sound"));
                        context.setLabel(data.getString("vibrate"));
                        context.setLength(data.getInt("repeat", 0));
                        context.showDialog(XoneBaseActivity.DIALOG_OPTIONS);
                    }

                    break;
                }

                case 1014: {
                    String sProgressDialogTitle = data.getString("title");
                    String sProgressDialogMessage = data.getString("message");
                    int iMaxValue = data.getInt("value");
                    // Progress failures in 1014 and 1015 are printed and dropped here, so they
                    // never reach the handleException call at the end.
                    try {
                    context.setFullScreen(true);
                    context.updateProgressDialog(sProgressDialogTitle, sProgressDialogMessage, iMaxValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 1015: {
                    try {
                    context.setFullScreen(true);
                    int iMaxValue = data.getInt("max");
                    context.setMaxProgress(iMaxValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 2019: {
                    context.refreshContent();
                    break;
                }

                case 2022: {
                    context.handleCustomMessage(msg);
                    break;
                }

                case 1007: {
                    // Passes -1 for both transition durations, unlike 1008, which reads them from
                    // the bundle (0 when a key is absent).
                    context.refreshWithTransition(false, data.getString("intransition"), -1, data.getString("outtransition"), -1);
                    break;
                }

                case 1008: {
                    String group = data.getString("group");
                    String inTransition = data.getString("intransition");
                    String outTransition = data.getString("outtransition");
                    context.switchGroup(group, inTransition, data.getInt("intransition_duration"), outTransition,
                            data.getInt("outtransition_duration"));
                    break;
                }

                case 1009: {
                    String frameGroup = data.getString("name");
                    String status = data.getString("type");
                    // Hides the named frame group on the activity's current data object, with the
                    // "type" string as the status.
                    context.hideGroupOfFrame(context.getDataObject(), frameGroup, status);
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            context.handleException(e);
        }
    }
}
