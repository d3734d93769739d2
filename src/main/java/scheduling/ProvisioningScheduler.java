package scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;

/**
 * Delivers a secure-provisioning request (system message 1003) to the app's broadcast receiver
 * again after a delay, for when the app was not ready to run it yet.
 */
public final class ProvisioningScheduler {
    public static final String ACTION_SYSTEM_MESSAGE = "com.pelvera.framework.systemmessage";

    private ProvisioningScheduler() {
    }

    public static void schedule(long delayMillis, String databasePath, String livePackageName, String liveReceiver,
                                String appName, String idTask) {
        final Context context = xoneApp.getContext();
        final Intent intent = new Intent(ACTION_SYSTEM_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("code", 1003);
        intent.putExtra("database-path", databasePath);
        intent.putExtra("live-package-name", livePackageName);
        intent.putExtra("live-receiver", liveReceiver);
        intent.putExtra("app-name", appName);
        intent.putExtra("id-task", idTask);
        new Handler(Looper.getMainLooper()).postDelayed(() -> context.sendBroadcast(intent), delayMillis);
    }
}
