/*
 * An immutable FileAction that holds a file, a backup file, and size and modified longs exactly as
 * given. The constructor does no validation, so nulls and negative values pass straight through.
 */
package app.files;

import java.io.File;

public final class DownloadProgressEvent implements FileAction {
    public final File file;
    public final File backupFile;
    public final long size;
    public final long modified;

    public DownloadProgressEvent(File file, File backupFile, long size, long modified) {
        this.file = file;
        this.backupFile = backupFile;
        this.size = size;
        this.modified = modified;
    }

    public File getFile() {
        return file;
    }

    public File getBackupFile() {
        return backupFile;
    }

    public long getSize() {
        return size;
    }

    public long getModified() {
        return modified;
    }
}
