/*
 * Downloads every file listed in a server response into an app folder under the data directory, on
 * its own thread. downloadAll first checks the response for an error, then filters and orders the
 * file list so that app.ini, the icon and license.ini come first. Each file is queued on the
 * request queue, and the three priority files are awaited one by one when a SetupActivity is
 * present. waitForSlot and removeDone keep at most maxParallel downloads pending in
 * pendingFutures. finishDownloads then drains that list, verifyDownloads checks every result kept
 * in allFutures, and reportEnd sends the "DF" end status; any failure is dispatched and posted,
 * and outstanding downloads are cancelled.
 */
package app.download;

import connections.ConnectionFactory;
import app.files.DownloadCompleteEvent;
import app.files.DownloadFinishedEvent;
import app.files.FolderReadyEvent;
import activitysupport.AppContext;
import activitysupport.RequestClient;
import app.response.BaseResponse;
import app.settings.AppPreferences;
import app.settings.StringIds;
import debug.protocol.DumpFormat;

import com.pelvera.android.hotswap.activities.SetupActivity;
import com.pelvera.android.utils.Utils;

import util.JsonUtils;

import errors.ExceptionWrapper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadAllFilesThread extends Thread {

    /**
     * pendingFutures shrinks as downloads finish and drives throttling; allFutures keeps every
     * non-priority future for verification and cancellation. Priority files awaited directly are
     * in neither list.
     */
    public final List<Future<File>> pendingFutures;
    public final List<Future<File>> allFutures;
    /**
     * Handed to each upload call on the request queue; run logs its size as the file count.
     */
    public final List downloads;
    public final JSONObject request;
    public final JSONObject response;
    public final AppContext app;
    public final DumpFormat format;
    public final File dataDir;
    public final int maxParallel;
    /**
     * Set by verifyDownloads when any downloaded file name ends in ".java", ignoring case.
     */
    public boolean hasJavaFile;

    public DownloadAllFilesThread(AppContext app, JSONObject request, JSONObject response) {
        super("DownloadAllFilesThread");
        this.app = app;
        this.request = request;
        this.response = response;
        pendingFutures = new CopyOnWriteArrayList<>();
        allFutures = new CopyOnWriteArrayList<>();
        downloads = new CopyOnWriteArrayList<>();
        format = AppPreferences.getDownloadFilesMode((Context) app);
        dataDir = new File(app.getApplicationInfo().dataDir);
        maxParallel = AppPreferences.getSimultaneousDownloads((Context) app);
    }

    /**
     * Null entries are skipped; an entry without "filename" makes getString throw.
     */
    public static List<String> getFilenames(JSONArray files) throws JSONException {
        final int len = files.length();
        final List<String> ret = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject fileObj = files.getJSONObject(i);
            if (fileObj != null) {
                ret.add(fileObj.getString("filename"));
            }
        }
        return ret;
    }

    /**
     * Pads with nulls so an index beyond the end is reachable. From an empty list, index 3 yields
     * [null, null, null, f]; a later insert at 0 shifts everything. Each later file inserted at 3
     * goes before earlier ones, so remaining files end in reverse of their input order.
     */
    public final void insertAt(final List<JSONObject> target, final int index, final JSONObject toInsert) {
        if (index > target.size()) {
            final int diff = index - target.size();
            for (int i = 0; i < diff; i++) {
                //null used as placeholders, later we remove them all from the list
                target.add(null);
            }
        }

        target.add(index, toInsert);
    }

    /**
     * Completed and cancelled futures are skipped; the others are cancelled with interruption of
     * running downloads.
     */
    public final void cancelAll() {
        for (final Future<File> f : allFutures) {
            // ignore completed or cancelled tasks
            if (f != null && !f.isDone() && !f.isCancelled()) {
                f.cancel(true);
            }
        }
    }

    /**
     * Blocks on each non-priority future in turn; a task failure is unwrapped from
     * ExecutionException and rethrown, and a null or missing file aborts the check.
     */
    public final void verifyDownloads() throws IOException, InterruptedException {
        if(allFutures != null && !allFutures.isEmpty()) {
            for(final Future<File> f : this.allFutures){
                try {
                    final File downloadedFile = f.get();
                    if(downloadedFile == null)
                        throw new NullPointerException("Error downloading file");

                    if(!downloadedFile.exists())
                        throw new IOException("Error downloading file " + downloadedFile.getName());

                    final String filename = downloadedFile.getName();
                    if(!TextUtils.isEmpty(filename) && filename.toLowerCase(Locale.US).endsWith(".java")) {
                        hasJavaFile = true;
                    }

                } catch (final ExecutionException exc) {
                    throw ExceptionWrapper.unwrap(exc);

                }
            }
        }
    }

    /**
     * An open connection to the database is closed first, then the file and its SQLite "-wal" and
     * "-shm" companions are deleted.
     */
    public final void deleteDbFiles(final File file) throws IOException {
        if (file == null) return;
        final String dbPath = file.getAbsolutePath();
        final File wal = new File(dbPath + "-wal");
        final File shm = new File(dbPath + "-shm");
        if(file.exists() && ConnectionFactory.isOpen(file))
            ConnectionFactory.close(file);
        deleteFile(file);
        deleteFile(wal);
        deleteFile(shm);
    }

    /**
     * A missing path or a directory is ignored; only a failed delete of a regular file throws.
     */
    public final void deleteFile(final File file) throws IOException {
        if (file != null && file.exists() && file.isFile()) {
            if(!file.delete()) {
                throw new IOException("Cannot delete file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Download all files from response
     *
     * @throws InterruptedException
     * @throws JSONException
     * @throws IOException
     */
    public final void downloadAll()
            throws IOException,
            InterruptedException,
            JSONException {

        // A server-side error is raised before any request field is read.
        if (JsonUtils.getBoolean(response, "hasError", false)) {
            final String err = JsonUtils.getString(response, "err", null);
            throw new IOException(TextUtils.isEmpty(err)
                    ? "Unknown error returned by remote cloud server"
                    : "Remote cloud server returned error: " + err);
        }

        final String baseUrl = request.getString("urlDF");
        final JSONObject dataObj = response.getJSONObject("data");
        final JSONArray files = dataObj.getJSONArray("files");
        final String appname = dataObj.getString("appname");
        final String pId = request.getJSONObject("data").getString("pid");
        final String tId = request.getString("token");
        final String sid = request.getString("id");
        final String u = request.getJSONObject("data").getString("u");


        // The name is lowercased and trimmed, so an all-blank name like "  " becomes empty and is
        // rejected just below.
        final String appFolder = !TextUtils.isEmpty(appname)
                ? appname.toLowerCase(Locale.US).trim()
                : appname;

        if (TextUtils.isEmpty(appFolder)) {
            throw new IllegalArgumentException("Empty app name received from server");
        }

        // With no files nothing is created or announced; only the end status is sent.
        final long filesLen = files.length();
        if (filesLen <= 0) {
            reportEnd();
            return;
        }

        // order by should be:
        // 0 - app.ini
        // 1 - icon
        // 2 - license.ini
        // 3 - all remaining files
        final List<JSONObject> orderedFiles = new ArrayList<>(files.length());
        final List<String> xneFiles = getFilenames(files);

        for (int i =0; i < filesLen; i++) {
            final JSONObject file = files.getJSONObject(i);
            if (file == null) continue;
            final String filename = file.getString("filename");
            // Xml mode drops every .xne file; Xne mode drops an .xml file only when its .xne
            // partner is listed. "form.xml" pairs with "form.xne"; the suffix is swapped on the
            // original text, so "FORM.XML" pairs with "FORM.xne".
            switch (format) {
                case Xml:
                    if (filename.toLowerCase().endsWith(".xne"))
                        continue;
                    break;
                case Xne:
                    if (filename.toLowerCase().endsWith(".xml")) {
                        final String pairXne = filename.substring(0, filename.length() - 3) + "xne";
                        if (xneFiles.contains(pairXne))
                            continue;
                    }
                    break;
                default:
                    break;
            }

            if (isAppIni(filename))
                insertAt(orderedFiles, 0, file);

            else if (isIcon(filename))
                insertAt(orderedFiles, 1, file);

            else if (isLicense(filename))
                insertAt(orderedFiles, 2, file);

            else
                insertAt(orderedFiles, 3, file);
        }

        // Removes the padding left by insertAt, so len counts only real files.
        orderedFiles.removeAll(Collections.singleton(null));

        final long len = orderedFiles.size();
        final File dstDir = appDir(appFolder);
        // Canonical paths catch a name such as "../x" that would put the app folder outside the
        // data directory.
        if (!isInside(dataDir, dstDir)) {
            throw new IOException("downloadAllFiles(): Invalid app name " + appname);
        }
        notifyStart(dstDir);

        if(!orderedFiles.isEmpty()) {
            final SetupActivity context = SetupActivity.getInstance();
            if(context != null) {
                // The total count is posted before any download starts.
                context.postToUi(new DownloadCompleteEvent(dstDir, len));
            }
        }

        for (final JSONObject file : orderedFiles) {
            final String filename = file.getString("filename");
            final String tk = file.getString("token");
            final String folder = file.getString("folder");

            // Backslashes in the server folder become slashes, so folder "res\\img" and "a.png"
            // give "res/img/a.png".
            final String dstPath = TextUtils.isEmpty(folder)
                    ? filename
                    : folder.replaceAll("\\\\", "/") + "/" + filename;

            final File dstFile = new File(dstDir, dstPath);
            // Each file path is checked again so a folder or name with ".." cannot leave the app
            // folder.
            if (!isInside(dstDir, dstFile)) {
                throw new IOException("downloadAllFiles(): Invalid file path " + dstPath);
            }
            final File parentFile = dstFile.getParentFile();

            if ((parentFile != null) && !parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    throw new IOException("downloadAllFiles(): Cannot create remote directory "
                            + parentFile.getAbsolutePath());
                }
            }

            // An existing database and its journal files are removed before the new copy is
            // downloaded.
            if (dstFile.getAbsolutePath().endsWith(".db")) {
                deleteDbFiles(dstFile);
            }

            // Query values are appended as they are, with no URL encoding.
            final StringBuilder sb = new StringBuilder();
            sb.append(baseUrl);
            sb.append("?sid=").append(sid);
            sb.append("&pid=").append(pId);
            sb.append("&tk=").append(tk);
            sb.append("&tid=").append(tId);
            sb.append("&u=").append(u);

            final Uri downloadUri = Uri.parse(sb.toString());
            final Future<File> f = app.getRequestQueue().upload(
                    downloads,
                    downloadUri,
                    dstFile,
                    dstDir,
                    len
            );

            final SetupActivity parent = SetupActivity.getInstance();
            // Priority files are waited for one at a time only when a SetupActivity instance
            // exists; otherwise they are tracked like any other file.
            if(isPriority(filename) && parent != null) {
                try {
                    f.get();
                } catch (final ExecutionException exc) {
                    throw ExceptionWrapper.unwrap(exc);
                }
            } else {
                pendingFutures.add(f);
                allFutures.add(f);
            }

            waitForSlot();
        }

        // Order matters: pending downloads finish first, then every future is checked, and only
        // then is the end status sent.
        finishDownloads(dstDir);
        verifyDownloads();
        reportEnd();
    }

    /**
     * Polls every 10 ms until removeDone has removed every pending future, then posts the finished
     * status and event.
     */
    public final void finishDownloads(final File dstDir)
            throws InterruptedException {
        while (!pendingFutures.isEmpty()) {
            Thread.sleep(10);
            removeDone();
        }

        SetupActivity.postResourceStatus(StringIds.DOWNLOAD_FINISHED);

        final SetupActivity context = SetupActivity.getInstance();
        if(context != null) {
            context.postToUi(new DownloadFinishedEvent(dstDir));
        }
        
        pendingFutures.clear();
    }

    public final File appDir(final String appFolder) {
        return new File(dataDir, "app_" + appFolder);
    }

    /**
     * A separator is added to the base, so "/data/app_x2" does not count as inside "/data/app_x",
     * and the base itself is not inside.
     */
    private static boolean isInside(final File baseDir, final File file) throws IOException {
        final String basePath = baseDir.getCanonicalPath();
        final String path = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(prefix);
    }

    public boolean getHasJavaFile() {
        return hasJavaFile;
    }

    public final boolean isAppIni(final String fileName) {
        return "app.ini".equals(fileName);
    }

    /**
     * The three names that are placed first and may be downloaded synchronously.
     */
    public final boolean isPriority(final String fileName) {
        return isAppIni(fileName)
                || isLicense(fileName)
                || isIcon(fileName);
    }

    public final boolean isIcon(final String fileName) {
        switch (fileName) {
            case "icon.png":
            case "icon.jpg":
            case "icon.gif":
                return true;
            default:
                return false;
        }
    }

    public final boolean isLicense(final String fileName) {
        return "license.ini".equals(fileName);
    }

    /**
     * Returns at once when nothing is pending; otherwise polls every 10 ms while maxParallel or
     * more downloads are pending.
     */
    public final void waitForSlot() throws InterruptedException {
        if (pendingFutures == null || pendingFutures.isEmpty()) {
            return;
        }

        removeDone();
        // With maxParallel 3 and three unfinished downloads, the loop holds the next submission
        // until one completes.
        if (pendingFutures.size() >= maxParallel) {
            while (pendingFutures.size() >= maxParallel) {
                Thread.sleep(10);
                removeDone();
            }
        }
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so removing elements inside the loop does
     * not throw.
     */
    public final void removeDone() {
        for (final Future f : pendingFutures) {
            if (f.isDone())
                pendingFutures.remove(f);
        }
    }

    /**
     * Sends the "DF" "end" status through the request queue's implementation.
     */
    public final void reportEnd() {
        app.getRequestQueue().getImplementation().sendStatus("DF", "end");
    }

    public final void notifyStart(File dstDir) {
        final SetupActivity context = SetupActivity.getInstance();
        if(context != null) {
            context.postToUi(new FolderReadyEvent(dstDir));
        }
    }

    @Override
    public void run() {
        // Only a successful run logs the elapsed time.
        final long start = System.currentTimeMillis();
        try {
            downloadAll();
            final long delta = System.currentTimeMillis() - start;
            Utils.logInfo("XOneHotswap", "Download of " + downloads.size() + " files took " + delta + " milliseconds ("+maxParallel+" parallel download threads)");

        } catch (final InterruptedException e) {
            Utils.logMessage("XOneHotswap", "File download thread was interrupted before completion.");
            // Interruption is only logged; nothing is dispatched, and unfinished downloads are
            // cancelled.
            cancelAll();

        } catch (final Exception e) {
            // Any other failure is dispatched as a BaseResponse and posted to SetupActivity before
            // the remaining downloads are cancelled.
            final RequestClient requestClient = app.getRequestQueue();
            if(requestClient != null) {
                requestClient.dispatch(new BaseResponse(e));
            }
            SetupActivity.postError(e, null);
            cancelAll();
        }
    }
}
