/*
 * Feeds a RecyclerView with shortcut entries from a list the adapter owns, which setShortcuts
 * replaces in full. Binding fills each ShortcutViewHolder with the entry, its label and an icon
 * obtained through the launcher. Creating a holder fills the same fields but decodes the icon
 * directly from the entry's icon file path. Both paths cast list elements to ShortcutInfo2, so the
 * list must hold only that type.
 */
package app.data;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ShortcutViewHolder;
import app.shortcuts.ShortcutInfo2;

import com.pelvera.android.framework.AppLauncherAndShortcuts;

import java.util.ArrayList;
import java.util.List;

public final class AppShortcutAdapter extends RecyclerView.Adapter {
    public final List shortcuts;
    public final AppLauncherAndShortcuts launcher;

    /**
     * Clears and refills the adapter's own list instead of keeping the caller's list, so later
     * changes to the argument list do not reach the adapter.
     */
    public void setShortcuts(List shortcuts) {
        this.shortcuts.clear();
        this.shortcuts.addAll(shortcuts);
    }

    public void bindShortcutHolder(ShortcutViewHolder holder, int position) {
        ShortcutInfo2 shortcut = (ShortcutInfo2) this.shortcuts.get(position);
        holder.setShortcut(shortcut);
        holder.setLabel(shortcut.getLabel());
        holder.setIcon(shortcut.getIcon(this.launcher));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindShortcutHolder((ShortcutViewHolder) holder, position);
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShortcutInfo2 shortcut = (ShortcutInfo2) this.shortcuts.get(viewType);
        ShortcutViewHolder rh = new ShortcutViewHolder(this.launcher);
        rh.setShortcut(shortcut);
        rh.setLabel(shortcut.getLabel());
        rh.setIcon(Drawable.createFromPath(shortcut.getIconFile().getAbsolutePath()));
        return rh;
    }

    @Override
    public int getItemCount() {
        return this.shortcuts.size();
    }

    public AppShortcutAdapter(AppLauncherAndShortcuts launcher) {
        this.launcher = launcher;
        this.shortcuts = (List) (new ArrayList());
    }
}
