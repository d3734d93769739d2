/*
 * Gathers an error report and uploads it to a server as a zipped multipart POST. Each constructor
 * stores the application context, the message and stack trace, an optional weak view, the target
 * URL and whether to notify the user, and it builds device info only when the app declares a
 * certain permission; that check runs once per process and is cached in a static field. sendAsync
 * queues the reporter on one shared background executor, and call() then runs sendReport with a 60
 * second timeout and posts a notification. sendReport creates a temporary folder and may save a
 * screenshot there. It writes the report text (device info, previous process exits, message, stack
 * trace, logcat dump) and zips it, then posts the zip; in a finally block it deletes the folder
 * and restores the StrictMode policy.
 */
package app.bugreport;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Build;
import android.os.StrictMode;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.view.View;

import activitysupport.AppContext;

import app.permissions.PermissionsManager;

import com.pelvera.android.utils.Utils;

import async.AsyncTask2;
import threading.NamedThreadFactory;
import threading.UiThreadRunner;

import utils.StringUtils;

import errors.ExceptionWrapper;
import helpers.NotificationColors;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BugReporter implements AsyncTask2 {

    /**
     * Log tag used by every debug and info message this class writes.
     */
    static final String TAG = "XOneAndroidFramework";

    /**
     * Static and shared by all instances; sendAsync creates it on first use. Because it is
     * single-threaded, queued reports are sent one at a time in submission order.
     */
    public static ExecutorService executor;
    /**
     * Tri-state cache for checkLogPermission: null means not checked yet, and once set it is
     * reused for the rest of the process.
     */
    public static Boolean hasDeviceInfoPermission = null;
    public final Context context;
    /**
     * Held weakly so a pending report does not keep a view alive; null when no view was given,
     * which means no screenshot is taken.
     */
    public final WeakReference viewRef;
    public final CharSequence message;
    public final CharSequence stackTrace;
    /**
     * Null when checkLogPermission fails, and then every report builder skips the device section.
     */
    public final DeviceInfo2 deviceInfo;
    public final String url;
    public final boolean showToast;
    /**
     * Set only when sendReport runs on the main thread, and put back in sendReport's finally
     * block.
     */
    public Object savedThreadPolicy;

    public BugReporter(final Context context, final Throwable throwable)
    {
        // Takes the summary and stack trace from the throwable, reads the URL from resources,
        // passes no view and turns the notification on.
        this(context, null, Utils.getExceptionSummary(throwable), Utils.getStackTraceString(throwable), context.getString(ResourceIds.bugReportUrl),  true );
    }

    public BugReporter(final AppContext context, final String message, final String stackTrace)
    {
        this((Context) context, null, message, stackTrace, context.getString(ResourceIds.bugReportUrl), true);
    }

    public BugReporter(final AppContext context, final View view, final CharSequence message, final CharSequence stackTrace, final boolean showToast)
    {
       this((Context) context, new WeakReference(view), message, stackTrace, context.getString(ResourceIds.bugReportUrl), showToast );
    }

    public BugReporter(final Context context, final WeakReference viewRef, final CharSequence message, final CharSequence stackTrace)
    {
        this(context, viewRef, message, stackTrace, context.getString(ResourceIds.bugReportUrl), true);
    }

    public BugReporter(final AppContext context, final Throwable throwable, final String url)
    {
        this((Context) context, null, Utils.getExceptionSummary(throwable), Utils.getStackTraceString(throwable), url, true);
    }

    public BugReporter(final AppContext context, final CharSequence message, final CharSequence stackTrace, final String url)
    {
        this((Context) context, null, message, stackTrace, url, true);
    }

    public BugReporter(final Context context, final WeakReference viewRef,
                       final CharSequence message, final CharSequence stackTrace, final String url, boolean showToast){
        // The application context is kept instead of the caller's context, so the reporter can
        // outlive an activity while it sends in the background.
        this.context = context.getApplicationContext();
        this.viewRef = viewRef;
        this.message = message;
        this.stackTrace = stackTrace;
        // createDeviceInfo reads getContext(), which returns this.context, so the context must be
        // assigned above this line.
        this.deviceInfo = createDeviceInfo();
        this.url = url;
        this.showToast = showToast;
    }

    /**
     * Builds the device, message and stack sections with placeholders for empty values. Unlike
     * buildReport, it adds no exit history and no logcat.
     */
    public StringBuilder buildFullText()
    {
        StringBuilder log = new StringBuilder();

        if (null != deviceInfo)
            log.append(deviceInfo);

        log.append("----------- EXCEPTION MESSAGE -----------").append(StringUtils.CRLF);
        log.append(TextUtils.isEmpty(message) ? "[empty exception message]" : message).append(StringUtils.CRLF);
        log.append(StringUtils.CRLF);
        log.append("----------- FULL STACK TRACE -----------").append(StringUtils.CRLF);
        log.append(TextUtils.isEmpty(stackTrace) ? "[empty stack trace]" : stackTrace).append(StringUtils.CRLF);
        log.append(StringUtils.CRLF);

        return log;
    }


    /**
     * Section order is device info, previous exits, exception message, stack trace, then the whole
     * logcat buffer. appendExitInfo writes into the same builder and returns the map that becomes
     * the message extras. An IOException from starting logcat reaches the caller.
     */
    public MessageData buildReport() throws IOException {
        final MessageData.Builder messageDataBuilder = new MessageData.Builder();
        final StringBuilder report = new StringBuilder();

        if (null != deviceInfo) {
            report.append(deviceInfo);
            report.append(StringUtils.CRLF);
            report.append(StringUtils.CRLF);
        }

        final Map<Long, String> extras = appendExitInfo(report);
        messageDataBuilder.setExtras(extras);

        report.append("----------- EXCEPTION MESSAGE -----------");
        report.append(StringUtils.CRLF);
        report.append(TextUtils.isEmpty(message) ? "[empty exception message]" : message);
        report.append(StringUtils.CRLF);
        report.append(StringUtils.CRLF);
        report.append("----------- FULL STACK TRACE -----------");
        report.append(StringUtils.CRLF);
        report.append(TextUtils.isEmpty(stackTrace) ? "[empty stack trace]" : stackTrace);
        report.append(StringUtils.CRLF);
        report.append(StringUtils.CRLF);

        // -d dumps the current log buffer and exits instead of following it, so the read loop
        // below ends. -v time prefixes each line with its timestamp.
        final String[] logcatCommand = new String[] {"logcat", "-d", "-v", "time"};
        final Process logcatProcess = Runtime.getRuntime().exec(logcatCommand);

        final InputStream inputStream = logcatProcess.getInputStream();

        try {
            // Reading the returned byte stream
            final int N = 65536;
            final byte buf[] = new byte[N];
            int n;
            while ((n = inputStream.read(buf)) != -1) {
                // Only the first n bytes are copied, so leftover bytes from an earlier, longer
                // read are never appended.
                final String log = StringUtils.fromBytes(Arrays.copyOf(buf, n));
                report.append(log);
            }
        }
        finally {
            Utils.closeQuietly(inputStream);
        }

        messageDataBuilder.setText(report);

        return messageDataBuilder.build();
    }

    /**
     * Creates the shared executor on first call and hands this task to runExecutor, which leads to
     * call() on that executor's thread.
     */
    public void sendAsync() {
        if (null == executor)
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SendBugReportTask"));
        runExecutor(executor);


    }

    public static void logDebug(final CharSequence message) {
        Utils.logDebug(TAG, message);
    }

    /**
     * Synchronous send with a 60000 ms connect and read timeout. It shows no notification and
     * returns true only on HTTP 200.
     */
    public boolean send() {
        int connTimeout = 60 * 1000; // 60 seconds

        return sendReport(connTimeout);
    }

    public boolean sendReport(int connTimeout) {

        // Allow network access while the report is sent from the main thread
        if(Utils.isMainThread()) {
            StrictMode.ThreadPolicy.Builder builder;
            savedThreadPolicy = StrictMode.getThreadPolicy();
            // Starting from a copy of the current policy keeps its other rules and relaxes only
            // the network check. If the saved value is not a ThreadPolicy, a default builder is
            // used.
            if(savedThreadPolicy instanceof StrictMode.ThreadPolicy)
                builder = new StrictMode.ThreadPolicy.Builder((StrictMode.ThreadPolicy)savedThreadPolicy);
            else
                builder = new StrictMode.ThreadPolicy.Builder();
            StrictMode.setThreadPolicy(builder.permitNetwork().build());
        }

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        int bytesRead, bufferSize;
        byte[] buffer;
        // Upload chunk size of 131072 bytes per read of the zip file.
        int maxBufferSize = 128 * 1024;
        InputStream inputStream = null;
        File tempLogDir = null;
        FileInputStream fis = null;

        try {
            try {
                // Every file written during this send goes into this folder, and the finally block
                // deletes it whether or not the upload succeeded.
                tempLogDir = createTempLogDir();

                final URL hostUrl = getReportUrl();
                final File logTxtFile = new File(tempLogDir, "log.txt");
                final File logScreenshotFile = new File(tempLogDir, "screenshot.png");
                // Only names the zip; the file itself is created by zipFilesOnly further down.
                final File logZipFile = createZipFile(tempLogDir);

                View v = getView();
                if (null != v) {
                    // A failed screenshot is only printed, so the report is still sent, just
                    // without an image.
                    try {
                        saveScreenshot(v, logScreenshotFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs logcat here. Any IOException falls to the outer catch, and the method then
                // returns false.
                final MessageData messageData = buildReport();
                writeFile(logTxtFile, messageData.getText());

                final List<File> filesToZip = new ArrayList<>();
                // Each extra whose key and value are both non-null becomes its own file; key
                // 1700000000000 gives trace_1700000000000.txt.
                for (Map.Entry<Long, String> entry : ((Map<Long, String>) messageData.getExtras()).entrySet()) {
                    final Long time = entry.getKey();
                    final String text = entry.getValue();
                    if (time == null || text == null) {
                        continue;
                    }
                    final File file = new File(tempLogDir, "trace_" + time + ".txt");
                    writeFile(file, text);
                    if (file.exists()) {
                        filesToZip.add(file);
                    }
                }

                if (logTxtFile.exists()) {
                    filesToZip.add(logTxtFile);
                }
                // saveScreenshot writes nothing when no bitmap is produced, so only an existing,
                // non-empty image is zipped.
                if (logScreenshotFile.exists() && logScreenshotFile.length() > 0) {
                    filesToZip.add(logScreenshotFile);
                }

                // Only the collected files go into the archive, next to each other with no folder.
                Utils.zipFilesOnly(logZipFile, filesToZip);

                int serverResponseCode;
                String serverResponseMessage;

                conn = (HttpURLConnection) hostUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Accept-Encoding", "");
                // The boundary string ***** must match the marker lines written below: --*****
                // opens the single part and --*****-- closes the body.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
                conn.setConnectTimeout(connTimeout);
                conn.setReadTimeout(connTimeout);

                dos = new DataOutputStream(conn.getOutputStream());

                dos.writeBytes("--*****\r\n");
                // The form field is named uploadedfile, and the zip name is sent with a leading
                // slash as the part's filename.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"/"
                        + logZipFile.getName() + "\"\r\n");
                dos.writeBytes("\r\n");
                fis = new FileInputStream(logZipFile);
                inputStream = new BufferedInputStream(fis);
                // Streams the zip in chunks of up to 128 KiB. A read that returns -1 at end of
                // file, or 0, ends the loop.
                while (true) {
                    bufferSize = maxBufferSize;
                    buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = inputStream.read(buffer);
                    if (bytesRead > 0) {
                        dos.write(buffer, 0, bytesRead);
                    } else
                        break;
                }

                Thread.sleep(100);
                dos.writeBytes("\r\n");
                dos.writeBytes("--*****--\r\n");
                dos.flush();
                // Completes the request and blocks until the status line arrives or the read
                // timeout expires.
                serverResponseCode = conn.getResponseCode();
                serverResponseMessage = conn.getResponseMessage();

                // Any status other than 200, other 2xx codes included, counts as failure. For
                // example, 500 with message Internal Server Error logs "HTTP status code: 500",
                // then a new line with "Server response: Internal Server Error", followed by the
                // error body if there is one.
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    String serverError = readErrorStream(conn);

                    StringBuilder sb = new StringBuilder();
                    sb.append("HTTP status code: ");
                    sb.append(serverResponseCode);
                    if (!TextUtils.isEmpty(serverResponseMessage)) {
                        sb.append('\n');
                        sb.append("Server response: ");
                        sb.append(serverResponseMessage);
                    }
                    if (!TextUtils.isEmpty(serverError)) {
                        sb.append('\n');
                        sb.append("Server error message: ");
                        sb.append(serverError);
                    }
                    logDebug(sb);
                } else {
                    // On success the whole response body is read and, when it is not empty, logged
                    // as UTF-8 text; it does not change the result.
                    final InputStream responseStream = conn.getInputStream();
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] bufferInput = new byte[8192];
                        int read = 0;
                        while (-1 != (read = responseStream.read(bufferInput))) {
                            byteArrayOutputStream.write(bufferInput, 0, read);
                        }

                        final String responseContent = byteArrayOutputStream.toString("UTF-8");
                        if (!TextUtils.isEmpty(responseContent)) {
                            logDebug("Response: " + responseContent);
                        }
                    }
                    finally {
                        Utils.closeQuietly(responseStream);
                    }
                }

                return (HttpURLConnection.HTTP_OK == serverResponseCode);
            } catch (Exception ex) {
                // Every failure from folder creation through the upload ends here, and the method
                // returns false.
                ex.printStackTrace();
            }

            return false;
        }
        finally {
            // Runs on every path. It closes the streams, disconnects, deletes the temporary folder
            // together with the zip, and then restores the saved thread policy.
            Utils.closeAllQuietly(dos, inputStream, fis);
            Utils.disconnectQuietly(conn);
            Utils.deleteRecursivelyIfExists(tempLogDir);
            if(savedThreadPolicy instanceof StrictMode.ThreadPolicy)
                StrictMode.setThreadPolicy((StrictMode.ThreadPolicy) savedThreadPolicy);
        }
    }

    /**
     * Overwrites the file with the text in the platform default charset, which is UTF-8 on
     * Android. Write errors reach the caller.
     */
    public static void writeFile(final File file, final CharSequence text) throws IOException {
        final Writer writer = new FileWriter(file);
        try {
            writer.write(text.toString());
            writer.flush();
        }
        finally {
            Utils.closeQuietly(writer);
        }
    }

    public URL getReportUrl() {
        final URL url = toUrl(this.url);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return url;
        }

        final String protocol = url.getProtocol();
        if (TextUtils.isEmpty(protocol)) {
            return url;
        }

        // Only plain http addresses may need to be switched to https
        if (protocol.compareToIgnoreCase("http") != 0) {
            return url;
        }

        final NetworkSecurityPolicy networkSecurityPolicy = NetworkSecurityPolicy.getInstance();
        if (null == networkSecurityPolicy) {
            return url;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (networkSecurityPolicy.isCleartextTrafficPermitted(url.getHost())) {
                return url;
            }
            return toHttps(url);
        } else {
            if (networkSecurityPolicy.isCleartextTrafficPermitted()) {
                return url;
            }
            return toHttps(url);
        }
    }

    public static URL toHttps(final URL url) {
        final String urlStr = url.toString();
        // Replaces the first match of http in the whole string, which here is the scheme, since
        // getReportUrl only calls this for http URLs. Host, port and path are kept.
        final String https = urlStr.replaceFirst("http", "https");
        return toUrl(https);
    }

    /**
     * Turns MalformedURLException into the wrapper's unchecked exception, so callers do not have
     * to declare it.
     */
    public static URL toUrl(final String urlStr) {
        try {
            return new URL(urlStr);
        } catch (MalformedURLException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Returns the error body as UTF-8, or an empty string for a null connection or on any failure.
     * When the connection has no error body, getErrorStream gives null, the read throws, and the
     * catch returns an empty string.
     */
    public String readErrorStream(HttpURLConnection conn) {
        if (null == conn) {
            return "";
        }

        InputStream inputStream = null;

        try {
            inputStream = conn.getErrorStream();
            byte[] buffer = new byte[8192];
            int read;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (-1 != (read = inputStream.read(buffer))) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            final String result = byteArrayOutputStream.toString("UTF-8");
            if (!TextUtils.isEmpty(result)) {
                logDebug("Response: " + result);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        finally {
            Utils.closeQuietly(inputStream);
        }
    }

    /**
     * Same logcat dump and read loop as in buildReport, returned alone instead of appended to a
     * report.
     */
    public StringBuilder readLogcat() throws IOException {
        final String[] logcatCommand = new String[] {"logcat", "-d", "-v", "time"};
        final Process logcatProcess = Runtime.getRuntime().exec(logcatCommand);
        final InputStream inputStream = logcatProcess.getInputStream();
        try {
            // Reading the returned byte stream
            final int N = 65536;
            final byte buf[] = new byte[N];
            StringBuilder output = new StringBuilder();
            int n;
            while ((n = inputStream.read(buf)) != -1) {
                final String log = StringUtils.fromBytes(Arrays.copyOf(buf, n));
                output.append(log);
            }
            return output;
        }
        finally {
            Utils.closeQuietly(inputStream);
        }
    }

    /**
     * Despite its name, posts a notification on a low-priority channel rather than a toast. It
     * chooses the sent or failed title and message from resources according to isSuccess.
     */
    public static void showResultToast(final Context context, final boolean isSuccess) {
        final Context applicationContext = context.getApplicationContext();
        final String shortText;
        final String fullText;
        if (isSuccess) {
            shortText = applicationContext.getString(ResourceIds.reportSentTitle);
            fullText = applicationContext.getString(ResourceIds.reportSentMessage);
        } else {
            shortText = applicationContext.getString(ResourceIds.reportFailedTitle);
            fullText = applicationContext.getString(ResourceIds.reportFailedMessage);
        }
        final String lowPriorityChannelId = "XOneAndroidFrameworkLowPriority";

        Utils.showNotification(applicationContext, lowPriorityChannelId, 3000, shortText, fullText, NotificationColors.defaultColor);
    }

    /**
     * Notifies about the result through showResultToast.
     */
    public static void showNotice(Context context, boolean resultSuccess){
        showResultToast(context, resultSuccess);

    }


    /**
     * Must run on the UI thread. It turns the drawing cache on and rebuilds it, and the returned
     * bitmap may be null when the cache cannot be built.
     */
    public static Bitmap drawViewCache(final View v) {

        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * Remembers whether the cache was on so it can switch it off afterwards only if it had been
     * off. Building and disabling the cache both run on the UI thread, and a null bitmap leaves
     * the file unwritten.
     */
    public static void saveScreenshot(final View v, final File file) throws FileNotFoundException {
        final boolean enabled = v.isDrawingCacheEnabled();
        Bitmap bm = null;

        if (Utils.isMainThread()) {
            bm = drawViewCache(v);
        } else {
            // The drawing cache has to be built on the UI thread
            bm = UiThreadRunner.callOnUiThread(() -> drawViewCache(v));
        }

        if (bm != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                Utils.closeQuietly(fos);
            }
        }
        if (enabled == false) {
            if (Utils.isMainThread()) {
                v.setDrawingCacheEnabled(false);
            } else {
                UiThreadRunner.callOnUiThread(() -> {
                    v.setDrawingCacheEnabled(false);
                    return null;
                });
            }
        }
    }


    /**
     * The name looks like framework_<id>_<userAgent>_<millis>.zip, for example
     * framework_abc_1700000000000.zip. Each part except the millis is left out when it is empty.
     * Only the File object is created here; zipFilesOnly writes it later.
     */
    public File createZipFile(final File tempLogDir) {
        // The permission decides which device identifier helper supplies the id part of the name.
        final Context context = getContext();
        StringBuilder fileNameBuilder = new StringBuilder();

        fileNameBuilder.append("framework_");

        String deviceId;
        if (PermissionsManager.isGrantedIfNeeded(context, Manifest.permission.READ_PHONE_STATE)) {

            try {
                // If this throws or returns empty, the id part and its underscore are left out.
                deviceId = Utils.getDeviceIdentifier(getContext());
            }
            catch (Exception e){
                Utils.logMessage(TAG, "Error getting device ID for log report. Sending with empty ID");
                deviceId = "";
            }

            if (!TextUtils.isEmpty(deviceId)) {
                fileNameBuilder.append(deviceId);
                fileNameBuilder.append('_');
            }
        } else {
            // In this branch the value and its underscore are appended even when empty. With
            // getDeviceId returning x1, no user agent and millis 1700000000000, the name is
            // framework_x1_1700000000000.zip.
            fileNameBuilder.append(Utils.getDeviceId(getContext()));
            fileNameBuilder.append('_');
        }
        // The user agent part is added only when the stored application context is an AppContext.
        if (context instanceof AppContext) {
            final String userAgent = ((AppContext) context).getUserAgent();
            if (!TextUtils.isEmpty(userAgent)) {
                fileNameBuilder.append(userAgent);
                fileNameBuilder.append('_');
            }
        }
        fileNameBuilder.append(System.currentTimeMillis());
        fileNameBuilder.append(".zip");

        final String fileName = fileNameBuilder.toString();
        return new File(tempLogDir, fileName);
    }

    /**
     * Creates a folder with a random 10-character name under filesDir/tempLogs, creating tempLogs
     * as well if needed. If that path already exists it is reused, and a failed mkdirs throws
     * IOException, which sendReport turns into a false result.
     */
    public File createTempLogDir() throws IOException {
        final String folderName = Utils.generateRandomString(10);
        final File dir = new File(getContext().getFilesDir(), "tempLogs/" + folderName);
        if (dir.exists()) {
            return dir;
        }
        if (!dir.mkdirs()) {
            throw new IOException("Cannot create temporary directory" + dir.getAbsolutePath());
        }

        return dir;
    }

    /**
     * Looks for the custom permission string among the permissions the app requests in its
     * manifest, not among granted ones. Every outcome is cached, including false after an
     * exception, so the package manager is asked at most once per process unless a thrown Error
     * interrupts the check.
     */
    public boolean checkLogPermission() {
        if (null != hasDeviceInfoPermission) {
            return hasDeviceInfoPermission;
        }

        try {
            final Context context = getContext();
            PackageManager pm = context.getPackageManager();

            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            if (null == packageInfo) {
                hasDeviceInfoPermission = false;
                return false;
            }
            final String[] permissions = packageInfo.requestedPermissions;
            if (permissions == null) {
                hasDeviceInfoPermission = false;
                return false;
            }

            for (String permission : permissions) {
                if (TextUtils.equals("com.pelvera.android.permission.LOG_INCLUDE_DEVICE_INFO", permission)) {
                    hasDeviceInfoPermission = true;
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        hasDeviceInfoPermission = false;
        return false;
    }

    /**
     * Returns null when the permission is not declared, and the report builders then leave out the
     * device section.
     */
    public DeviceInfo2 createDeviceInfo() {
        if (checkLogPermission()) {
            return new DeviceInfo2(getContext());
        }

        return null;
    }

    /**
     * Unlike buildFullText, uses no placeholder and no trailing line break. A null message is
     * appended as the text null.
     */
    public StringBuilder buildMessageSection() {
        final StringBuilder section = new StringBuilder();
        section.append("----------- EXCEPTION MESSAGE -----------");
        section.append(StringUtils.CRLF);
        section.append(message);
        return section;
    }

    /**
     * Same layout as buildMessageSection, but for the stack trace.
     */
    public StringBuilder buildStackSection() {
        final StringBuilder section = new StringBuilder();
        section.append("----------- FULL STACK TRACE -----------");
        section.append(StringUtils.CRLF);
        section.append(stackTrace);
        return section;
    }

    public DeviceInfo2 getDeviceInfo() {
        return deviceInfo;
    }


    /**
     * Appends one line per past process exit to sb and returns a map of extras. Below API 30 it
     * returns an empty map before checking sb; from API 30 on, a null sb gives null. Exceptions
     * are printed and swallowed, so lines already appended stay in sb.
     */
    public  Map<Long, String> appendExitInfo(StringBuilder sb) {
        final Map<Long, String> result = new HashMap<>();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // No exit infos for older API versions.
                return result;
            }
            if (null == sb) {
                return null;
            }
            final ActivityManager activityManager = getActivityManager();
            if (null == activityManager) {
                return result;
            }
            // A null package name means this app's own package, pid 0 means every process, and a
            // maximum of 0 means every stored record.
            final List<ApplicationExitInfo> appExitInfos = activityManager.getHistoricalProcessExitReasons(null  , 0, 0);
            if (appExitInfos.isEmpty()) {
                return result;
            }

            // The header ends with a bare \n while the section's final line break is CRLF; the
            // exit lines also end with \n.
            sb.append("----------- PREVIOUS APPLICATION EXITS INFO -----------").append("\n");
            for (ApplicationExitInfo exitInfo : appExitInfos) {
                if (null == exitInfo) {
                    continue;
                }

                String reason;
                // Turns the platform reason code into a lower-case word; any code not listed
                // becomes unknown_exit_reason_code.
                switch(exitInfo.getReason()) {
                    case ApplicationExitInfo.REASON_ANR:
                        reason = "anr";
                        break;
                    case ApplicationExitInfo.REASON_CRASH:
                        reason = "crash";
                        break;
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                        reason = "crash_native";
                        break;
                    case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                        reason = "dependency_died";
                        break;
                    case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                        reason = "excessive_resource_usage";
                        break;
                    case ApplicationExitInfo.REASON_EXIT_SELF:
                        reason = "exit_self";
                        break;
                    case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                        reason = "initialization_failure";
                        break;
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                        reason = "low_memory";
                        break;
                    case ApplicationExitInfo.REASON_OTHER:
                        reason = "other";
                        break;
                    case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                        reason = "permission_change";
                        break;
                    case ApplicationExitInfo.REASON_SIGNALED:
                        reason = "signaled";
                        break;
                    case ApplicationExitInfo.REASON_UNKNOWN:
                        reason = "unknown";
                        break;
                    case ApplicationExitInfo.REASON_USER_REQUESTED:
                        reason = "user_requested";
                        break;
                    case ApplicationExitInfo.REASON_USER_STOPPED:
                        reason = "user_stopped";
                        break;
                    case ApplicationExitInfo.REASON_FREEZER:
                        reason = "freezer";
                        break;
                    default:
                        reason = "unknown_exit_reason_code";
                        break;
                }

                // Each line reads "Reason: crash", then " Description: …" if there is a
                // description, then " Date: …".
                final String description = exitInfo.getDescription();
                sb.append("Reason: ");
                sb.append(reason);
                if (!TextUtils.isEmpty(description)) {
                    sb.append(" Description: ");
                    sb.append(description);
                }

                final long timestamp = exitInfo.getTimestamp();
                // The exit timestamp in milliseconds is shown in the device's default time zone.
                final Date exitDateTime = new Date(timestamp);
                final String asString = exitDateTime.toString();
                if (!TextUtils.isEmpty(asString)) {
                    sb.append(" Date: ");
                    sb.append(asString);
                }

                sb.append('\n');
            }
            sb.append(StringUtils.CRLF);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public Void call()
    {
        // Tags this executor thread's network traffic before the upload opens its socket.
        tagNetworkTraffic();
        boolean resultSuccess = sendReport(60*1000);
        // Either way the notice goes through postToUiThread, because notifications are posted on
        // the UI thread. The result is captured here in an effectively final local.
        if(showToast) {
            final Context finContext = getContext();
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    showNotice(finContext, resultSuccess);
                }
            });
        }

        return null;
    }


    public static void tagNetworkTraffic() {
        try {
            // Sockets opened by this thread from now on carry this tag in the platform's traffic
            // statistics.
            final int tag = 1000;
            TrafficStats.setThreadStatsTag(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the sent or failed message from resources to the log instead of notifying the user.
     */
    public void logSendResult(boolean result){

        if (result)
            Utils.logMessage(TAG, getString(ResourceIds.reportSentMessage));
        else
            Utils.logMessage(TAG, getString(ResourceIds.reportFailedMessage));
    }

    public String getString(int resId){
        return this.getContext().getString(resId);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null when there is no context or the system service is not an ActivityManager, and
     * appendExitInfo then adds nothing.
     */
    public ActivityManager getActivityManager() {
        final Context context = getContext();
        if (null == context) {
            return null;
        }
        final Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (!(service instanceof ActivityManager)) {
            return null;
        }

        return (ActivityManager)service;
    }

    /**
     * Returns null when no reference was given or the view has already been garbage collected.
     */
    public View getView() {
        if(viewRef == null)
            return null;
        return (View)viewRef.get();

    }
}
