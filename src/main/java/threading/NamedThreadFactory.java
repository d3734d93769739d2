package threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after the job they run ("name", then "name-2", ...), so they can be told
 * apart in stack dumps and logs.
 */
public final class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        final int n = count.incrementAndGet();
        return new Thread(r, n == 1 ? name : name + "-" + n);
    }
}
