package concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor that runs a chronometer's ticks on the threads of its factory; a tick waits
 * before it starts while the factory is paused.
 */
public final class ChronometerExecutor extends ThreadPoolExecutor {
    public final ThreadFactoryBuilder threads;

    public ChronometerExecutor(ThreadFactoryBuilder threads) {
        super(threads.getPoolSize(), threads.getPoolSize(), 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threads);
        this.threads = threads;
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task) {
        super.beforeExecute(thread, task);
        try {
            threads.awaitResumed();
        } catch (InterruptedException e) {
            thread.interrupt();
        }
    }
}
