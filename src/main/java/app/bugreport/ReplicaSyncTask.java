/*
 * Starts the replicator service for one named application from a background thread, when a push
 * message asks for a replica cycle. The intent addresses the service by class name and carries the
 * request source "Push", the application name and the foreground flag. A failure to start is only
 * printed.
 */
package app.bugreport;

import android.content.Context;
import android.content.Intent;

import activitysupport.AppContext;

/**
 * Runs one replica cycle of an application, as a push message asks: starts the replicator
 * service for that application on a background thread.
 */
public final class ReplicaSyncTask extends Thread {
    public final AppContext appContext;
    public final String application;
    public final boolean foreground;

    public ReplicaSyncTask(AppContext appContext, String application, boolean foreground) {
        super("ReplicaSyncTask");
        this.appContext = appContext;
        this.application = application;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        // appContext is cast to Context, so the object passed in must be an Android Context. The
        // application context is used so the intent is not tied to a screen.
        final Context context = ((Context) appContext).getApplicationContext();
        final Intent intent = new Intent();
        intent.setClassName(context, "com.pelvera.replicator.ReplicatorIntentService");
        intent.putExtra("com.pelvera.android.replicator.source", "Push");
        // A null application is sent as an empty name.
        intent.putExtra("com.pelvera.android.framework.appname", application == null ? "" : application);
        intent.putExtra("isForegroundService", foreground);
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
