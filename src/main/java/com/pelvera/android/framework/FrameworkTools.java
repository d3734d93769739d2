/*
 * Helpers for list items and database files. addItem appends a view and, in Auto or FullAuto mode,
 * registers a listener on the activity's shared CursorState so that later MarkerEvents reach
 * onContentDataChanged, which copies changed fields into the matching item and refreshes the
 * adapter. doCloseDatabaseCommand closes a database file's connection, deletes it with its -wal
 * and -shm files, and broadcasts a clean-restart command.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import connections.ConnectionFactory;
import events.CursorState;
import events.MarkerEvent;
import actions.AutoMode;

import java.io.File;
import java.util.List;
import java.util.Set;

import activitysupport.ItemAdapter;
import activitysupport.XoneBaseView;

import xone.runtime.core.XoneDataObject;

@Keep
public final class FrameworkTools {
  public static void addItem(Context context, ItemAdapter adapter, List<XoneBaseView> itemList,
                              XoneBaseView item, boolean bResetMode) {
    itemList.add(item);
    final AutoMode autoMode = xoneApp.getInstance().getAutoMode();
    final boolean isAutoMode = (autoMode == AutoMode.Auto) || (autoMode == AutoMode.FullAuto);
    if (isAutoMode) {
      final IXoneObject dao = item.getDataObject();
      if (dao instanceof XoneDataObject) {
        // In auto mode with a XoneDataObject, context must be a FragmentActivity or this cast
        // throws.
        final FragmentActivity activity = (FragmentActivity) context;
        // Activity-scoped, so every item in this activity shares one CursorState, and each call
        // adds another listener, which lives as long as the activity's CursorState.
        final CursorState state = new ViewModelProvider(activity).get(CursorState.class);
        ((XoneDataObject) dao).attachCursorState(state);
        state.getDispatcher().register(event -> onContentDataChanged(item, adapter, (MarkerEvent) event));
      }
    }

    // Reset mode refreshes everything; otherwise the new list size is passed, for example 3 after
    // adding to a two-item list.
    if (bResetMode)
      adapter.notifyDataSetChanged();
    else
      adapter.setSelectedIndex(itemList.size());
  }

  @Keep
  public static void doCloseDatabaseCommand(String databaseFilename) {
    xoneApp theApp = xoneApp.getInstance();
    // A null or empty name logs and returns before any file is touched.
    if (TextUtils.isEmpty(databaseFilename)) {
      Utils.log("XOneAndroidFramework",
        "No connection string sent to broadcast receiver, cancelling");
      return;
    }

    Utils.log("XOneAndroidFramework", "Force closing connection to " + databaseFilename);
    final File mainFile = new File(databaseFilename);
    // For /data/x.db these become /data/x.db-wal and /data/x.db-shm.
    final File walFile = new File(databaseFilename + "-wal");
    final File shmFile = new File(databaseFilename + "-shm");

    // A missing path or a directory returns silently, with no delete and no broadcast; otherwise
    // the connection is closed before its files are deleted.
    if (!mainFile.exists() || !mainFile.isFile()) return;

    // close connection
    ConnectionFactory.close(mainFile);

    // delete files
    Utils.deleteFiles(mainFile, walFile, shmFile);
    // The restart broadcast goes out only after both close and delete have run.
    Utils.sendBroadcastCommand(theApp, "XOneBroadcastReceiver", "clean-restart", null);
  }

  private static void onContentDataChanged(@NonNull final XoneBaseView item,
                                           @NonNull final ItemAdapter adapter,
                                           @NonNull final MarkerEvent ev) {
    try {
      final Set<String> fields = ev.getChangedFields();
      final IXoneObject dao = ev.getDataObject();
      // Events whose data object is not equal to this item's are ignored.
      if (!dao.equals(item.getDataObject()))
        return;

      // An empty field set changes no values and leaves visibility as it was, but the adapter is
      // still notified.
      for (String fieldName : fields) {
        // The item itself must implement IXoneObject; a failed cast, like any other exception
        // here, is printed and swallowed.
        final Object newValue = dao.get(fieldName);
        ((IXoneObject) item).put(fieldName, newValue);
        item.setVisible(true);
      }

      adapter.notifyDataSetChanged();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
}
