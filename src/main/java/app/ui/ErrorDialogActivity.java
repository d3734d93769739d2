/*
 * Gives activities one shared way to report errors in a dialog. showErrorDialog and its wrappers
 * build an alert whose text and buttons depend on the exception type, keep it in errorDialog, and
 * refuse to stack a second one while it is showing. Calls made off the main thread are re-posted
 * to it, and each display path first checks that the activity is not destroyed. showDialog shows
 * plain resource-based dialogs, and onDestroy dismisses the tracked error dialog.
 */
package app.ui;

import app.exception.FrameworkException;
import app.exception.SilentException;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.bugreport.DialogButtonListener;
import app.bugreport.ResourceIds;
import app.settings.StringIds;

import com.pelvera.android.utils.Utils;

import common.FontResources;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ErrorDialogActivity extends AppCompatActivity {

    /**
     * Last error dialog shown. While it is showing, later error reports are dropped after their
     * stack trace is printed, and onDestroy dismisses it.
     */
    public AlertDialog errorDialog;

    public void showErrorDialog(@NonNull final Throwable e, @Nullable final DialogInterface.OnClickListener onClickListener) {
        e.printStackTrace();
        //Do not show error messages if this activity is destroyed
        if (isDestroyedCompat()) {
            Utils.logMessage("AcmeFramework", "An exception has happened while the activity was being destroyed");
            return;
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        if (Utils.isMainThread()) {
            errorDialog = buildErrorDialog(e, onClickListener);
            errorDialog.show();

            // The message view is looked up after show(), since the dialog builds its views when
            // it is shown; the font is applied only if the view exists.
            final TextView messageView = errorDialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTypeface(getDefaultTypeface());
            }
        } else {
            // The posted call repeats the destroyed and already-showing checks, because either can
            // change before the UI thread runs it.
            runOnUiThread(() -> showErrorDialogNow(e, onClickListener));
        }
    }

    public void showError(@NonNull final Throwable e) {
        showErrorDialog(e, null);
    }

    public void handleError(@NonNull final Throwable e) {
        showError(e);
    }

    public boolean isDestroyedCompat() {
        // isDestroyed exists only from API 17, so older devices always report not destroyed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this.isDestroyed();
    }

    @NonNull
    public Typeface getDefaultTypeface() {
        // ResourcesCompat.getFont can return null; this method throws instead and never returns
        // null.
        final Typeface typeface = ResourcesCompat.getFont(this, FontResources.defaultFont);
        if (typeface == null) {
            throw new NullPointerException("Cannot obtain default typeface");
        }
        return typeface;
    }

    public int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public final void showErrorDialogNow(@NonNull final Throwable e, @Nullable final DialogInterface.OnClickListener onClickListener) {
        if (isDestroyedCompat()) {
            Utils.logMessage("AcmeFramework", "An exception has happened while the activity was being destroyed");
            return;
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        final AlertDialog dialog = buildErrorDialog(e, onClickListener);
        // Stored before show() so that a report arriving next already finds it showing.
        setErrorDialog(dialog);
        dialog.show();

        final TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setTypeface(getDefaultTypeface());
        }
    }

    public final void showBuilderDialog(final AlertDialog.Builder builder) {
        if (isDestroyedCompat()) {
            return;
        }
        Dialog dialog = builder.create();
        // These dialogs are not kept in errorDialog, so they neither block error dialogs nor get
        // dismissed in onDestroy.
        dialog.setOwnerActivity(ErrorDialogActivity.this);
        dialog.show();
        final TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setTypeface(getDefaultTypeface());
        }
    }

    private AlertDialog buildErrorDialog(@Nullable final Throwable e, @Nullable DialogInterface.OnClickListener onClickListener) {
        CharSequence message;
        String details = null;
        // A SilentException gets a fixed string, and a FrameworkException that is not loggable
        // shows its own message. Any other error gets a summary from Utils. An empty result falls
        // back to the generic error text.
        if (e != null) {
            if (e instanceof SilentException) {
                message = getString(StringIds.error_silent);
            } else if (e instanceof FrameworkException && !((FrameworkException) e).isLoggable()) {
                message = e.getMessage();
            } else {
                message = Utils.getExceptionSummary(e);
            }
            details = Utils.getStackTraceString(e);
        } else {
            message = null;
        }

        if (TextUtils.isEmpty(message)) {
            message = this.getText(ResourceIds.error_generic);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(ErrorDialogActivity.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(StringIds.error_title);
        builder.setMessage(message);
        // The caller's listener wins; without one, a SilentException opens the store page and any
        // other error just dismisses.
        if (onClickListener == null && e instanceof SilentException) {
            onClickListener = this::openPlayStoreForUpdate;
        }
        if (onClickListener == null) {
            onClickListener = Utils::dismissDialog;
        }
        builder.setPositiveButton(StringIds.CoreStr130, onClickListener);
        // The details button, which carries the message and stack trace, appears unless the error
        // is a FrameworkException marked not recoverable; a null error also gets it, with null
        // details.
        boolean isRecoverable = !(e instanceof FrameworkException)
                || ((FrameworkException) e).isRecoverable();
        if (isRecoverable) {
            builder.setNeutralButton(ResourceIds.action_details, new DialogButtonListener(this, message, details));
        }

        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(ErrorDialogActivity.this);
        return dialog;
    }

    public final void openPlayStoreForUpdate(DialogInterface dialog, int which) {
        Intent marketErrorIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.gms"));
        try {
            startActivity(marketErrorIntent);
        } catch (ActivityNotFoundException e) {
            Utils.logMessage("AcmeUpdater", "Play Store is not present on this device. " +
                    "Cannot launch Play Services update intent.");
        }
    }

    public void dismissSafely(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // Any exception from dismiss is printed and swallowed, so onDestroy still reaches super.
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setErrorDialog(AlertDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    public void showErrorMessage(@StringRes int messageResId) {
        showDialog(StringIds.error_title, messageResId, null, true, null);
    }

    public void showDialog(@StringRes int title,
                           @StringRes int message,
                           @Nullable View view,
                           boolean cancelable,
                           @Nullable DialogInterface.OnClickListener okClickListener) {
        // A value of 0 means no resource: with neither a message nor a view there is nothing to
        // show, and a 0 title is simply left off.
        if (message == 0 && view == null) {
            return;
        }
        if (isDestroyedCompat()) {
            return;
        }
        AlertDialog.Builder builder;
        // The light device-default alert theme is chosen by API level, with API 22 and up using
        // the style resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder = new AlertDialog.Builder(ErrorDialogActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(ErrorDialogActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        builder.setCancelable(cancelable);
        if (okClickListener == null) {
            okClickListener = Utils::dismissDialog;
        }
        builder.setPositiveButton(android.R.string.ok, okClickListener);
        // runOnUiThread runs the call at once on the main thread and posts it otherwise;
        // showBuilderDialog repeats the destroyed check when it runs.
        runOnUiThread(() -> showBuilderDialog(builder));
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window is not left attached to the
        // finished activity.
        dismissSafely(errorDialog);
        super.onDestroy();
    }
}
