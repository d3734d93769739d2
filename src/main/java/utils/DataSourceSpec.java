package utils;

import java.util.concurrent.CountDownLatch;

/**
 * Marks when the definition of a collection that loads in the background is ready: readers wait
 * for it, the loader marks it loaded once.
 */
public class DataSourceSpec {
    private final CountDownLatch loaded = new CountDownLatch(1);

    public void markLoaded() {
        loaded.countDown();
    }

    public void await() throws InterruptedException {
        loaded.await();
    }

    public void waitLoaded() throws InterruptedException {
        loaded.await();
    }

    public boolean isLoaded() {
        return loaded.getCount() == 0;
    }
}
