/*
 * Tracks the futures running for each process id so that they can be cancelled as a group. add is
 * called when a request starts, remove when it ends, and cancel for the whole id. All three
 * methods synchronize on this holder, so requests on different threads can share it.
 */
package com.pelvera.db.commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Keeps the running requests of a connection by the process id that started them, so that
 * cancelProcesses can stop them.
 */
public final class StatementHolder {
    private final Map<Integer, List<Future<?>>> running = new HashMap<>();

    public synchronized void add(int processId, Future<?> future) {
        List<Future<?>> list = running.get(processId);
        if (list == null) {
            list = new ArrayList<>();
            running.put(processId, list);
        }
        list.add(future);
    }

    public synchronized void remove(int processId, Future<?> future) {
        List<Future<?>> list = running.get(processId);
        if (list != null) {
            list.remove(future);
            // An empty list is dropped so that finished process ids leave no entry behind.
            if (list.isEmpty()) {
                running.remove(processId);
            }
        }
    }

    public synchronized void cancel(int processId) {
        // Removing the entry first means later remove calls for these futures find nothing.
        // cancel(true) interrupts any future that is already running.
        List<Future<?>> list = running.remove(processId);
        if (list == null) {
            return;
        }
        for (Future<?> future : list) {
            future.cancel(true);
        }
    }
}
