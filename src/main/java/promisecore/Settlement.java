package promisecore;

import com.pelvera.android.javascript.objects.promises.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * What a promise and every promise chained from it share: the value, the rejected flag, the
 * task submitted for the chain and the promises of the chain in the order they were made.
 */
public class Settlement {

    private final List<Promise> promises = new ArrayList<>();

    private Object value;

    private boolean rejected;

    private Future task;

    public synchronized void add(Promise promise) {
        promises.add(promise);
    }

    /**
     * The chain's promise at the given index, or null past its end.
     */
    public synchronized Promise get(int index) {
        return index < promises.size() ? promises.get(index) : null;
    }

    public synchronized Object getValue() {
        return value;
    }

    public synchronized void setValue(Object value) {
        this.value = value;
        notifyAll();
    }

    public synchronized boolean isRejected() {
        return rejected;
    }

    public synchronized void setRejected(boolean rejected) {
        this.rejected = rejected;
        notifyAll();
    }

    public synchronized Future getTask() {
        return task;
    }

    public synchronized void setTask(Future task) {
        this.task = task;
    }

    /**
     * True while a task submitted for this chain has not yet finished.
     */
    public synchronized boolean isScheduled() {
        return task != null && !task.isDone();
    }

    /**
     * Waits until the given promise of this chain is no longer pending.
     */
    public synchronized void awaitSettled(Promise promise) throws InterruptedException {
        while (promise.state == PromiseState.PENDING)
            wait();
    }
}
