package tasks;

import android.os.Bundle;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A system message from the device-management agent. Message 1003 asks for a secure
 * provisioning cycle: once the app is loaded and logged in, the replicator runs one cycle with
 * the "replicator-source-secure-provisioning" source (the one a locked framework lets through),
 * carrying the agent's database path, package, receiver, app name and task id.
 */
public final class ContentFrameAdapter {
    public static final String SECURE_PROVISIONING_SOURCE = "replicator-source-secure-provisioning";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final int messageCode;
    private final String message;
    private final String databasePath;
    private final String livePackageName;
    private final String liveReceiver;
    private final String appName;
    private final String idTask;

    public ContentFrameAdapter(int messageCode, String message, String databasePath, String livePackageName,
                               String liveReceiver, String appName, String idTask) {
        this.messageCode = messageCode;
        this.message = message;
        this.databasePath = databasePath;
        this.livePackageName = livePackageName;
        this.liveReceiver = liveReceiver;
        this.appName = appName;
        this.idTask = idTask;
    }

    public int getMessageCode() {
        return messageCode;
    }

    /**
     * True once the app is loaded and a user has logged in.
     */
    public boolean isReady() {
        return xoneApp.getAppData() != null && xoneApp.getInstance().loginDone;
    }

    /**
     * Starts the replicator cycle on the serial worker.
     */
    public Future<Boolean> runSeriallyAsyncTask() {
        return EXECUTOR.submit(this::startCycle);
    }

    private boolean startCycle() {
        final Bundle extras = new Bundle();
        extras.putInt("code", messageCode);
        extras.putString("message", message);
        extras.putString("database-path", databasePath);
        extras.putString("live-package-name", livePackageName);
        extras.putString("live-receiver", liveReceiver);
        extras.putString("app-name", appName);
        extras.putString("id-task", idTask);
        return Utils.startReplicator(xoneApp.getContext(), SECURE_PROVISIONING_SOURCE, null, extras);
    }
}
