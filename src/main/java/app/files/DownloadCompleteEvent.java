/*
 * An immutable FileAction that pairs a file with a caller-supplied long timestamp; nothing here
 * sets or checks its units.
 */
package app.files;

import java.io.File;

public final class DownloadCompleteEvent implements FileAction {
    public final File file;
    public final long timestamp;

    public DownloadCompleteEvent(File file, long timestamp) {
        this.file = file;
        this.timestamp = timestamp;
    }

    public File getFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
