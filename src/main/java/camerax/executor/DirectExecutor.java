package camerax.executor;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task at once on the thread that calls execute, with no queue and no
 * thread switch. getInstance lazily creates one shared instance, using double-checked locking.
 */
public final class DirectExecutor implements Executor {
    public static volatile DirectExecutor instance = null;

    @NonNull
    public static Executor getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized(DirectExecutor.class) {
                if (instance == null) {
                    instance = new DirectExecutor();
                }
            }
            return instance;
        }
    }

    public void execute(Runnable runnable) {
        // Any exception thrown by the task goes straight to the caller of execute.
        runnable.run();
    }
}
