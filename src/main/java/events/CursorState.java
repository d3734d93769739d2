package events;

import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state that a data object shares with the screen that edits it (one per activity, kept as a
 * ViewModel): a dispatcher through which the object posts its change events
 * (events.MarkerEvent) to the listeners of that screen.
 */
public class CursorState extends ViewModel {

    /** Hands each posted event to every registered listener, in the order they registered. */
    public static class Dispatcher {
        public interface Listener {
            void onEvent(Object event);
        }

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        public void unregister(Listener listener) {
            listeners.remove(listener);
        }

        public void post(Object event) {
            for (Listener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }

    private final Dispatcher dispatcher = new Dispatcher();

    public Dispatcher getDispatcher() {
        return dispatcher;
    }
}
