package threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import concurrent.ChronometerExecutor;
import concurrent.ThreadFactoryBuilder;

/**
 * Runs work on the main (UI) thread, from any thread, and holds the shared executors of the
 * program: a serial one for ordered background steps, a pool for background work and the
 * scheduler of the inactivity timer.
 */
public final class UiThreadRunner {

    private static volatile Handler mainHandler;
    private static AbstractExecutorService serialExecutor;
    private static ExecutorService backgroundExecutor;
    private static ScheduledExecutorService scheduler;
    private static ScheduledExecutorService inactivityExecutor;

    private UiThreadRunner() {
    }

    private static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task on the UI thread: at once when called there, else posted without waiting. */
    public static void runOnUiThread(Runnable task) {
        if (isUiThread()) {
            task.run();
        } else {
            getHandler().post(task);
        }
    }

    public static void runOnUi(Runnable task) {
        runOnUiThread(task);
    }

    public static void run(Runnable task) {
        runOnUiThread(task);
    }

    /** Always queues the task on the UI thread, even when called there. */
    public static void post(Runnable task) {
        getHandler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        getHandler().postDelayed(task, delayMillis);
    }

    /** Runs the task on the UI thread and waits for its result; its exception is thrown here. */
    public static <T> T callOnUiThread(Callable<T> task) {
        if (isUiThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        getHandler().post(future);
        try {
            return future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw sneakyThrow(e.getCause() != null ? e.getCause() : e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw sneakyThrow(e);
        }
    }

    public static void callOnUiThread(Runnable task) {
        runOnUiThreadAndWait(task);
    }

    public static <T> T callOnUi(Callable<T> task) {
        return callOnUiThread(task);
    }

    public static <T> T runAndWait(Callable<T> task) {
        return callOnUiThread(task);
    }

    public static <T> T run(Callable<T> task) {
        return callOnUiThread(task);
    }

    public static <T> T runSync(Callable<T> task) {
        return callOnUiThread(task);
    }

    public static void runSync(Runnable task) {
        runOnUiThreadAndWait(task);
    }

    public static <T> T runWithResult(Callable<T> task) {
        return callOnUiThread(task);
    }

    public static <T> T runOnUiThreadAndGet(Callable<T> task) {
        return callOnUiThread(task);
    }

    /** Runs the task on the UI thread and returns once it has run. */
    public static void runOnUiThreadAndWait(Runnable task) {
        callOnUiThread(() -> {
            task.run();
            return null;
        });
    }

    public static void runInBackground(Runnable task) {
        getBackgroundExecutor().execute(task);
    }

    /** One background thread: tasks given to it run one after the other, in order. */
    public static synchronized AbstractExecutorService getExecutor() {
        if (serialExecutor == null || serialExecutor.isShutdown()) {
            serialExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(), namedFactory("SerialExecutor"));
        }
        return serialExecutor;
    }

    public static synchronized ExecutorService getBackgroundExecutor() {
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newCachedThreadPool(namedFactory("BackgroundExecutor"));
        }
        return backgroundExecutor;
    }

    public static synchronized ScheduledExecutorService getScheduler() {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(namedFactory("Scheduler"));
        }
        return scheduler;
    }

    /** The scheduler of the inactivity timer; a new one follows each cancelInactivityTimer(). */
    public static synchronized ScheduledExecutorService getScheduledExecutor() {
        if (inactivityExecutor == null || inactivityExecutor.isShutdown()) {
            inactivityExecutor = Executors.newSingleThreadScheduledExecutor(namedFactory("InactivityTimer"));
        }
        return inactivityExecutor;
    }

    public static synchronized void cancelInactivityTimer() {
        if (inactivityExecutor != null) {
            inactivityExecutor.shutdownNow();
            inactivityExecutor = null;
        }
    }

    /** An executor for a chronometer, whose threads the given factory makes and pauses. */
    public static ChronometerExecutor newExecutor(ThreadFactoryBuilder threadFactory) {
        return new ChronometerExecutor(threadFactory);
    }

    /** Stops every executor held here, as the program exits. */
    public static synchronized void stopAll() {
        cancelInactivityTimer();
        if (serialExecutor != null) {
            serialExecutor.shutdownNow();
            serialExecutor = null;
        }
        if (backgroundExecutor != null) {
            backgroundExecutor.shutdownNow();
            backgroundExecutor = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private static ThreadFactory namedFactory(String name) {
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
