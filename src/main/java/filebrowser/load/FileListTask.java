/*
 * Lists one directory per task on a single background thread shared by all tasks, so listings run
 * one at a time in the order they were submitted. execute returns the Future, and cancelling it
 * with interruption stops the loop and suppresses the result. run reads the directory, keeps
 * entries that pass the query and the filter, sorts them, and posts them to the adapter through
 * UiThreadRunner. The four flags are passed unchanged into each FileEntry.
 */
package filebrowser.load;

import filebrowser.BrowserHost;

import app.filebrowser.entry.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import threading.UiThreadRunner;

/**
 * Lists a directory for the file browser on a background thread: the files that match the
 * filter ("*.*", or patterns such as "*.jpg;*.png") and contain the query in their name,
 * directories first, each group by name; the list reaches the adapter on the UI thread.
 */
public final class FileListTask implements Runnable {
    /**
     * A single static thread: a new listing waits until the one before it finishes or is
     * interrupted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public final BrowserHost adapter;
    public final Stack history;
    public final File directory;
    public final String filter;
    public final String query;
    public final boolean readAllowed;
    public final boolean writeAllowed;
    public final boolean openOnSingleTap;
    public final boolean showLongTapMenu;

    public FileListTask(BrowserHost adapter, Stack history, File directory, String filter, CharSequence query,
                        boolean readAllowed, boolean writeAllowed, boolean openOnSingleTap, boolean showLongTapMenu) {
        this.adapter = adapter;
        this.history = history;
        this.directory = directory;
        // A null filter becomes "*.*", which matchesFilter accepts for every name.
        this.filter = filter == null ? "*.*" : filter;
        // The query is lowercased once with Locale.US so each file name can be compared without
        // regard to case. A null query becomes "", which skips the name test.
        this.query = query == null ? "" : query.toString().toLowerCase(Locale.US);
        this.readAllowed = readAllowed;
        this.writeAllowed = writeAllowed;
        this.openOnSingleTap = openOnSingleTap;
        this.showLongTapMenu = showLongTapMenu;
    }

    public Future execute() {
        return EXECUTOR.submit(this);
    }

    @Override
    public void run() {
        final List<FileEntry> entries = new ArrayList<FileEntry>();
        // listFiles gives null for a path that is not a readable directory. In that case, or for a
        // null directory, an empty list is still posted, which clears the browser.
        final File[] files = directory == null ? null : directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Checked for each file so a cancelled task stops early and posts nothing.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (!query.isEmpty() && !file.getName().toLowerCase(Locale.US).contains(query)) {
                    continue;
                }
                // The filter applies only to files, so directories stay listed whatever the filter
                // is. The query applies to both.
                if (file.isFile() && !matchesFilter(file.getName())) {
                    continue;
                }
                entries.add(new FileEntry(file, readAllowed, writeAllowed, openOnSingleTap, showLongTapMenu));
            }
        }
        Collections.sort(entries, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry a, FileEntry b) {
                // Directories come before files, and each group is in case-insensitive name order.
                // For example, directories "Music" and "docs" and the file "a.txt" sort as docs,
                // Music, a.txt.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Checked again after sorting so a task cancelled during the sort does not replace a newer
        // listing.
        if (!Thread.currentThread().isInterrupted()) {
            UiThreadRunner.runOnUiThread(() -> adapter.setEntries(entries));
        }
    }

    public boolean matchesFilter(String name) {
        final String lower = name.toLowerCase(Locale.US);
        // Patterns are separated by ';', ',' or '|'. For example, "*.JPG; *.png" gives "*.jpg" and
        // "*.png" after trimming, and "photo.PNG" matches because "photo.png" ends with ".png". A
        // pattern without "*." must equal the whole name. An empty filter, or an empty pattern as
        // in ";*.jpg", accepts every name.
        for (String pattern : filter.toLowerCase(Locale.US).split("[;,|]")) {
            final String p = pattern.trim();
            if (p.isEmpty() || p.equals("*.*") || p.equals("*")) {
                return true;
            }
            if (p.startsWith("*.") ? lower.endsWith(p.substring(1)) : lower.equals(p)) {
                return true;
            }
        }
        return false;
    }
}
