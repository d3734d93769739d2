package camerax.executor;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide executor that runs tasks on a fixed pool of two threads at default priority.
 * getInstance creates one shared instance lazily, using double-checked locking on a volatile
 * field. execute hands each task to the pool, which queues it while both threads are busy.
 */
public final class IoExecutor implements Executor {
    public static volatile Executor instance = null;
    public final ExecutorService executor;

    public IoExecutor() {
        this.executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(0);

            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                String tag = "camerax_io_";
                // Threads are named CameraX-camerax_io_0, then _1, numbered by an atomic counter,
                // so names stay distinct even if threads are created at the same time.
                thread.setName(String.format(Locale.US, "CameraX-%s%d", tag, this.threadCount.getAndIncrement()));
                return thread;
            }
        });
    }

    @NonNull
    public static Executor getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized(IoExecutor.class) {
                // The second check inside the lock stops two racing callers from each creating a
                // pool.
                if (instance == null) {
                    instance = new IoExecutor();
                }
            }
            return instance;
        }
    }

    public void execute(@NonNull Runnable command) {
        this.executor.execute(command);
    }
}
