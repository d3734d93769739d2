/*
 * An immutable FileAction that carries a single file reference and nothing else.
 */
package app.files;

import java.io.File;

public final class FolderReadyEvent implements FileAction {
    public final File file;

    public FolderReadyEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
