package exceptions;

import app.filebrowser.entry.FileEntry;

/**
 * No activity could open a file of the file browser; carries the entry and the message to show.
 */
public class ActionLaunchException extends RuntimeException {
    public final FileEntry entry;

    public ActionLaunchException(Throwable cause, String message, FileEntry entry) {
        super(message, cause);
        this.entry = entry;
    }

    public FileEntry getEntry() {
        return entry;
    }
}
