/*
 * Pairs a file with its modification time, read once at construction and only when asked;
 * otherwise getModifiedTime reports 0.
 */
package app.permissions;

import java.io.File;
import java.util.Date;

public final class FileTimestamp {
	public final File file;
	public final Date modified;

	public FileTimestamp(File file, boolean getModificationTime) {
		this.file = file;
		this.modified = getModificationTime ? new Date(file.lastModified()) : null;
	}

	public File getFile() {
		return file;
	}

	public long getModifiedTime() {
		return modified == null ? 0 : modified.getTime();
	}
}
