/*
 * Exposes a file download as a Future<File> by passing every call straight to the wrapped task, so
 * cancelling, waiting and checking completion behave as that task does.
 */
package transfer;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A download under way: get() waits for it and gives the file.
 */
public class HttpResponse implements Future<File> {
    private final Future<File> task;

    public HttpResponse(Future<File> task) {
        this.task = task;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isDone() {
        return task.isDone();
    }

    @Override
    public File get() throws InterruptedException, ExecutionException {
        // Blocks until the task ends; a failure arrives wrapped in ExecutionException, and a
        // cancelled task throws CancellationException.
        return task.get();
    }

    @Override
    public File get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return task.get(timeout, unit);
    }
}
