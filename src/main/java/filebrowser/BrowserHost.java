/*
 * Feeds the browser's RecyclerView from its own list of FileEntry objects. setEntries replaces the
 * whole list, and removeEntry and removeByFile drop single entries; each change that alters the
 * list calls notifyDataSetChanged, so every visible row is rebound. Rows are built in code against
 * the browser activity, which supplies the context and the icon size. FileListTask posts the
 * listings it produces to setEntries on the UI thread.
 */
package filebrowser;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.filebrowser.entry.FileEntry;
import app.filebrowser.entry.FileEntryViewHolder;

import com.pelvera.android.browser.activities.XoneFileBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import resources.IdResources;

/**
 * The list of the file browser: the entries of the current directory, each shown by a
 * FileEntryViewHolder (an icon over or beside the name).
 */
public final class BrowserHost extends RecyclerView.Adapter<FileEntryViewHolder> {
    public final XoneFileBrowser browser;
    public final List<FileEntry> entries = new ArrayList<FileEntry>();

    public BrowserHost(XoneFileBrowser browser) {
        this.browser = browser;
    }

    /** Shows these entries in place of the current ones. */
    public void setEntries(List<FileEntry> items) {
        // addAll copies the references into the adapter's own list, so later changes to the
        // caller's list do not reach the adapter.
        entries.clear();
        entries.addAll(items);
        notifyDataSetChanged();
    }

    public FileEntry getItem(int position) {
        return entries.get(position);
    }

    public int indexOf(FileEntry entry) {
        return entries.indexOf(entry);
    }

    public void removeEntry(FileEntry entry) {
        // indexOf relies on FileEntry.equals. It gives -1 for an entry that is not listed, and
        // then nothing is removed and no refresh happens.
        final int position = entries.indexOf(entry);
        if (position >= 0) {
            entries.remove(position);
            notifyDataSetChanged();
        }
    }

    /** Removes the entry of that file, if listed. */
    public void removeByFile(File file) {
        // Iterates a copy because removeEntry shrinks entries, and removing from the list being
        // iterated would throw ConcurrentModificationException. Every entry with that absolute
        // path is removed, each with its own refresh.
        for (FileEntry entry : new ArrayList<FileEntry>(entries)) {
            if (entry.getFile().getAbsolutePath().equals(file.getAbsolutePath())) {
                removeEntry(entry);
            }
        }
    }

    @Override
    public FileEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A LinearLayout is horizontal by default, so the icon sits left of the name.
        final LinearLayout root = new LinearLayout(browser);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ImageView icon = new ImageView(browser);
        icon.setId(IdResources.file_icon);
        // The icon is a square, getIconSize wide and high.
        root.addView(icon, new LinearLayout.LayoutParams(browser.getIconSize(), browser.getIconSize()));
        final TextView name = new TextView(browser);
        name.setId(IdResources.file_name);
        root.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FileEntryViewHolder(root);
    }

    @Override
    public void onBindViewHolder(FileEntryViewHolder holder, int position) {
        holder.bind(entries.get(position));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
