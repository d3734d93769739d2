package app.files;

/**
 * Marks the events that the file download and app folder jobs post to the event view model.
 */
public interface FileAction {
}
