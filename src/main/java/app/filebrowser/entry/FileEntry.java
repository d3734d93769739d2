package app.filebrowser.entry;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import filebrowser.BrowserHost;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * One file or directory shown by the file browser, with what the browser lets the user do with
 * it: read (open) and write (rename, delete, move), open on a single tap, and a long-tap menu.
 */
public final class FileEntry {
    private static final String[] TEXT_EXTENSIONS = {"txt", "xml", "xne", "ini", "json", "js", "log", "csv", "html", "htm", "css", "sql", "properties", "md"};
    private static final String[] DATABASE_EXTENSIONS = {"db", "sqlite", "sqlite3", "db3"};

    public File file;
    public final boolean readAllowed;
    public final boolean writeAllowed;
    public final boolean openOnSingleTap;
    public final boolean showLongTapMenu;
    public String password;

    public FileEntry(File file, boolean readAllowed, boolean writeAllowed, boolean openOnSingleTap, boolean showLongTapMenu) {
        this.file = file;
        this.readAllowed = readAllowed;
        this.writeAllowed = writeAllowed;
        this.openOnSingleTap = openOnSingleTap;
        this.showLongTapMenu = showLongTapMenu;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean canRead() {
        return readAllowed && file.canRead();
    }

    public boolean canWrite() {
        return writeAllowed && file.canWrite();
    }

    public boolean isWriteAllowed() {
        return writeAllowed;
    }

    /** Whether the entry may be renamed: a writable file or directory. */
    public boolean isEditable() {
        return writeAllowed && file.exists() && file.canWrite();
    }

    public boolean isOpenable() {
        return openOnSingleTap;
    }

    public boolean hasActions() {
        return showLongTapMenu;
    }

    public String getExtension() {
        final String name = file.getName().toLowerCase(Locale.US);
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public boolean isTextFile() {
        return file.isFile() && contains(TEXT_EXTENSIONS, getExtension());
    }

    public boolean isDatabase() {
        return file.isFile() && contains(DATABASE_EXTENSIONS, getExtension());
    }

    /** A database file with content that can be opened (an empty file is none). */
    public boolean isValidDatabase() {
        return isDatabase() && file.length() > 0 && file.canRead();
    }

    /** The password an encrypted database is opened with; null when none was given. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** A drawable resource for the entry; 0 when it has none and the drawable or default applies. */
    public int getIconResource() {
        return 0;
    }

    /** A drawable of the entry's own, or null for the browser's default icon. */
    public Drawable getIconDrawable() {
        return null;
    }

    /**
     * Renames the file to the name in the input, in the same directory, and refreshes the list.
     */
    public void rename(BrowserHost adapter, TextView input) throws IOException {
        final String name = input.getText() == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(name) || name.contains(File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        final File target = new File(file.getParentFile(), name);
        if (target.exists()) {
            throw new IOException("File " + target.getAbsolutePath() + " already exists");
        }
        if (!file.renameTo(target)) {
            throw new IOException("Cannot rename " + file.getAbsolutePath() + " to " + name);
        }
        file = target;
        adapter.notifyDataSetChanged();
    }

    private static boolean contains(String[] items, String value) {
        for (String item : items) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
