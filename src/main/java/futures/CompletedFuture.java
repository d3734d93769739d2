package futures;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future that is done from the start, holding the result it was made with (null when none).
 */
public final class CompletedFuture implements Future<Object> {
    private final Object result;

    public CompletedFuture() {
        this(null);
    }

    public CompletedFuture(Object result) {
        this.result = result;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Object get() {
        return result;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
        return result;
    }
}
