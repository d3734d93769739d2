package background;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;

import java.io.File;

/**
 * Downloads a URL into a file on its own thread (FileManager.AsyncDownload). With a notification
 * id it shows a notification with the title while the download runs and says how it ended.
 * The file is the given one, else the default name; mimeType and the flag that callers pass as
 * false are kept as they came.
 */
public class BackgroundDownloader extends Thread {
    private final Context context;
    private final String mimeType;
    private final String url;
    private final String fileName;
    private final String defaultFileName;
    private final String title;
    private final boolean flag;
    private final boolean showNotification;
    private final int notificationId;

    public BackgroundDownloader(Context context, String mimeType, String url, String fileName, String defaultFileName,
                                String title, boolean flag, boolean showNotification, int notificationId) {
        super("BackgroundDownloader");
        this.context = context.getApplicationContext();
        this.mimeType = mimeType;
        this.url = url;
        this.fileName = fileName;
        this.defaultFileName = defaultFileName;
        this.title = title;
        this.flag = flag;
        this.showNotification = showNotification;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        final File destination = new File(TextUtils.isEmpty(fileName) ? defaultFileName : fileName);
        notify(destination.getName());
        String result;
        try {
            Utils.downloadFile(Uri.parse(url), destination);
            result = destination.getName();
        } catch (Exception e) {
            e.printStackTrace();
            result = String.valueOf(e.getMessage());
        }
        notify(result);
    }

    private void notify(String text) {
        if (!showNotification) {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.notify(notificationId, new NotificationCompat.Builder(context, "downloads")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(TextUtils.isEmpty(title) ? url : title)
                .setContentText(text)
                .build());
    }
}
