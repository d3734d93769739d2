/*
 * Lists the app folders found next to this app's files directory and presents them as shortcuts.
 * onCreate calls loadAppEntries, which turns each matching folder into a ShortcutInfo2 with its
 * icon path. With no folders it shows a non-cancellable message dialog. On Android O or later with
 * more than one folder it shows them in a three-row horizontal grid through AppShortcutAdapter;
 * otherwise it toasts each one's enabled state and finishes. The dialog field is the one piece of
 * shared state: showMessageDialog replaces it and onDestroy dismisses it.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppShortcutAdapter;
import app.permissions.PermissionsManager;
import com.pelvera.android.utils.Utils;
import dialogs.DialogFactory;
import launcher.ShortcutEntry;
import app.shortcuts.ShortcutInfo2;
import common.FontResources;
import activitysupport.AppContext;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AppLauncherAndShortcuts extends FragmentActivity {
  public AlertDialog dialog;

  /**
   * Tolerates null and a dialog that is not showing; any exception from dismiss is printed and
   * swallowed, so callers such as onDestroy carry on.
   */
  private static void dismissDialog(Dialog dialog) {
    if (null == dialog) return;

    try {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds two newlines, then string n, a space and the id from Utils.getDeviceId, so the message
   * reads as U's text, a blank line, then the label and the id.
   */
  private void appendAppInfo(final StringBuilder sb) {
    final Context context = getApplicationContext();

    sb.append("\n\n");
    sb.append(getString(ResStrings.n));
    sb.append(" ");
    sb.append(Utils.getDeviceId(context));
  }

  public static void onDialogClick(WeakReference<AppLauncherAndShortcuts> contextRef,
                                   DialogInterface dialog, int which) {
    Utils.handleDialogClick(contextRef, dialog, which);
  }

  public void showMessageDialog() {
    final StringBuilder sb = new StringBuilder();
    sb.append(getString(ResStrings.U));

    final Context context = getApplicationContext();
    // Where runtime permissions apply, the device id is added only once READ_PHONE_STATE is
    // granted; on older devices it is always added.
    if (PermissionsManager.needsRuntimePermissions(context)) {
      if (PermissionsManager.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
        appendAppInfo(sb);
      }
    } else appendAppInfo(sb);

    // Requires the application context to be an AppContext, or the cast throws ClassCastException.
    final AlertDialog.Builder dialogBuilder = DialogFactory.newAlertDialogBuilder(this, ((AppContext) context).getSessionId());
    dialogBuilder.setMessage(sb);
    dialogBuilder.setCancelable(false);

    // The button lambda captures only contextRef, never this, so the dialog listener holds the
    // activity weakly.
    final WeakReference<AppLauncherAndShortcuts> contextRef = new WeakReference<>(this);
    dialogBuilder.setPositiveButton(ResStrings.a,
      (dialog, which) -> onDialogClick(contextRef, dialog, which));

    // Dismisses any earlier dialog before the field is overwritten, so the old one is not left
    // showing without a reference.
    dismissDialog(dialog);
    dialog = dialogBuilder.create();
    dialog.show();

    // Looked up after show(), because the dialog's views are created when it is shown; a null
    // result just keeps the default font.
    final TextView message = dialog.findViewById(android.R.id.message);
    if (null != message)
      message.setTypeface(getTypeface());
  }

  public final boolean isShortcutEnabled(ShortcutInfo2 shortcut) throws PackageManager.NameNotFoundException {
    final Context context = getApplicationContext();
    return Utils.isShortcutEnabled(context, shortcut.getIconFile(), context.getPackageName(), shortcut.getName());
  }

  public final List<ShortcutEntry> buildItems(List<ShortcutInfo2> shortcuts) throws PackageManager.NameNotFoundException {
    final List<ShortcutEntry> items = new ArrayList<>();
    for (ShortcutInfo2 shortcut: shortcuts) {
      final String shortcutName = shortcut.getName();
      // A NameNotFoundException for any shortcut aborts the whole list and reaches onCreate's
      // catch.
      final boolean enabled = isShortcutEnabled(shortcut);
      items.add(new ShortcutEntry(shortcutName, enabled));
    }
    return items;
  }

  public final List<ShortcutInfo2> loadAppEntries() {
    final List<ShortcutInfo2> items = new ArrayList<>();

    final File dir = getApplicationContext().getFilesDir().getParentFile();
    if (null == dir) return items;

    final File[] files = dir.listFiles();
    if (null == files) return items;

    for (File file : files) {
      if (!Utils.isAppDirectory(file)) continue;

      // strip the "app_" prefix of the folder name
      final String appName = file.getName().substring(4);
      // iconFile adds the prefix back under the ApplicationInfo data directory, so folder app_foo
      // gives dataDir/app_foo/icon.png; whether that file exists is not checked.
      final File appIcon = iconFile(getApplicationContext(), appName);
      items.add(new ShortcutInfo2(appName, appIcon));
    }

    return items;
  }

  public final File iconFile(Context context, String appName) {
    final File baseDir = new File(context.getApplicationInfo().dataDir, "app_" + appName);
    return new File(baseDir, "icon.png");
  }

  public Typeface getTypeface() {
    return ResourcesCompat.getFont(getApplicationContext(), FontResources.a);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must run before any setContentView call, which is why it comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    final List<ShortcutInfo2> shortcuts = loadAppEntries();
    if (shortcuts.isEmpty()) {
      showMessageDialog();
      return;
    }

    try {
      // Only the grid path keeps the activity open; for example, one folder on API 30, or two on
      // API 25, takes the toast branch and finishes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shortcuts.size() > 1) {
        setContentView(ResLayouts.B);
        final RecyclerView listView = findViewById(ResIds.x1);
        listView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.HORIZONTAL, false));
        final AppShortcutAdapter adapter = new AppShortcutAdapter(this);
        adapter.setShortcuts(shortcuts);
        listView.setAdapter(adapter);
      } else {
        final List<ShortcutEntry> items = buildItems(shortcuts);
        for (ShortcutEntry item: items) {
          Toast.makeText(
            this, getString(item.isEnabled() ? ResStrings.j : ResStrings.u, item.getName()), Toast.LENGTH_LONG
          ).show();
        }
        finish();
      }
    } catch (final Exception e) {
      e.printStackTrace();
      finish();
    }
  }

  @Override
  public void onDestroy() {
    // Dismisses before super.onDestroy so the dialog's window does not outlive the activity.
    dismissDialog(dialog);
    super.onDestroy();
  }
}
