/*
 * Forwards the completion of one file download, with its owning task and file name, to
 * ReplicaFileTask.notifyDownloadDone; the completed value is cast to File.
 */
package app.license;

import transfer.DownloadListener;
import transfer.DownloadResponse;

import java.io.File;

public final class FileTransferListener implements DownloadListener {
	public final ReplicaFileTask owner;
	public final String fileName;

	public FileTransferListener(ReplicaFileTask owner, String fileName) {
		this.owner = owner;
		this.fileName = fileName;
	}

	@Override
	public final void onCompleted(Exception e, DownloadResponse response, Object value) {
		ReplicaFileTask.notifyDownloadDone(owner, fileName, e, response, (File) value);
	}
}
