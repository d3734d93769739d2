package camerax.executor;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide executor that runs tasks on a fixed pool of two threads. Each pool thread raises
 * itself to Android's audio priority before running its work. getInstance creates one shared
 * instance lazily, using double-checked locking on a volatile field. execute only hands each task
 * to the pool, which queues it while both threads are busy.
 */
public class AudioExecutor implements Executor {
    public static volatile Executor instance = null;
    public final ExecutorService executor;

    public AudioExecutor() {
        this.executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(0);

            // The runnable given to the thread factory is the pool's worker loop. The priority is
            // therefore set once per thread, on that thread, before the loop takes any task.
            private void runWithPriority(@NonNull Runnable runnable) {
                // setThreadPriority applies to the calling thread, which is why it runs inside the
                // new thread rather than in newThread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                runnable.run();
            }

            public Thread newThread(@NonNull Runnable runnable) {
                Runnable audioRunnable = () -> runWithPriority(runnable);
                Thread thread = new Thread(audioRunnable);
                String tag = "camerax_audio_";
                // Threads are named CameraX-camerax_audio_0, then _1, numbered by the shared
                // counter.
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
            synchronized(AudioExecutor.class) {
                // The second check inside the lock stops two racing callers from creating two
                // instances.
                if (instance == null) {
                    instance = new AudioExecutor();
                }
            }
            return instance;
        }
    }

    public void execute(@NonNull Runnable command) {
        this.executor.execute(command);
    }
}
