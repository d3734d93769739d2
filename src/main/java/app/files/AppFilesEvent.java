/*
 * An immutable FileAction that carries a file, a validity flag and a backup file. The values are
 * exposed both as public fields and through getters.
 */
package app.files;

import java.io.File;

public final class AppFilesEvent implements FileAction {
    public final File file;
    public final boolean valid;
    public final File backup;

    public AppFilesEvent(File file, boolean valid, File backup) {
        this.file = file;
        this.valid = valid;
        this.backup = backup;
    }

    public File getFile() {
        return file;
    }

    public File getBackup() {
        return backup;
    }

    public boolean isValid() {
        return valid;
    }
}
