/*
 * Runs one file-replication cycle on a background executor, uploading outgoing queue entries in
 * blocks and downloading incoming ones. enqueue() submits a task to a shared single-thread
 * executor, and call() reads the pending-file list from the database, sorts it by the session's
 * priority and sends each entry to sendFile() or receiveFile() according to its direction. Uploads
 * run as a command 15 that opens the transfer, followed by one command 16 per block, and they
 * resume from the block index the server reports. Downloads go through a broker file store when
 * the remote settings carry a key and through HTTP otherwise. Each outcome is written back to the
 * queue as a status code: 201 for success, 202 as the default failure, or a server or transport
 * code.
 */
package app.license;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.command.Checksum2;
import app.license.command.ReplicaCommand;
import app.files.FileList;
import app.files.PendingFile;
import app.files.ServerSettings;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.response.HttpResponse;
import app.rpl.ReplicaTransport;
import app.rpl.RplWebSocketTransport;
import data.ReplicaFileType;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import ws.rpc.EncryptedFileStore;

/**
 * Wraps one AppDescriptor session, which provides the context, the settings, the session id and
 * the transport used by every method here.
 */
public final class ReplicaFileTask implements Callable {
    public final AppDescriptor session;
    /**
     * Shared by all tasks. It is created lazily by the first enqueue() call and then reused.
     */
    public static ExecutorService executor;

    public ReplicaFileTask(AppDescriptor session) {
        this.session = session;
    }

    /**
     * Static entry point that forwards a finished download to the given task's onDownloadDone(),
     * which in turn calls handleDownloadResult().
     */
    public static void notifyDownloadDone(ReplicaFileTask downloadTask, String pendingFileTag, Exception error, HttpResponse response,
                                          File destinationFile) {
        downloadTask.onDownloadDone(pendingFileTag, error, response, destinationFile);
    }

    public static Uri buildUri(String baseUrl, File destinationFile) {
        final String lowerCaseBaseUrl = baseUrl.trim();
        final String lowerCaseBaseUrlLowerCase = lowerCaseBaseUrl.toLowerCase(Locale.US);
        final StringBuilder httpUrl;

        if (lowerCaseBaseUrlLowerCase.startsWith("http://") || lowerCaseBaseUrlLowerCase.startsWith("https://")) {
            httpUrl = new StringBuilder(lowerCaseBaseUrl);
        } else {
            httpUrl = new StringBuilder("http://");
            httpUrl.append(lowerCaseBaseUrl);
        }

        if (!lowerCaseBaseUrlLowerCase.endsWith("/")) {
            httpUrl.append("/");
        }

        httpUrl.append(Uri.encode(destinationFile.getName()));

        return Uri.parse(httpUrl.toString());
    }

