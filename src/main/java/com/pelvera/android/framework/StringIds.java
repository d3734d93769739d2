package com.pelvera.android.framework;

/**
 * Texts of the framework's notifications.
 */
public final class StringIds {
    /**
     * Ticker and title of the notification shown when replication brings new data.
     */
    public static final int notifyTicker = R.string.replica_notify_ticker;
    public static final int notifyTitle = R.string.replica_notify_title;

    private StringIds() {
    }
}
