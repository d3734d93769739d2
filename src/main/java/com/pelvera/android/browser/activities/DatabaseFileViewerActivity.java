/*
 * Shows the contents of a database file as an expandable tree and offers integrity and version
 * checks from a popup menu. start passes the file, an optional password and a read-only flag
 * through the intent. onCreate reads them back, marks encrypted files in the title, and either
 * opens the database at once or first asks for a password. Each open replaces the database field
 * and starts a LoadTreeTask that fills the shared adapter; row taps then load or collapse children
 * through onEvent. The database stays open until it is replaced or the activity is destroyed.
 */
package com.pelvera.android.browser.activities;

import tree.ExpandItem;
import tree.ItemEventListener;

import resources.IdResources;
import resources.LayoutResources;
import resources.StringResources;

import ui.BaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dbcipher.DatabaseWrapper;
import app.dbcipher.SqlCipherHelper;

import dbviewer.DatabaseTreeAdapter;
import dbviewer.LoadTreeTask;

import dialogs.DialogFactory;

import app.filebrowser.entry.FileEntry;

import com.pelvera.android.utils.Utils;

import intents.IntentExtras;

import java.io.File;
import java.io.IOException;

public final class DatabaseFileViewerActivity extends BaseActivity implements ItemEventListener {
    public DatabaseTreeAdapter adapter;
    public File file;
    public DatabaseWrapper database;

    /**
     * Defaults to true when the intent lacks the extra, and start always sends true.
     */
    public boolean readOnly;

    /**
     * Passes the entry's file and password as they are; readOnly is always true from this entry
     * point.
     */
    public static void start(final Activity activity, final FileEntry entry) {
        File file = entry.getFile();
        String password = entry.getPassword();

        Intent intent = new Intent(activity, DatabaseFileViewerActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("password", password);
        intent.putExtra("readOnly", true);
        activity.startActivity(intent);
    }

    private void onBackClick(View ignored) {
        finish();
    }

    /**
     * Passed to the builder as the corruption callback; it only logs the database path.
     */
    public static void logCorruption(final DatabaseWrapper db) {
        Utils.logMessage("DemoLogTag", "Database corruption detected: " + db.getPath());
    }

    /**
     * Closes any earlier handle first so reopening never leaves a previous one open, then loads
     * the root of the tree by passing a null item.
     */
    public final void openDatabase(final String password) {
        if (this.database != null) {
            this.database.close();
        }
        this.database = buildDatabase(this.file, password);
        new LoadTreeTask(this.adapter, this.database, null).runSerially();
    }

    public final DatabaseWrapper buildDatabase(final File file, final String password) {
        return new DatabaseWrapper.Builder()
            .setFile(file)
            .setPassword(password)
            .setNoLocalizedCollators(true)
            .setReadOnly(this.readOnly)
            .setCallback(DatabaseFileViewerActivity::logCorruption)
            .build();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so it ends only through Cancel,
     * which finishes the activity, or through OK.
     */
    public final void promptPassword() {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final AlertDialog.Builder builder = DialogFactory.newAlertDialogBuilder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(StringResources.password_prompt_title);
        builder.setView(et);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> DatabaseFileViewerActivity.this.onNegativeClick(dialog, which));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();
        // The OK listener is attached to the button after show, replacing the default dismiss, so
        // an empty entry leaves the dialog open with a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> DatabaseFileViewerActivity.this.onPositiveClick(et, dialog, view));

        final TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTypeface(this.getAppTypeface());
        }
    }

    @Override
    public void onEvent(final ExpandItem e) {
        if (e.isExpanded()) {
            this.adapter.collapse(e);
            return;
        }

        if (e.getDepth() > 1) {
            return;
        }

        new LoadTreeTask(this.adapter, this.database, e).runSerially();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_database_viewer);

        try {
            TextView titleView = this.findViewById(IdResources.database_viewer_title);

            ImageButton backButton = this.findViewById(IdResources.database_viewer_back);
            backButton.setOnClickListener( view -> DatabaseFileViewerActivity.this.onBackClick(view));

            ImageButton menuButton = this.findViewById(IdResources.database_viewer_menu);
            menuButton.setOnClickListener(view -> DatabaseFileViewerActivity.this.showMenu(menuButton, view));

            RecyclerView recyclerView = this.findViewById(IdResources.database_viewer_list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter = new DatabaseTreeAdapter(this, this));

            Intent intent = this.getIntent();
            this.file = (File) IntentExtras.getSerializable(intent, "file", null);
            this.readOnly = IntentExtras.getBoolean(intent, "readOnly", true);

            // A missing file is raised as an IOException so it reaches the same fatal handler as
            // the other setup failures.
            if (this.file == null) {
                throw new IOException("Database file viewer invoked without a file");
            }

            String title = this.file.getName();
            // Plaintext detection decides both the title suffix and whether a password is needed.
            boolean isPlaintext = SqlCipherHelper.isPlaintextDatabase(this.file);
            if (!isPlaintext) {
                title += " (" + this.getString(StringResources.encrypted) + ")";
            }

            titleView.setText(title);

            final String password = IntentExtras.getString(intent, "password", "");
            // Encrypted files without a password wait for the prompt; plaintext files open
            // straight away with the default empty password.
            if (!isPlaintext && TextUtils.isEmpty(password)) {
                this.promptPassword();
                return;
            }

            this.openDatabase(password);
        } catch (final IOException ex) {
            this.handleFatalError(ex, this::parentCollection);
        }
    }

    /**
     * Item ids 1 and 2 match those added in showMenu, and other ids do nothing. Any exception,
     * such as one from a database that is not open yet, goes to handleError, and the click is
     * still reported as handled.
     */
    public final boolean onMenuItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 1: {
                    final boolean isDatabaseIntegrityOk = this.database.isDatabaseIntegrityOk();
                    Utils.showToastSimple(this, "Integrity check: " + isDatabaseIntegrityOk);
                    break;
                }

                case 2: {
                    Utils.showToastSimple(this, "Version: " + this.database.getVersion());
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            this.handleError(e);
            return true;
        }
    }

    public final void showMenu(final ImageButton anchor, final View ignored) {
        final Context ctx = this;

        final PopupMenu menu = new PopupMenu(ctx, anchor);
        menu.setGravity(Gravity.TOP);

        final Menu items = menu.getMenu();
        items.add(0, 1, 0, StringResources.integrity_check);
        items.add(0, 2, 0, StringResources.database_version);

        menu.setOnMenuItemClickListener(DatabaseFileViewerActivity.this::onMenuItemSelected);
        menu.show();
    }

    @Override
    protected void onDestroy() {
        // Closing and clearing here releases the handle once. The null check covers a viewer
        // destroyed while it is still waiting for a password.
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
        super.onDestroy();
    }

    public final void onNegativeClick(final DialogInterface dialog, final int which) {
        DatabaseFileViewerActivity.this.finish();
    }

    public final void onPositiveClick( final EditText et, final AlertDialog dialog,  final View ignored) {
        final Editable input = et.getText();
        if (TextUtils.isEmpty(input)) {
            Utils.showToastOnUiThread(DatabaseFileViewerActivity.this, StringResources.password_required);
            return;
        }

        dialog.dismiss();
        DatabaseFileViewerActivity.this.openDatabase(input.toString());
    }
}
