/*
 * An immutable FileAction that wraps a single file reference and no other data.
 */
package app.files;

import java.io.File;

public final class DownloadFinishedEvent implements FileAction {
    public final File file;

    public DownloadFinishedEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
