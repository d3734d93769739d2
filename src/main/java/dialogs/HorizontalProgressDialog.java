/*
 * Builds horizontal progress dialogs with a theme looked up from a session id. On the main thread
 * the dialog is constructed directly; from any other thread it is built through
 * UiThreadRunner.callOnUi. Every constructor call runs applyDefaults, which resets the bar,
 * message, title and cancelability and sizes the window to its content, centred. setView keeps the
 * bar itself out of accessibility focus.
 */
package dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelvera.android.utils.Utils;


import threading.UiThreadRunner;

import activitysupport.AppContext;

@SuppressWarnings({"unused", "WeakerAccess"})
/**
 * Horizontal ProgressDialog that can be created from any thread.
 */
public final class HorizontalProgressDialog extends ProgressDialog {

    public HorizontalProgressDialog(Context context, int theme) {
        super(context, theme);
        applyDefaults();
    }

    public static HorizontalProgressDialog createWithAppTheme(final Context context) {
        // The application context must be an AppContext, since its session id selects the theme.
        final int themeResId = DialogFactory.getThemeResId(((AppContext) context.getApplicationContext()).getSessionId());
        if (Utils.isMainThread()) {
            return new HorizontalProgressDialog(context, themeResId);
        } else {
            // createDialog and createDialogAsync build the same dialog; callOnUi hands back the
            // dialog its callback creates.
            return UiThreadRunner.callOnUi(() -> createDialog(context, themeResId));
        }
    }

    public static HorizontalProgressDialog createWithThemeName(final Context context, final String sessionId) {
        final int themeResId = DialogFactory.getThemeResId(sessionId);
        if (Utils.isMainThread()) {
            return new HorizontalProgressDialog(context, themeResId);
        } else {
            return UiThreadRunner.callOnUi(() -> createDialogAsync(context, themeResId));
        }
    }

    public static HorizontalProgressDialog createDialog(Context context, final int themeResId) {
        return new HorizontalProgressDialog(context, themeResId);
    }

    public static HorizontalProgressDialog createDialogAsync(Context context, final int themeResId) {
        return new HorizontalProgressDialog(context, themeResId);
    }

    @SuppressWarnings("ConstantConditions")
    public final void applyDefaults() {
        setProgressStyle(STYLE_HORIZONTAL);
        // A new dialog starts at 0, with an empty message, no title and no cancel by back press.
        setProgress(0);
        setMessage("");
        setTitle(null);
        setCancelable(false);

        Window window = getWindow();
        // getWindow may return null, so layout and gravity are only set when a window exists.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        View progress = view.findViewById(android.R.id.progress);
        if (progress != null) {
            progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }
}
