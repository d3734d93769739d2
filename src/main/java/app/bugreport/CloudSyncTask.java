package app.bugreport;

import android.content.Context;

import com.pelvera.android.utils.Utils;

import activitysupport.AppContext;

/**
 * Background synchronisation that a push message asks for: a replica cycle of every application
 * the replicator serves, started on a background thread.
 */
public final class CloudSyncTask extends Thread {
    public final AppContext appContext;
    public final boolean foreground;

    public CloudSyncTask(AppContext appContext, boolean foreground) {
        super("CloudSyncTask");
        this.appContext = appContext;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        try {
            Utils.startReplicator(((Context) appContext).getApplicationContext(), "Push", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
