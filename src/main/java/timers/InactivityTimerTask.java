package timers;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The script's inactivity timer: when timeout milliseconds have passed since the last user
 * interaction (xoneApp's calendar), it calls the callback; otherwise it waits for the rest.
 * A timer that the app stopped (isStopping false) ends without calling.
 */
public final class InactivityTimerTask implements Runnable {
    private final ScheduledExecutorService executor;
    private final Object callback;
    private final long timeout;

    public InactivityTimerTask(final ScheduledExecutorService executor, final Object callback, final long timeout) {
        this.executor = executor;
        this.callback = callback;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        final xoneApp app = xoneApp.getInstance();
        if (app == null || !app.isStopping()) {
            return;
        }
        final Calendar last = app.getCalendar();
        final long idle = last == null ? timeout : System.currentTimeMillis() - last.getTimeInMillis();
        if (idle < timeout) {
            executor.schedule(this, timeout - idle, TimeUnit.MILLISECONDS);
            return;
        }
        app.setStopping(false);
        XOneJavascript.callObject(callback);
    }
}
