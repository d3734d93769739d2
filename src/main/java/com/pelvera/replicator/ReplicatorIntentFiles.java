/*
 * Runs one background cycle that moves queued files between the device and the replication server
 * for a single app. enqueueWork schedules a network-constrained one-time job carrying only the app
 * name. doWork reloads that app's AppDescriptor, reads its pending files from the files database,
 * orders them by the configured priority and walks the list. Outgoing files go through
 * sendOutgoingFile, which opens a transfer with command 15 and streams blocks with sendBlock,
 * resuming at the block the server reports; incoming files go through receiveFile, via a broker or
 * plain HTTP. Results are written back through DatabaseFilesHelper, and doWork sets the
 * appDescriptor and context fields that all these helpers read.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import brokerapi.FileBroker;

import brokers.HttpFileBroker;
import brokers.WebSocketFileBroker;

import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import common.AppUtils;

import http.DownloadRequest;
import http.HttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import model.FileDirection;

import protocol.CrcHelper;
import protocol.RplCommand;

import rpl.AppDescriptor;
import rpl.DownloadListener;
import rpl.RplLog;

import scheduling.NetworkRequirement;
import scheduling.OneTimeRequest;
import scheduling.UniqueWorkPolicy;
import scheduling.WorkConstraints;
import scheduling.WorkScheduler;

import support.RplUtils;

import transfer.Brokers;
import transfer.PendingFile;
import transfer.PendingFileList;
import transfer.TransferDirection;

import util.ReadBuffer;

public class ReplicatorIntentFiles extends Worker {

    /**
     * Assigned in doWork only after the app name, descriptor and mobile-data checks pass.
     * saveBlockInfo, saveProgress, markFileStatus, resolveFilePath and downloadFileByHttp pass it
     * on, so they need doWork to have reached that point first.
     */
    public Context context;
    
    /**
     * Reloaded on every doWork run. The send and receive methods dereference it without null
     * checks, so it must be set before any of them is called.
     */
    public AppDescriptor appDescriptor;

    public ReplicatorIntentFiles(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueWork(Context context, AppDescriptor appDescriptor) {

        Context currentContext = context.getApplicationContext();

        String appName = appDescriptor.getAppName();

        // Only the app name travels with the work request; doWork rebuilds everything else through
        // AppDescriptor.load.
        Data inputDataBuilder = new Data.Builder()
                .putString("com.pelvera.android.framework.appname", appName)
                .build();

        RplLog.info(" *** RPLFILE: Attempting to enqueue new work on ReplicatorIntentFiles worker");

        // Every app's request is enqueued under the same unique work name, so the
        // APPEND_OR_REPLACE policy decides how it combines with work already queued for any app.
        WorkScheduler workManager = WorkScheduler.getInstance(currentContext);

        // Configuración de restricciones
        WorkConstraints constraints;
        
        // A connected network is the only requirement; charging and battery level are explicitly
        // left unconstrained.
        WorkConstraints.Builder builder = new WorkConstraints.Builder()
                .setRequiredNetwork(NetworkRequirement.CONNECTED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(false);
        
        // The idle setting is applied only from Android 6.0 (API 23) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.setRequiresDeviceIdle(false);
        
        constraints = builder.build();

        // Creación de la solicitud de trabajo
        OneTimeRequest workRequest = new OneTimeRequest.Builder(ReplicatorIntentFiles.class)
                .setConstraints(constraints)
                .setInputData(inputDataBuilder)
                .build();

        // Encolamos el trabajo como trabajo único con este nombre
        workManager.enqueueUniqueWork(
                "ReplicatorIntentFilesWorkTag",
                UniqueWorkPolicy.APPEND_OR_REPLACE,
                workRequest
        );

        RplLog.info(" *** RPLFILE: Work enqueued successfully (ExistingWorkPolicy.APPEND_OR_REPLACE).");
    }

    public static Uri buildFileUri(String baseUrl, File file) {

        // Trimming comes first, so surrounding spaces affect neither the scheme test nor the
        // trailing-slash test.
        baseUrl = baseUrl.trim();

        String baseUrlToLower = baseUrl.toLowerCase(Locale.US);

        // The scheme test is case-insensitive, and any base without http or https gets an http
        // prefix. Example: a base of srv/dl gains the http prefix and a trailing slash, and file a
        // b.txt is appended as a%20b.txt.
        if (!baseUrlToLower.startsWith("http://") && !baseUrlToLower.startsWith("https://")) {
            StringBuilder insertSchema = new StringBuilder("http://");
            insertSchema.append(baseUrl);
            baseUrl = insertSchema.toString();
            baseUrlToLower = baseUrl.toLowerCase(Locale.US);
        }

        StringBuilder url = new StringBuilder(baseUrl);

        if (!baseUrlToLower.endsWith("/"))
            url.append("/");

        // Only the file name is appended, percent-encoded, so directories in the local path never
        // reach the URL.
        url.append(Uri.encode(file.getName()));

        return Uri.parse(url.toString());
    }

    public static void updateFileStatus(Context context, String path, int status) {
        // Failures are logged and swallowed, so a status write never aborts the transfer that
        // called it.
        try {
            DatabaseFilesHelper.updateStatus(
                    context,
                    path,
                    status
            );
        } // updateFileStatus
        catch (Exception ex) {
            ex.printStackTrace();
            RplLog.logException(" *** RPLFILE ERROR:", ex);
        }
    }

    public final int sendBlockFromBuffer(
            String appName,
            ReadBuffer buffer,
            String id,
            String blocks,
            String blocksize,
            String block) {
        return this.sendBlock(appName, buffer.getBytes(), id, blocks, blocksize, block);
    }

    /**
     * Sends one block as an RPLC_BTS command and returns the server's result code, where 0 means
     * accepted. It returns 20 when no session can be obtained, and 17 when the server gives no
     * response or anything throws. The CRC is computed over exactly the bytes sent.
     */
    public final int sendBlock(
            String appName,
            byte[] dataBlock,
            String id,
            String blocks,
            String blocksize,
            String block) {

        // 20: logon error
        int retCode = 20;

        try {

            if (!this.isSessionReady())
                return 20;

            byte[] sidAnt = appDescriptor.getSessionId();

            if (appDescriptor.getLogLevel() > 4)
                RplLog.debug(" *** RPLFILE Current session ID: [hidden] App name: " + appName);

            String ts = getTimestamp();

            String crc = new CrcHelper().calculate(dataBlock);

            RplCommand command = new RplCommand();
            // 16: RPLC_BTS command
            command.setCommand(16);
            command.setSessionId(sidAnt);
            command.putString("id", id);
            command.putString("ts", ts);
            command.putString("blocks", blocks);
            command.putString("blocksize", blocksize);
            command.putString("block", block);
            command.putString("crc", crc);
            command.putBytes("data", dataBlock);

            if (appDescriptor.getLogLevel() >= 4)
                RplLog.debug(new StringBuilder(" *** RPLFILE Preparing RPLC_BTS command.")
                        .append("\nID: ").append(id)
                        .append("\nTS: ").append(ts)
                        .append("\nBlocks: ").append(blocks)
                        .append("\nBlock size: ").append(blocksize)
                        .append("\nBlock: ").append(block)
                        .append("\nCRC: ").append(crc)
                        .append("\nData (size only): ").append(dataBlock.length));

            byte[] rawData = command.serialize(appDescriptor);

            if (appDescriptor.getLogLevel() >= 4)
                RplLog.debug(new StringBuilder(" *** RPLFILE Sending RPLC_BTS command."));

            RplCommand openResponse = appDescriptor.sendCommand(rawData);

            // 17: communication error
            if (openResponse == null)
                return 17;

            retCode = openResponse.getResultCode();

            if (appDescriptor.getLogLevel() >= 4)
                RplLog.debug(new StringBuilder(" *** RPLFILE RPLC_BTS command sent, response code: " + retCode));
        }
        catch (Exception e)
        {
            RplLog.logException(" *** RPLFILE ERROR:", e);

            retCode = 17;
        }

        return retCode;
    }

    /**
     * Returns false only when logon fails, which makes doWork stop the cycle. Every other outcome,
     * including missing files, protocol errors and exceptions, returns true so that the next
     * pending file is tried.
     */
    public final boolean sendOutgoingFile(String appName, PendingFile pendingFile) {

        File fileFromDatabase = pendingFile.getFile();

        File f = fileFromDatabase;

        try
        {
            if (appDescriptor.getLogLevel() > 0)
                RplLog.info(" *** RPLFILE: Start sending file: " + fileFromDatabase.getName());

            // The stored path may have changed
            f = resolveFilePath(fileFromDatabase);

            // resolveFilePath may already have swapped in a relocated copy and updated the
            // database. A file that is still missing, or not a regular file, is skipped with its
            // database status left unchanged.
            if (!f.exists())
            {
                RplLog.error(" *** RPLFILE ERROR: File does not exist: " + f.getAbsolutePath());
                return true;
            }

            if (!f.isFile())
            {
                RplLog.error(" *** RPLFILE ERROR: Something weird happened, the specified path exists but it is not a file: " + f.getAbsolutePath());
                return true;
            }
        } // Initial file validations
        catch (Exception ex)
        {
            // A failure in these checks is only logged; the send below still runs with the current
            // value of f.
            RplLog.logException(" *** RPLFILE ERROR:", ex);
            // just go on
        }

        try
        {
            int packageSize = RplUtils.getPackageSize(appDescriptor);

            long totalSize = f.length();

            RplLog.info(" *** RPLFILE: Total file size: " + totalSize);

            if (totalSize == 0)
            {
                RplLog.info(" *** RPLFILE ERROR, total file size is 0. Is the file open by another process? Skipping and retrying in next replica cycle");
                return true;
            }

            // The block count is the size divided by the package size, rounded up: 2,500 bytes
            // with a 1,000-byte package give 2 full blocks plus 1 partial, so 3. A package size of
            // 0 throws ArithmeticException, which the outer catch logs.
            int calculatedBlocks = (int) (totalSize / packageSize);

            if (totalSize % (long) packageSize > 0)
                ++calculatedBlocks;

            RplLog.info(" *** RPLFILE: Number of blocks: " + calculatedBlocks);

            if (calculatedBlocks == 0)
            {
                RplLog.info(" *** RPLFILE ERROR, number of blocks is 0. Is the file open by another process? Skipping and retrying in next replica cycle");
                return true;
            }

            // The session is checked only after the local file passed its checks, so missing,
            // non-regular and empty files never trigger a logon.
            if (!isSessionReady())
            {
                RplLog.error(" *** RPLFILE ERROR: Logon error");

                return false;
            }

            RplCommand command = new RplCommand();
            // 15: open file transfer command
            command.setCommand(15);
            command.putString("file", f.getName());
            command.putString("blocksize", String.valueOf(packageSize));

            if (appDescriptor.getLogLevel() > 0)
                RplLog.info(" *** RPLFILE: Package size: " + packageSize);

            command.putString("blocks", String.valueOf(calculatedBlocks));
            command.putString("ts", getTimestamp());
            command.putString("cpx", "0");
            command.setSessionId(appDescriptor.getSessionId());

            if (appDescriptor.getLogLevel() > 4)
                RplLog.debug(" *** RPLFILE SEND: Current SID: [hidden] App name: " + appName);

            if (appDescriptor.getLogLevel() > 0)
                RplLog.info(" *** RPLFILE: Preparing data buffer");

            byte[] rawData = command.serialize(appDescriptor);

            RplCommand openResponse = appDescriptor.sendCommand(rawData);

            if (openResponse == null)
                RplLog.error(" *** RPLFILE: RplCommand is null");

            if (openResponse == null) {
                RplLog.error(" *** RPLFILE ERROR: Communication error");
                return true;
            }

            if (openResponse.getResultCode() != 0) {
                RplLog.error(" *** RPLFILE ERROR: " + openResponse.getResultMessage());
                return true;
            }

            // The block layout is recorded only once the server has accepted the open.
            saveBlockInfo(f.getAbsolutePath(), calculatedBlocks, packageSize);

            String id = openResponse.getString("id");

            int blocks = calculatedBlocks;
            // lb is used as the index of the next block to send. The stream skips lastBlock *
            // packageSize bytes and numbering resumes there: lb 2 with 1,000-byte packages skips
            // 2,000 bytes, and the next block goes out as index 2. A missing or non-numeric lb
            // throws, and the outer catch ends this file.
            int lastBlock = Integer.parseInt(openResponse.getString("lb"));
            int blockIndex = lastBlock;

            FileInputStream fi = null;
            BufferedInputStream bi = null;

            int retCode = 20;

            try
            {
                fi = new FileInputStream(f);
                bi = new BufferedInputStream(fi);
                // skip may skip fewer bytes than requested; the log records the actual count.
                RplLog.info(" *** RPLFILE: Skipped " + bi.skip((long) lastBlock * packageSize) + " bytes on InputStream");
                while (true)
                {
                    // A fresh buffer is used for each block. The size sent with each block is the
                    // number of bytes actually read, so a final short block is reported with its
                    // true length.
                    ReadBuffer rb = new ReadBuffer(packageSize);
                    int bytesRead = bi.read(rb.getData());
                    // End of stream means every remaining block was acknowledged. A file already
                    // complete on the server ends here on the first read, with code 0.
                    if (bytesRead == -1)
                    {
                        retCode = 0;
                        break;
                    }
                    rb.setLength(bytesRead);
                    retCode = sendBlockFromBuffer(appName, rb, id, String.valueOf(blocks), String.valueOf(bytesRead), String.valueOf(blockIndex));
                    if (retCode != 0)
                    {
                        RplLog.error(" *** RPLFILE: Error sending file. Reason code: " + retCode);
                        break;
                    }
                    else
                    {
                        if (appDescriptor.getLogLevel() > 0)
                            RplLog.info(" *** RPLFILE: Block transferred -> " + (blockIndex + 1));

                        blockIndex++;

                        // Progress is saved only after the server accepted the block, and it holds
                        // the index of the next block to send.
                        saveProgress(f, blockIndex);
                    }
                }
            }
            finally
            {
                AppUtils.closeQuietly(bi, fi);
            }

            // Success stores 201; otherwise the failing code itself (17, 20 or the server's code)
            // becomes the file's status.
            if (retCode == 0)
            {
                // 201: transfer finished OK
                markFileStatus(
                        f.getAbsolutePath(),
                        201
                );

                if (appDescriptor.getLogLevel() > 0)
                    RplLog.info(" *** RPLFILE: File sent -> " + f.getName());
            } // OK
            else
            {
                markFileStatus(
                        f.getAbsolutePath(),
                        retCode
                );

                RplLog.error(" *** RPLFILE ERROR: File marked with status code -> " + retCode);
            } // ERROR

            return true;
        }
        catch (Exception e) {
            RplLog.logException(" *** RPLFILE ERROR:", e);
            return true;
        }
    }

    /**
     * Errors are only printed, so the transfer continues without a stored block layout.
     */
    public final void saveBlockInfo(String filename, int totalBlocks, int blockSize) {

        try
        {
            DatabaseFilesHelper.saveBlockInfo(
                    context,
                    filename,
                    totalBlocks,
                    blockSize
            );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    public final void saveProgress(File f, int block) {
        try
        {
            DatabaseFilesHelper.saveProgress(
                    context,
                    f,
                    block
            );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    } // saveProgress

    /**
     * Returns success on every path, including early exits and caught exceptions, so the scheduler
     * never retries a failed cycle.
     */
    @Override
    public ListenableWorker.Result doWork() {

        try
        {
            RplLog.info(" *** RPLFILE: ReplicatorIntentFiles worker starting cycle.");

            // Without an app name there is no descriptor to load, so the cycle ends immediately.
            String appName = getInputString("com.pelvera.android.framework.appname");

            if (TextUtils.isEmpty(appName)) {
                RplLog.error(" *** RPLFILE: No app name found in intent");
                return ListenableWorker.Result.success();
            }

            appDescriptor = AppDescriptor.load(getApplicationContext(), appName);

            if (appDescriptor == null) {
                RplLog.error(" *** RPLFILE: Application descriptor not found");
                return ListenableWorker.Result.success();
            }

            // When the app forbids mobile data and the current connection is mobile, the whole
            // cycle is skipped.
            if (!appDescriptor.getNetworkSettings().isMobileDataAllowed() && RplUtils.isMobileDataConnection(getApplicationContext()))
            {
                RplLog.debug(" *** RPLFILE: Skipped cycle because of mobile data network restriction");
                return ListenableWorker.Result.success();
            } // Skip Mobile data

            context = getApplicationContext();

            PendingFileList list = DatabaseFilesHelper.getPendingFiles(
                context,
                appDescriptor.getFilesDatabase()
            );

            if (list == null)
            {
                RplLog.info(" *** RPLFILE: List of pending files is null. Finishing cycle");
                return ListenableWorker.Result.success();
            } // No files found

            if (list.size() == 0)
            {
                RplLog.info(" *** RPLFILE: No files ready to be sent or received found. Finishing cycle");
                return ListenableWorker.Result.success();
            } // No files found

            // Priority only reorders the list; any other direction keeps the order read from the
            // database.
            TransferDirection direction = appDescriptor.getTransferPriority();

            if (direction == TransferDirection.Downloads)
            {
                RplLog.info(" *** RPLFILE: Prioritizing file downloads");

                list.prioritizeDownloads();
            }
            else if (direction == TransferDirection.Uploads)
            {
                RplLog.info(" *** RPLFILE: Prioritizing file uploads");

                list.prioritizeUploads();
            }

            int totalUploads = list.countUploads();

            int totalDownloads = list.countDownloads();

            if (totalUploads > 0)
                RplLog.info(" *** RPLFILE: Found " + totalUploads + " files ready to be sent");
            else
                RplLog.info(" *** RPLFILE: Nothing to send");

            if (totalDownloads > 0)
                RplLog.info(" *** RPLFILE: Found " + totalDownloads + " files ready to be received");
            else
                RplLog.info(" *** RPLFILE: Nothing to receive");

            for (int i = 0; i < list.size(); i++)
            {
                PendingFile pendingFile = list.get(i);

                if (pendingFile.getDirection() == FileDirection.Out)
                {
                    String appNameFromDescriptor = appDescriptor.getAppName();

                    // A logon failure stops the loop, so files after it, downloads included, wait
                    // for another cycle.
                    if (!sendOutgoingFile(appNameFromDescriptor, pendingFile))
                    {
                        // Logon failed, stop this cycle
                        break;
                    }
                }
                else
                {
                    //Receive incoming file
                   receiveFile(pendingFile);
                }
            }
        }
        catch (Exception ex)
        {
            RplLog.logException(" *** RPLFILE ERROR:", ex);
        }
        finally
        {
            RplLog.info(" *** RPLFILE: Cycle finished");
        }

        return ListenableWorker.Result.success();
    }

    /**
     * With a broker address configured, the files URL scheme picks the broker, matched
     * case-sensitively: http or https selects the HTTP broker, and ws or wss the WebSocket one.
     * Any other scheme downloads nothing and leaves the status as it was. Without a broker
     * address, the file is fetched over plain HTTP.
     */
    public final void receiveFile(PendingFile pendingFile)
    {
        String downloadUrl = appDescriptor.getFilesUrl();

        Brokers brokerData = appDescriptor.getBrokers();

        File outputFile = pendingFile.getFile();

        if (brokerData != null && !TextUtils.isEmpty(brokerData.getAddress()))
        {
            FileBroker fileBroker = null;

            //send using brokers
            if ( (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://") ) )
                fileBroker = HttpFileBroker.getInstance();

            else if ( (downloadUrl.startsWith("ws://") || downloadUrl.startsWith("wss://") ) )
                fileBroker = WebSocketFileBroker.getInstance();

            if (fileBroker != null)
            {
                fileBroker.setApp(appDescriptor);

                boolean result = fileBroker.download(outputFile);

                String filePath = outputFile.getAbsolutePath();

                // A reported success becomes status 201 only when the file is really on disk;
                // otherwise an error is logged and the status is left unchanged. A failed download
                // is marked 202.
                if (result)
                {
                    if (outputFile.exists())
                    {
                        RplLog.info(" *** RPLFILE: Broker file " + filePath + " downloaded OK and marked with status 201");

                        // 201: transfer finished OK
                        this.markFileStatus(
                                filePath,
                                201
                        );
                    }
                    else
                    {
                        RplLog.error(" *** RPLFILE: Error downloading broker file " + filePath + ", result was OK but file doesn't exist");
                    }
                } // Result was OK but we need to make sure the file exists
                else
                {
                    // 202: transfer error
                    this.markFileStatus(
                            filePath,
                            202
                    );

                    RplLog.error(" *** RPLFILE: Error downloading broker file " + filePath + ", result == false");
                }
            }
        } // Use brokers
        else
        {
            //Download file using HTTP connection
            downloadFileByHttp(outputFile, appDescriptor.getFilesUrl());
        }
    }

    /**
     * Blocks until the download future completes. A null destination or an empty base URL returns
     * without doing anything. An existing file at the destination is deleted first; a directory
     * there, or a failed delete, throws and is handled in the catch.
     */
    public final void downloadFileByHttp(File destination, String baseUrl) {

        try {

            if (destination == null || TextUtils.isEmpty(baseUrl))
                return;

            RplLog.info(" *** RPLFILE: Receiving file " + destination.getName() + " by HTTP protocol");

            if (destination.exists()) {
                if (destination.isDirectory())
                    throw new IOException("downloadOneFileByHttp() error, path " + destination.getAbsolutePath() +
                            " already exists and it is a directory");

                if (!destination.delete())
                    throw new IOException("downloadOneFileByHttp() error, path " + destination.getAbsolutePath() +
                            " already exists but cannot be deleted");
            }

            Uri url = buildFileUri(baseUrl, destination);

            String filePath = destination.getAbsolutePath();

            DownloadRequest request = new DownloadRequest(url);

            DownloadListener downloadListener = new DownloadListener(context, filePath);

            HttpClient httpClient = HttpClient.getInstance();

            httpClient.download(request, destination, downloadListener).get();
        }
        catch (Exception ex)
        {
            RplLog.logException(" *** RPLFILE ERROR:", ex);

            // Any failure, including one from the download itself, removes whatever partial file
            // was written.
            if (destination.exists()) {
                if (!destination.delete())
                    RplLog.error("Error, could not delete file " + destination.getAbsolutePath());
            }
        }
    }

    /**
     * Searches by file name in order: the stored path, the app's files directory, then its
     * external files directory. The first regular file found wins, and a moved path is written
     * back to the database. If none exists, the original is returned so the caller's existence
     * check reports it.
     */
    public final File resolveFilePath(File file) {
        // is it a valid file?
        if (file.exists() && file.isFile())
        {
            return file;
        }

        File newFile;

        // File does not exist, probably because path has changed
        String filename = file.getName();

        newFile = new File(appDescriptor.getFilesDirectory(), filename);

        if (newFile.exists() && newFile.isFile())
        {
            RplLog.info(" *** RPLFILE ERROR: File path has changed, we will update the database and continue.\nOld path: " + file.getAbsolutePath() + "\nNew path: " + newFile.getAbsolutePath());
            DatabaseFilesHelper.updatePath(context, file, newFile);
            return newFile;
        }

        newFile = new File(appDescriptor.getExternalFilesDirectory(), filename);

        if (newFile.exists() && newFile.isFile())
        {
            RplLog.info(" *** RPLFILE ERROR: File exists on external storage instead of internal sandbox, we will update the database and continue.\nOld path: " + file.getAbsolutePath() + "\nNew path: " + newFile.getAbsolutePath());
            DatabaseFilesHelper.updatePath(context, file, newFile);
            return newFile;
        }

        // Return the same one to see the error
        return file;
    }

    /**
     * Never returns null: an empty key, or a missing or empty value, gives an empty string.
     */
    public final String getInputString(String key)
    {
        Data data = getInputData();

        if (TextUtils.isEmpty(key)) return "";

        String value = data.getString(key);

        if (TextUtils.isEmpty(value)) return "";

        return value;
    }

    public final String getTimestamp() {
        // Uses the device's default locale and time zone, so the timestamp text varies with device
        // settings.
        DateFormat df = DateFormat.getDateTimeInstance();
        return df.format(Calendar.getInstance().getTime());
    }

    /**
     * Operator precedence makes this (logged on and has a session) or logon(). An existing session
     * is reused without a new logon; otherwise logon() is attempted, and isLogonOk decides the
     * result.
     */
    public final boolean isSessionReady()
    {
        if ((appDescriptor.isLogonOk() && appDescriptor.hasSession() || appDescriptor.logon()))
            return appDescriptor.isLogonOk();

        return false;
    }

    /**
     * Instance shortcut for updateFileStatus, using the context that doWork stored.
     */
    public void markFileStatus(String filePath, int status)
    {
        ReplicatorIntentFiles.updateFileStatus(
                context,
                filePath,
                status
        );
    }
}
