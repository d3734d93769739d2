// Stand-in for com.google.firebase.events.EventHandler (firebase-components): receives the events it subscribed to.
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
