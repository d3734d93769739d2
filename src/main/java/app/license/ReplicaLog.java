/*
 * Sends replicator messages to two places: the LogSettings logger under one fixed tag, and a file
 * named log_replicator.log under Utils.getBaseDir(). Each level method returns early on an empty
 * message and then writes to both sinks at the matching java.util.logging level: FINE for debug,
 * INFO for info, SEVERE for errors. The widget helpers pass a title and message to
 * ReplicatorWidgetProvider and are separate from the logging path.
 */
package app.license;

import android.content.Context;
import android.text.TextUtils;

import app.license.command.ReplicaCommand;
import app.license.error.ReplicatorException;
import support.LogSettings;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.ReplicatorWidgetProvider;
import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public abstract class ReplicaLog {
    private final static String sTag = "XOneReplicator";


    public static void logDebug(CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LogSettings.logDebug(sTag, message);
        writeLogFile(message, Level.FINE);
    }

    public static void logError(CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LogSettings.logError(sTag, message);
        writeLogFile(message, Level.SEVERE);
    }

    /**
     * Appends a readable label for known server error codes. For example, "Send failed" with code
     * 244 becomes "Send failed [CRC error]". An unknown code adds nothing, and when the message is
     * also empty nothing is logged at all.
     */
    public static void logErrorWithCode(CharSequence message, ReplicaCommand rplCommand) {
        final StringBuilder stringBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(message)) {
            stringBuilder.append(message);
        }
        if (rplCommand != null) {
            final int errorCode = rplCommand.getErrorCode();
            switch (errorCode) {
                case 234:
                    stringBuilder.append(" [Crypto error]");
                    break;
                case 244:
                    stringBuilder.append(" [CRC error]");
                    break;
                case 223:
                    stringBuilder.append(" [Invalid operation]");
                    break;
                case 224:
                    stringBuilder.append(" [Operation not allowed]");
                    break;
                case 216:
                    stringBuilder.append(" [Operation not supported]");
                    break;
                case 205:
                    stringBuilder.append(" [SQL error]");
                    break;
                case 219:
                    stringBuilder.append(" [No history]");
                    break;
                case 210:
                    stringBuilder.append(" [Invalid license]");
                    break;
            }
        }
        if (stringBuilder.length() <= 0) {
            return;
        }
        LogSettings.logError(sTag, stringBuilder);
        writeLogFile(stringBuilder, Level.SEVERE);
    }

    /**
     * A null or empty message becomes "" so the exception summary can still be appended. With no
     * throwable and no message, the file write is skipped because writeLogFile() ignores empty
     * text.
     */
    public static void logException(CharSequence message, Throwable throwable) {
        if (TextUtils.isEmpty(message)) {
            message = "";
        }

        if (throwable != null) {
            message = message + "\n" + Utils.getExceptionSummary(throwable);
        }

        LogSettings.logErrorWithThrowable(sTag, message, throwable);
        writeLogFile(message, Level.SEVERE);
    }

    public static void logThrowable(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        LogSettings.logThrowable(sTag, throwable);
        final CharSequence message = Utils.getExceptionSummary(throwable);
        writeLogFile(message, Level.SEVERE);
    }

    public static void logInfo(CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LogSettings.logInfo(sTag, message);
        writeLogFile(message, Level.INFO);
    }

    /**
     * Returns null when there is no base directory, which turns file logging into a no-op.
     */
    public static File getLogFile() {
        final File file = Utils.getBaseDir();
        if (file == null) {
            return null;
        }
        return new File(file, "log_replicator.log");
    }

    /**
     * Opens and closes a FileHandler for every message instead of keeping one open. It is created
     * in append mode with a limit of 6 * 1024 = 6144 bytes and one file. Any failure is printed
     * and swallowed, so logging never throws to its callers.
     */
    public static void writeLogFile(CharSequence logMessage, Level logLevel) {
        if (TextUtils.isEmpty(logMessage)) {
            return;
        }
        final File logFile = getLogFile();
        if (logFile == null) {
            return;
        }
        final File parentFile = logFile.getParentFile();
        // The parent directory is created on demand. If creation fails, the failure is reported
        // only to LogSettings, because the file cannot be written.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            LogSettings.logError(sTag, "saveLogData(): Cannot create parent directory " + parentFile.getAbsolutePath());
            return;
        }
        FileHandler fileHandler = null;

        try {
            fileHandler = new FileHandler(logFile.getAbsolutePath(), 6 * 1024, 1, true);
            fileHandler.setEncoding("UTF-8");
            final SimpleFormatter formatter = new SimpleFormatter();
            fileHandler.setFormatter(formatter);
            final LogRecord logRecord = new LogRecord(logLevel, logMessage.toString());
            logRecord.setSourceClassName(sTag);
            logRecord.setSourceMethodName("");
            fileHandler.publish(logRecord);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (fileHandler != null) {
                try {
                    fileHandler.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void updateWidgetFromResource(Context context, int resourceId) {
        updateWidget(context, context.getText(resourceId));
    }

    /**
     * A null or empty message is replaced with "" so the widget always receives a string.
     */
    public static void updateWidget(Context context, CharSequence message) {
        final Context applicationContext = context.getApplicationContext();
        final String finalMessage;
        if (TextUtils.isEmpty(message)) {
            finalMessage = "";
        } else {
            finalMessage = message.toString();
        }
        ReplicatorWidgetProvider.update(applicationContext, applicationContext.getText(StringResourceIds.replicatorTitle), finalMessage,
            1);
    }

    public static void updateWidgetWithError(final Context context, final Throwable throwable) {
        if (throwable == null) {
            return;
        }
        String message;
        // A ReplicatorException shows its own message and falls back to the exception summary only
        // when that message is empty. Every other throwable always shows the summary.
        if (throwable instanceof ReplicatorException) {
            message = throwable.getMessage();
            if (TextUtils.isEmpty(message)) {
                message = Utils.getExceptionSummary(throwable);
            }
        } else {
            message = Utils.getExceptionSummary(throwable);
        }
        ReplicatorWidgetProvider.update(context, context.getString(StringResourceIds.replicatorTitle),
            message, 2);
    }
}
