/*
 * Handles messages for MapCollListCollectionActivity by switching on Message.arg1 alone, whatever
 * Message.what holds. It refreshes or re-sorts the collection, loads further pages, and shows
 * dialogs; exceptions go to the activity's handleException.
 */
package app.ui.handlers;

import app.data.XoneCollectionAdapter;
import app.task.CollectionLoadTask;

import android.app.AlertDialog;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.MapCollListCollectionActivity;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;

import handler.UiHandler;

import utils.StringUtils;

public final class MapListHandler extends UiHandler {

    public MapListHandler(@NonNull MapCollListCollectionActivity context) {
        super(context);
    }

    @Override
    public void handleMessage(Object context, Message msg) {
        handleMapListMessage((MapCollListCollectionActivity) context, msg);
    }

    public void handleMapListMessage(@NonNull final MapCollListCollectionActivity context, @NonNull final Message msg) {
        try {
            final IXoneApp ixoneapp = xoneApp.getAppData();
            // Only arg1 is read, so messages with the same arg1 but different what codes take the
            // same path.
            switch (msg.arg1) {
                case 100: {
                    context.setIsListViewRefreshing(true);
                    context.refreshCollection();
                    context.setIsListViewRefreshing(false);
                }
                break;
                // The new sort is set on the activity's collection before reloadCollection; with
                // no app data the message is ignored.
                case 101: {
                    if (ixoneapp != null) {
                        String sort = msg.getData().getString("sort");
                        ixoneapp.GetCollection(context.getCollectionName()).setSort(sort);
                        context.reloadCollection();
                    }
                }
                break;
                case 701:
                    context.showDialog2(msg.getData().getInt("code"), msg.getData().getString("title"),
                            msg.getData().getString("message"));
                    break;
                // Calls startLoadingMore, then builds a CollectionLoadTask over the current
                // adapter and collection with the activity's page size. The handle returned by
                // runSeriallyAsyncTask is stored on the activity with setLoadTask.
                case 702: {
                    if (ixoneapp == null) {
                        return;
                    }
                    context.startLoadingMore();

                    XoneCollectionAdapter mAdapter=context.getCollectionAdapter();

                    IXoneCollection coll= ixoneapp.GetCollection(context.getCollectionName());
                    int pagePatchSize = context.getPageSize();
                    final CollectionLoadTask lt=new CollectionLoadTask(context,mAdapter,coll,true,false,pagePatchSize,30);
                    context.setLoadTask(lt.runSeriallyAsyncTask());
                }
                break;
                case 700: {
                    int code=msg.getData().getInt("code");
                    String title=msg.getData().getString("title");
                    String message=msg.getData().getString("message");
                    // OK uses the string resolved by getString and closes through
                    // Utils.dismissDialog. The icon follows the code-0 rule, and a title is set
                    // only when non-empty.
                    AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                    if (code==0) {
                        dlg.setIcon(android.R.drawable.ic_dialog_info);
                    }else{
                        dlg.setIcon(android.R.drawable.ic_dialog_alert);
                    }
                    if (!StringUtils.isEmpty(title)) {
                        dlg.setTitle(title);
                    }
                    dlg.setMessage(message);
                    dlg.setPositiveButton(context.getString(ResStrings.ok), Utils::dismissDialog);
                    AlertDialog dialog = dlg.create();
                    dialog.setOwnerActivity(context);
                    dialog.show();
                }
                break;
                default:
                    break;
            }

        } catch (Exception e) {
            context.handleException(e);
        }
    }

}
