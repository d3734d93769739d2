/*
 * Maps an app theme name to Android theme resources and builds alert builders, progress dialogs
 * and themed contexts from it. It also has helpers that colour labels, test configuration changes
 * and set accessibility. The many builder and theme-id methods are aliases that all funnel into
 * isDark and getThemeResId, so changing the dark test or the chosen themes changes every one of
 * them together. The class holds no state and offers only static methods.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.pelvera.interfaces.IXoneObject;

/**
 * Builds the app's dialogs in its theme: "dark" gives the device's dark alert theme, any other
 * name (or none) the light one.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    public static boolean isDark(final String theme) {
        // Case-insensitive substring test: "AppTheme.Dark" counts as dark, and null does not.
        return theme != null && theme.toLowerCase().contains("dark");
    }

    /**
     * The alert-dialog theme for the app theme.
     */
    public static int getThemeResId(final String theme) {
        // These values are the theme constants that the AlertDialog.Builder constructor accepts in
        // place of a style resource.
        return isDark(theme) ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    public static int getDialogTheme(final String theme) {
        return getThemeResId(theme);
    }

    public static int getThemeId(final String theme) {
        return getThemeResId(theme);
    }

    public static AlertDialog.Builder createThemedBuilder(final Context context, final String theme) {
        return new AlertDialog.Builder(context, getThemeResId(theme));
    }

    public static AlertDialog.Builder createBuilder(final Context context, final String theme) {
        return createThemedBuilder(context, theme);
    }

    public static AlertDialog.Builder createAlertBuilder(final Context context, final String theme) {
        return createThemedBuilder(context, theme);
    }

    public static AlertDialog.Builder createDialogBuilder(final Context context, final String theme) {
        return createThemedBuilder(context, theme);
    }

    public static AlertDialog.Builder newAlertDialogBuilder(final Context context, final String theme) {
        return createThemedBuilder(context, theme);
    }

    public static AlertDialog.Builder newThemedBuilder(final Context context, final String theme) {
        return createThemedBuilder(context, theme);
    }

    /**
     * A builder in the light theme.
     */
    public static AlertDialog.Builder createBuilder(final Context context) {
        return createThemedBuilder(context, null);
    }

    public static AlertDialog.Builder newAlertDialogBuilder(final Context context) {
        return createBuilder(context);
    }

    public static AlertDialog.Builder newBuilder(final Context context) {
        return createBuilder(context);
    }

    /**
     * A spinning, non-cancelable progress dialog, not shown yet.
     */
    public static ProgressDialog createProgressDialog(final Activity activity) {
        // Always light, whatever the app theme. It is not cancelable, so the back key does not
        // close it and the caller must dismiss it.
        final ProgressDialog dialog = new ProgressDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public static Context wrapContext(final Context context, final String theme) {
        // Unlike the builders, this wraps in the full DeviceDefault styles, for inflating views in
        // the light or dark look.
        return new ContextThemeWrapper(context, isDark(theme) ? android.R.style.Theme_DeviceDefault : android.R.style.Theme_DeviceDefault_Light);
    }

    public static Context wrapContext(final Context context) {
        return wrapContext(context, null);
    }

    public static Context createThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Gives the labels the theme's primary text color.
     */
    public static void styleLabels(final Resources.Theme theme, final TextView... labels) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at a resource comes back with that
        // resource's id. When the attribute cannot be resolved, the labels are left as they are.
        if (!theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            return;
        }
        for (final TextView label : labels) {
            if (label == null) {
                continue;
            }
            // A nonzero resource id names a colour resource, loaded through the label's own
            // context so a state list keeps its states. Otherwise data holds the colour value
            // itself.
            if (value.resourceId != 0) {
                label.setTextColor(label.getContext().getColorStateList(value.resourceId));
            } else {
                label.setTextColor(value.data);
            }
        }
    }

    /**
     * True when the change is one that an edit screen must lay out again for: orientation, screen
     * size, density or font scale.
     */
    public static boolean hasRelevantChange(final Configuration oldConfig, final Configuration newConfig) {
        if (oldConfig == null || newConfig == null) {
            // Without both configurations the change cannot be judged, so a new layout is asked
            // for.
            return true;
        }
        // diff sets one ActivityInfo CONFIG bit per field that differs. A rotation sets
        // orientation and screen size and returns true; a locale change alone returns false.
        final int diff = oldConfig.diff(newConfig);
        return (diff & (android.content.pm.ActivityInfo.CONFIG_ORIENTATION
                | android.content.pm.ActivityInfo.CONFIG_SCREEN_SIZE
                | android.content.pm.ActivityInfo.CONFIG_DENSITY
                | android.content.pm.ActivityInfo.CONFIG_FONT_SCALE)) != 0;
    }

    /**
     * The "accessibility-text" property of the field, or its title.
     */
    public static String getAccessibilityText(final IXoneObject dataObject, final String propName) {
        final String text = dataObject.FieldPropertyValue(propName, "accessibility-text");
        // An empty accessibility text also falls back to the title, which is returned unchecked.
        if (text != null && !text.isEmpty()) {
            return text;
        }
        return dataObject.FieldPropertyValue(propName, "title");
    }

    /**
     * With accessibility on, the view is read out with the text; off, it is left out of it.
     */
    public static void applyAccessibility(final View view, final Boolean enabled, final String text) {
        if (view == null) {
            return;
        }
        // A null enabled counts as off. Turning accessibility off does not clear a content
        // description set earlier.
        if (Boolean.TRUE.equals(enabled)) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            view.setContentDescription(text);
        } else {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }
}