    /**
     * One worker thread and a queue of one slot: while a cycle runs, at most one more task waits.
     * Because of DiscardOldestPolicy, a newer submission drops the waiting task instead of being
     * rejected, so bursts of enqueue() calls collapse into a single follow-up cycle.
     */
    public static void enqueue(AppDescriptor session) {
        ReplicaLog.logInfo(" *** RPLFILE: Enqueuing replica files task");
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 1,
                30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        }
        executor.submit(new ReplicaFileTask(session));
    }

    /**
     * Returns null when the cycle completes or is skipped, and returns the caught exception
     * otherwise. The finally block logs the end of the cycle on every path, including early
     * returns.
     */
    @Override public Exception call() {
        try {
            final Context context = session.getContext();
            ReplicaLog.logInfo(" *** RPLFILE: ReplicatorIntentFiles starting cycle.");

            // The cycle is skipped only when mobile data is disallowed and the current network is
            // mobile data.
            if (!session.getFileCache().isMobileDataAllowed() && ReplicaDbUtils.isMobileDataNetwork(context)) {
                ReplicaLog.logDebug(" *** RPLFILE: Skipped cycle because of mobile data network restriction");
                return null;
            }

            final FileList fileList = DatabaseFilesHelper.getFileList(context, session.getLicense());

            if (fileList == null) {
                ReplicaLog.logInfo(" *** RPLFILE: List of pending files is null. Finishing cycle");
                return null;
            }
            if (fileList.isEmpty()) {
                ReplicaLog.logInfo(" *** RPLFILE: No files ready to be sent or received found. Finishing cycle");
                return null;
            }

            // Sorting happens before iteration, so the session's file priority decides the order
            // of transfers within the cycle.
            fileList.sortByPriority(session.getFilesPriority());

            final int filesReadyToBeSent = fileList.getPendingUploadCount();
            final int filesReadyToBeReceived = fileList.getPendingDownloadCount();

            if (filesReadyToBeSent > 0) {
                ReplicaLog.logInfo(" *** RPLFILE: Found " + filesReadyToBeSent + " files ready to be sent");
            } else {
                ReplicaLog.logInfo(" *** RPLFILE: Nothing to send");
            }
            if (filesReadyToBeReceived > 0) {
                ReplicaLog.logInfo(" *** RPLFILE: Found " + filesReadyToBeReceived + " files ready to be received");
            } else {
                ReplicaLog.logInfo(" *** RPLFILE: Nothing to receive");
            }

            for (PendingFile pendingFile : fileList) {
                ReplicaFileType fileDirection = pendingFile.getDirection();
                switch (fileDirection) {
                    case Out:
                        // A logon error stops the whole cycle
                        if (!sendFile(pendingFile)) {
                            return null;
                        }
                        break;
                    case In:
                        // The result of receiveFile() is not checked, so a failed download never
                        // stops the remaining files.
                        receiveFile(pendingFile);
                        break;
                }
            }
            return null;
        } catch (Exception e) {
            ReplicaLog.logException(" *** RPLFILE ERROR:", e);
            return e;
        } finally {
            ReplicaLog.logInfo(" *** RPLFILE: Cycle finished");
        }
    }

    /**
     * Chooses the transfer path. When the remote settings have a non-empty key, the download URL
     * scheme selects the store: ws/wss selects the WebSocket transport and http/https selects the
     * HTTP replica transport. Any other scheme selects no store, and the entry is left untouched
     * for this cycle.
     */
    public final void receiveFile(PendingFile pendingFile) {
        final String downloadUrl = session.getFileDownloadUrl();
        final ServerSettings serverSettings = session.getRemoteOptions();
        final File destinationFile = pendingFile.getFile();

        if (serverSettings != null && !TextUtils.isEmpty(serverSettings.getKey())) {
            final EncryptedFileStore fileStore;

            if (downloadUrl.startsWith("ws://") || downloadUrl.startsWith("wss://")) {
                fileStore = RplWebSocketTransport.getInstance();
            } else if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
                fileStore = ReplicaTransport.getInstance();
            } else {
                fileStore = null;
            }

            if (fileStore != null) {
                // The session is set as listener before exists() runs, so callbacks raised during
                // the lookup reach the session.
                fileStore.setListener(session);
                final boolean result = fileStore.exists(destinationFile);
                final String destinationFilePath = destinationFile.getAbsolutePath();
                // A true result counts as success only if the file is now present on disk. If it
                // is missing, only an error is logged and the status stays as it was, so the entry
                // remains pending.
                if (result) {
                    if (destinationFile.exists()) {
                        ReplicaLog.logInfo(" *** RPLFILE: Broker file " + destinationFilePath +
                            " downloaded OK and marked with status 201");
                        markFileStatus(destinationFilePath, 201);
                    } else {
                        ReplicaLog.logError(" *** RPLFILE: Error downloading broker file " + destinationFilePath
                            + ", result was OK but file doesn't exist");
                    }
                } else {
                    markFileStatus(destinationFilePath, 202);
                    ReplicaLog.logError(" *** RPLFILE: Error downloading broker file " + destinationFilePath
                        + ", result == false");
                }
            }
        } else {
            // Without broker settings, we get the file through HTTP
            downloadByHttp(destinationFile, session.getFileDownloadUrl());
        }
    }

    /**
     * Downloads synchronously. Calling get() on the returned future blocks until the transfer
     * finishes, so files in a cycle are fetched one at a time. A null file or an empty URL makes
     * this a no-op.
     */
    public final void downloadByHttp(final File destinationFile, final String downloadUrl) {
        try {
            if (destinationFile != null && !TextUtils.isEmpty(downloadUrl)) {
                ReplicaLog.logInfo(" *** RPLFILE: Receiving file " + destinationFile.getName() + " by HTTP protocol");
                // A stale copy is deleted first so the download writes a fresh file. A directory
                // at that path aborts with an IOException, which the catch below logs.
                if (destinationFile.exists()) {
                    if (destinationFile.isDirectory()) {
                        throw new IOException("downloadOneFileByHttp() error, path " + destinationFile.getAbsolutePath() +
                            " already exists and it is a directory");
                    } else {
                        if (!destinationFile.delete()) {
                            throw new IOException("downloadOneFileByHttp() error, path " + destinationFile.getAbsolutePath() +
                                " already exists but cannot be deleted");
                        }
                    }
                }
                final Uri uri = buildUri(downloadUrl, destinationFile);
                // The absolute path is the key that later identifies the queue row when its status
                // is marked.
                final String pendingFileTag = destinationFile.getAbsolutePath();
                final HttpRequest httpRequest = new HttpRequest(uri);
                HttpClient.getInstance().downloadFile(httpRequest, destinationFile,
                    new FileTransferListener(this, pendingFileTag)).get();

            } // No receiving folder or empty file name
        } catch (Exception e) {
            ReplicaLog.logException(" *** RPLFILE ERROR:", e);
            // Removes any partly written file so it is not mistaken for a completed download.
            if (destinationFile.exists()) {
                if (!destinationFile.delete()) {
                    ReplicaLog.logError("Error, could not delete file " + destinationFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Looks for a file that was moved. The search order is the stored path, then the same name in
     * the session's internal files directory, then in its external files directory. A match in
     * either directory also updates the queue entry through renameFileInQueue(), so later cycles
     * use the new path. If nothing is found, the original File is returned unchanged and the
     * caller's exists() check reports it.
     */
    public final File resolveFilePath(File originalFile) {
        if (originalFile.exists() && originalFile.isFile()) {
            return originalFile;
        }
        final String fileName = originalFile.getName();
        final File sandBoxFilesDirectory = session.getFilesDir();
        final Context context = session.getContext();
        File resolvedFile = new File(sandBoxFilesDirectory, fileName);
        if (resolvedFile.exists() && resolvedFile.isFile()) {
            ReplicaLog.logInfo(" *** RPLFILE ERROR: File path has changed, we will update the database and continue." +
                "\nOld path: " + originalFile.getAbsolutePath() +
                "\nNew path: " + resolvedFile.getAbsolutePath());
            DatabaseFilesHelper.renameFileInQueue(context, originalFile, resolvedFile);
            return resolvedFile;
        }
        final File externalFilesDirectory = session.getExternalFilesDir();
        resolvedFile = new File(externalFilesDirectory, fileName);
        if (resolvedFile.exists() && resolvedFile.isFile()) {
            ReplicaLog.logInfo(" *** RPLFILE ERROR: File exists on external storage instead of internal sandbox, we will update the database and continue." +
                "\nOld path: " + originalFile.getAbsolutePath() +
                "\nNew path: " + resolvedFile.getAbsolutePath());
            DatabaseFilesHelper.renameFileInQueue(context, originalFile, resolvedFile);
            return resolvedFile;
        }
        return originalFile;
    }

    /**
     * Uses the default locale's date-time format. The result is sent as the "ts" argument of both
     * upload commands.
     */
    public final String currentTimestamp() {
        return DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
    }

    /**
     * True when there is no session id, or when the session is not kept and isEmpty() is false.
     * The last line is reached only when a session id exists, so it returns false.
     */
    public final boolean isSessionInvalid() {
        if (!session.hasSessionId() || !session.isKeepSession() && !session.isEmpty()) {
            return true;
        }
        return !session.hasSessionId();
    }

    public final void onDownloadDone(String pendingFileTag, Exception error, HttpResponse response,
                                     File destinationFile) {
        handleDownloadResult(pendingFileTag, error, response, destinationFile);
    }

    /**
     * Failures to update the database are logged and swallowed, so a status write can never abort
     * a transfer.
     */
    public void markFileStatus(String pendingFileTag, int statusCode) {
        final Context context = session.getContext();
        try {
            DatabaseFilesHelper.markFileWithStatus(context, pendingFileTag, statusCode);
        } catch (Exception e) {
            e.printStackTrace();
            ReplicaLog.logException(" *** RPLFILE ERROR:", e);
        }
    }

    /**
     * Maps a download outcome to a queue status. With no error, a missing response or any 2xx code
     * gives 201, while a code outside 200..299 gives 202 and deletes the file. With an error, a
     * null response gives 202, a 201 response is also forced to 202, and any other code is stored
     * as is; for example, an error with a 404 response marks the file 404.
     */
    public final void handleDownloadResult(String pendingFileTag, Exception error, HttpResponse response,
                                           File destinationFile) {
        if (error == null) {
            // Empty response?
            if (response != null) {
                final int statusCode = response.getStatusCode();
                if (statusCode < 200 || statusCode >= 300) {
                    markFileStatus(pendingFileTag, 202);
                    ReplicaLog.logError(" *** RPLFILE: Error downloading file " + pendingFileTag +
                        ", server returned status code " + statusCode + ". Marking file with default status code 202");
                    Utils.deleteFileQuietly(destinationFile);
                    return;
                }
            }
            markFileStatus(pendingFileTag, 201);
            ReplicaLog.logInfo(" *** RPLFILE: File " + pendingFileTag + " downloaded OK and marked with status 201");
        } else {
            ReplicaLog.logThrowable(error);
            if (response == null) {
                markFileStatus(pendingFileTag, 202);
                ReplicaLog.logError(" *** RPLFILE: Error downloading file " + pendingFileTag + ", empty response. Marking file with default status code 202");
            } else if (response.getStatusCode() == 201) {
                // No status code returned by server, we force 202
                markFileStatus(pendingFileTag, 202);
                ReplicaLog.logError(" *** RPLFILE: Error downloading file " + pendingFileTag + ", no status code returned by remote server. Marking file with default status code 202");
            } else {
                final int statusCode = response.getStatusCode();
                markFileStatus(pendingFileTag, statusCode);
                ReplicaLog.logError(" *** RPLFILE: Error downloading file " + pendingFileTag + ", server returned status code " + statusCode);
            }
        }
    }

    /**
     * Sends one data block as command 16 and returns a status code where 0 means the server
     * accepted it. The code is 20 when the session is invalid and 17 when there is no response or
     * an exception occurs; otherwise it is the server's response code.
     */
    public final int sendBlockCommand(String appName, byte[] data, String fileIdBase64, String blocks,
                                      String blockLength, String currentBlock) {
        try {
            if (isSessionInvalid()) {
                return 20;
            }

            final byte[] sessionId = session.getSessionId();

            if (session.getLogLevel() > 4) {
                ReplicaLog.logDebug(" *** RPLFILE App name: " + appName);
            }

            final String ts = currentTimestamp();
            // The CRC is computed over the exact bytes sent, which may be a trimmed final block.
            final String crc = Checksum2.calculateCrc(data);

            final ReplicaCommand cmd = new ReplicaCommand();

            cmd.setCommand(16);
            cmd.setSessionId(sessionId);
            cmd.putArgument("id", fileIdBase64);
            cmd.putArgument("ts", ts);
            cmd.putArgument("blocks", blocks);
            cmd.putArgument("blocksize", blockLength);
            cmd.putArgument("block", currentBlock);
            cmd.putArgument("crc", crc);
            cmd.putData("data", data);

            if (session.getLogLevel() >= 4) {
                ReplicaLog.logDebug(" *** RPLFILE Preparing RPLC_BTS command." + "\n" +
                    "ID: " + fileIdBase64 + "\n" +
                    "TS: " + ts + "\n" +
                    "Blocks: " + blocks + "\n" +
                    "Block size: " + blockLength + "\n" +
                    "Block: " + currentBlock + "\n" +
                    "CRC: " + crc + "\n" +
                    "Data (size only): " + data.length
                );
            }

            final byte[] message = cmd.serialize(session);
            if (session.getLogLevel() >= 4) {
                ReplicaLog.logDebug(" *** RPLFILE Sending RPLC_BTS command.");
            }
            final ReplicaCommand helloRsp = session.transferData(message);
            if (helloRsp == null) {
                return 17;
            }
            final int last = helloRsp.getResponseCode();
            if (session.getLogLevel() >= 4) {
                ReplicaLog.logDebug(" *** RPLFILE RPLC_BTS command sent, response code: " + last);
            }
            return last;
        } catch (Exception e) {
            ReplicaLog.logException(" *** RPLFILE ERROR:", e);
            return 17;
        }
    }

    /**
     * Uploads one file and returns false only on a logon error, which makes call() stop the cycle.
     * Every other failure, such as a missing file, an empty file, a communication error or a
     * rejected transfer, returns true so the next file is still tried.
     */
    public final boolean sendFile(PendingFile pendingFile) {
        final String appName = session.getAppName();

        /*
         * Try to locate the file in case it was moved to another folder.
         */
        File file = pendingFile.getFile();
        try {
            if (session.getLogLevel() > 0) {
                ReplicaLog.logInfo(" *** RPLFILE: Start sending file: " + file.getName());
            }
            // If resolving the path throws, the exception is only logged and the unresolved file
            // is used in the steps below.
            file = resolveFilePath(file);
            if (!file.exists()) {
                ReplicaLog.logError(" *** RPLFILE ERROR: File does not exist: " + file.getAbsolutePath());
                return true;
            } else if (!file.isFile()) {
                ReplicaLog.logError(" *** RPLFILE ERROR: Something weird happened, the specified path exists but it is not a file: " + file.getAbsolutePath());
                return true;
            }
        } catch (Exception e) {
            ReplicaLog.logException(" *** RPLFILE ERROR:", e);
        }

        try {
            final int blockSize = ReplicaDbUtils.getBlockSize(session);

            final long length = file.length();
            ReplicaLog.logInfo(" *** RPLFILE: Total file size: " + length);

            // An empty file is skipped without changing its status, so it is retried in the next
            // cycle.
            if (length == 0) {
                ReplicaLog.logInfo(" *** RPLFILE ERROR, total file size is 0. Is the file open by another process? Skipping and retrying in next replica cycle");
                return true;
            }

            // Rounds up to whole blocks. For example, a length of 2500 with a block size of 1024
            // gives 2 full blocks plus a remainder of 452, so there are 3 blocks in total.
            int blocks = (int) (length / blockSize);
            int totalBlocks = blocks + (length % blockSize > 0 ? (1) : (0));
            ReplicaLog.logInfo(" *** RPLFILE: Number of blocks: " + totalBlocks);

            if (totalBlocks == 0) {
                ReplicaLog.logInfo(" *** RPLFILE ERROR, number of blocks is 0. Is the file open by another process? Skipping and retrying in next replica cycle");
                return true;
            }

            if (isSessionInvalid()) {
                ReplicaLog.logError(" *** RPLFILE ERROR: Logon error");
                return false;
            }

            final ReplicaCommand cmd = new ReplicaCommand();

            // Command 15 announces the file name, the block size, the block count and the
            // timestamp. The server's reply supplies the transfer "id" and the resume point "lb"
            // that the block loop uses.
            cmd.setCommand(15);
            cmd.putArgument("file", file.getName());
            cmd.putArgument("blocksize", String.valueOf(blockSize));
            if (session.getLogLevel() > 0) {
                ReplicaLog.logInfo(" *** RPLFILE: Package size: " + blockSize);
            }
            cmd.putArgument("blocks", String.valueOf(totalBlocks));
            cmd.putArgument("ts", currentTimestamp());
            cmd.putArgument("cpx", "0");
            cmd.setSessionId(session.getSessionId());

            if (session.getLogLevel() > 4) {
                ReplicaLog.logDebug(" *** RPLFILE SEND: App name: " + appName);
            }

            if (session.getLogLevel() > 0) {
                ReplicaLog.logInfo(" *** RPLFILE: Preparing data buffer");
            }

            final byte[] dataToBeSent = cmd.serialize(session);

            final ReplicaCommand rpd = session.transferData(dataToBeSent);
            if (rpd == null) {
                ReplicaLog.logError(" *** RPLFILE: RplCommand is null");
            }

            if (rpd == null) {
                ReplicaLog.logError(" *** RPLFILE ERROR: Communication error");
                return true;
            }
            int currentStatus = rpd.getResponseCode();
            // A non-zero code means the server refused the transfer. The file is left unmarked and
            // is retried in a later cycle.
            if (currentStatus != 0) {
                ReplicaLog.logError(" *** RPLFILE ERROR: " + rpd.getErrorMessage());
                return true;
            }
            // The block layout is stored before any data is sent, so the progress saved per block
            // refers to a known total.
            saveBlockInfo(file.getAbsolutePath(), totalBlocks, blockSize);
            // "lb" is the last block the server already has, so sending resumes from there
            int lb = Integer.parseInt(rpd.getArgument("lb"));
            final String fileId = rpd.getArgument("id");

            // The skip is computed in long to avoid int overflow on large files. For example, lb =
            // 2 with a block size of 1024 skips 2048 bytes, so the upload resumes at the third
            // block.
            final long skip = ((long) lb) * blockSize;
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                ReplicaLog.logInfo(" *** RPLFILE: Skipped " + bufferedInputStream.skip(skip) + " bytes on InputStream");

                for (; ; ) {
                    // A new buffer is allocated for each block, so a trimmed array never carries
                    // over to the next read.
                    byte[] blockData = new byte[blockSize];
                    int read = bufferedInputStream.read(blockData);
                    if (read == -1) {
                        // End of file, every block was sent
                        currentStatus = 0;
                        break;
                    }
                    if (read < blockSize) {
                        // Trim block data
                        final byte[] sizedBlockData = new byte[read];
                        System.arraycopy(blockData, 0, sizedBlockData, 0, read);
                        blockData = sizedBlockData;
                    }
                    // The "blocksize" argument here is the number of bytes actually read, not the
                    // nominal size, and "block" is the zero-based index before it is incremented.
                    currentStatus = sendBlockCommand(appName, blockData, fileId,
                        String.valueOf(totalBlocks), String.valueOf(read),
                        String.valueOf(lb));
                    if (currentStatus == 0) {
                        if (session.getLogLevel() > 0) {
                            ReplicaLog.logInfo(" *** RPLFILE: Block transferred -> " + (lb + 1));
                        }
                        // The incremented lb is stored as the count of blocks sent so far. After
                        // block index 0 succeeds, the stored count is 1.
                        saveBlockProgress(file, ++lb);
                    } else {
                        ReplicaLog.logError(" *** RPLFILE: Error sending file. Reason code: " + currentStatus);
                        break;
                    }
                }
            } finally {
                Utils.closeQuietly(bufferedInputStream, fileInputStream);
            }

            // After the loop, currentStatus is 0 only if end of file was reached; otherwise it
            // holds the failing block's code, such as 17 or 20, which becomes the file's status.
            if (currentStatus == 0) {
                markFileStatus(file.getAbsolutePath(), 201);
                if (session.getLogLevel() > 0) {
                    ReplicaLog.logInfo(" *** RPLFILE: File sent -> " + file.getName());
                }
            } else {
                markFileStatus(file.getAbsolutePath(), currentStatus);
                ReplicaLog.logError(" *** RPLFILE ERROR: File marked with status code -> " + currentStatus);
            }
        } catch (Exception e) {
            ReplicaLog.logException(" *** RPLFILE ERROR:", e);
        }
        return true;
    }

    /**
     * Records the total block count and block size for the queue entry. Errors are printed and
     * ignored, so the upload proceeds even if this write fails.
     */
    public final void saveBlockInfo(String localPath, int blockCount, int blockSize) {
        try {
            final Context context = session.getContext();
            DatabaseFilesHelper.setBlocksData(context, localPath, blockCount, blockSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores how many consecutive blocks have been confirmed. Errors are ignored, like in
     * saveBlockInfo().
     */
    public final void saveBlockProgress(File fileFullPath, int consecutiveBlocks) {
        try {
            final Context context = session.getContext();
            DatabaseFilesHelper.setBlocksTransferred(context, fileFullPath, consecutiveBlocks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
