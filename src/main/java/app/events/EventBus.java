/*
 * Keeps handlers grouped by event type, each paired with the executor it runs on. post submits one
 * delivery task per handler. Events posted before drainQueue is called wait in a queue; drainQueue
 * re-posts them once, and later posts are delivered straight away.
 */
package app.events;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.firebase.components.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

public class EventBus implements Subscriber, Publisher {
    public final Executor executor;
    /**
     * Handlers for each type sit in a ConcurrentHashMap, so subscribing the same handler again
     * replaces its executor.
     */
    public final Map<Class<?>, ConcurrentHashMap<EventHandler<?>, Executor>>
            subscribers = new HashMap<>();
    /**
     * Stays non-null until drainQueue runs; while it is set, post only adds to it.
     */
    public Queue<Event> pendingQueue = new ArrayDeque<>();

    public EventBus(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized <T> void subscribe(
            Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!subscribers.containsKey(type)) {
            subscribers.put(type, new ConcurrentHashMap<EventHandler<?>, Executor>());
        }
        subscribers.get(type).put(handler, executor);
    }

    @Override
    public <T> void subscribe(
            Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.executor, handler);
    }

    public void post(Event event) {
        Preconditions.checkNotNull(event);
        // Checking under the lock means an event cannot be queued after drainQueue has taken the
        // queue.
        synchronized (this) {
            if (pendingQueue != null) {
                pendingQueue.add(event);
                return;
            }
        }
        // Delivery happens outside the lock. Each handler runs on its own executor, so the order
        // of handlers depends on those executors.
        for (Map.Entry entry : subscribersFor(event)) {
            ((Executor) entry.getValue()).execute(() -> deliverEvent(entry, event));
        }
    }

    /**
     * Only the first call drains; later calls find null and do nothing. Because pendingQueue is
     * already null, re-posted events are delivered directly.
     */
    public void drainQueue() {
        Queue<Event> queue;
        synchronized (this) {
            queue = pendingQueue;
            if (queue != null) {
                pendingQueue = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (Event event : queue) {
                post(event);
            }
        }
    }

    public static void deliverToEntry(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    public static void deliverEvent(Map.Entry entry, Event event) {
            deliverToEntry(entry, event);
    }

    public final synchronized Set<Map.Entry<EventHandler<Object>, Executor>> subscribersFor(Event event) {
        Map handlers = subscribers.get(event.getType());
        // Returns the live entry set of a ConcurrentHashMap, so post's loop is weakly consistent
        // with concurrent subscriptions.
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }
}
