/*
 * Holds a boolean result that one thread publishes with complete while others wait for it by
 * polling. get() sleeps in 100 ms steps until done or cancelled; the timed get sleeps in 250 ms
 * steps until done or a millisecond deadline passes.
 */
package app.permissions;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stays pending until complete is called; cancel ends a waiting get() with a CancellationException.
 */
public final class BooleanFuture implements Future<Boolean> {
	public volatile boolean done;
	public volatile boolean cancelled;
	public boolean result;

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	/**
	 * Each call overwrites the previous result, so the last call wins.
	 */
	public void complete(boolean result) {
		this.result = result;
		// Writing result before the volatile done means a thread that reads done as true also sees
		// this result.
		this.done = true;
	}

	@Override
	public Boolean get() throws InterruptedException {
		while (!isDone() && !cancelled) {
			Thread.sleep(100L);
		}
		// Cancellation takes precedence: if cancel ran, get throws even when complete has also
		// run.
		if (cancelled) {
			throw new CancellationException();
		}
		return result;
	}

	@Override
	public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		if (unit == null) {
			throw new IllegalArgumentException("Time unit parameter must not be null");
		}
		if (done) {
			return result;
		}
		long msTimeout = TimeUnit.MILLISECONDS.convert(timeout, unit);
		long startTime = System.currentTimeMillis();
		long endTime = startTime + msTimeout;
		while (!done && System.currentTimeMillis() < endTime) {
			TimeUnit.MILLISECONDS.sleep(250L);
		}

		if (done) {
			return result;
		}
		throw new TimeoutException();
	}
}
