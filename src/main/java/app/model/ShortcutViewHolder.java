/*
 * Builds the item view in code as a centred TextView and binds one shortcut to it. setLabel and
 * setIcon fill the text and the top drawable, while the click listener reads whichever shortcut
 * was last passed to setShortcut. A tap before any shortcut is bound does nothing, and a failure
 * while creating the shortcut is shown as a long toast.
 */
package app.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.shortcuts.ShortcutInfo2;

import com.pelvera.android.utils.Utils;

/**
 * A cell of the shortcut grid: the app's icon above its name. A tap asks the launcher to add a
 * shortcut to that app.
 */
public final class ShortcutViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private ShortcutInfo2 shortcut;

    public ShortcutViewHolder(Context context) {
        super(createView(context));
        this.context = context;
        // The lambda reads the shortcut field at tap time, so rebinding a recycled holder changes
        // what a tap creates without registering a new listener.
        itemView.setOnClickListener(v -> onClick());
    }

    private static TextView createView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // The 8 dp value, converted to pixels, serves both as padding on every side and as the gap
        // between icon and text.
        int padding = (int) Utils.dpToPx(context, 8.0F);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public void setShortcut(ShortcutInfo2 shortcut) {
        this.shortcut = shortcut;
    }

    public ShortcutInfo2 getShortcut() {
        return shortcut;
    }

    public void setLabel(CharSequence label) {
        ((TextView) itemView).setText(label);
    }

    public void setIcon(Drawable icon) {
        if (icon != null) {
            int size = (int) Utils.dpToPx(context, 48.0F);
            // setCompoundDrawables draws the drawable at the bounds it already has, so they are
            // fixed here to a 48 dp square; a null icon clears the top drawable.
            icon.setBounds(0, 0, size, size);
        }
        ((TextView) itemView).setCompoundDrawables(null, icon, null, null);
    }

    private void onClick() {
        if (shortcut == null) {
            return;
        }
        try {
            Utils.createShortcut(context, shortcut.getIconFile(), context.getPackageName(), shortcut.getName());
        } catch (Exception ex) {
            // String.valueOf shows an exception with no message as the text null.
            Toast.makeText(context, String.valueOf(ex.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
}
