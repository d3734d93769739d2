package concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the named threads of a chronometer's executor and holds its pause switch: while paused,
 * the executor's threads wait before starting their next task.
 */
public final class ThreadFactoryBuilder implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();
    private final Object lock = new Object();
    private String name = "Worker";
    private int poolSize = 1;
    private boolean paused;

    public ThreadFactoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ThreadFactoryBuilder setPoolSize(int poolSize) {
        this.poolSize = Math.max(1, poolSize);
        return this;
    }

    public ThreadFactoryBuilder setThreadCount(int threadCount) {
        return setPoolSize(threadCount);
    }

    public int getPoolSize() {
        return poolSize;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** Blocks the calling thread while paused. */
    public void awaitResumed() throws InterruptedException {
        synchronized (lock) {
            while (paused)
                lock.wait();
        }
    }
}
