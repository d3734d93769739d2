package com.pelvera.android.framework;

/**
 * Drawables of the framework's notifications.
 */
public final class DrawableIds {
    /**
     * Small icon of the replication notification: the platform's sync icon.
     */
    public static final int notifyIcon = android.R.drawable.stat_notify_sync;

    private DrawableIds() {
    }
}
