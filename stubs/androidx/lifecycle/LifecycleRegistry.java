// Stand-in for androidx.lifecycle.LifecycleRegistry: keeps an owner's lifecycle state and tells each observer of every step.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {

    private final LifecycleOwner mOwner;
    private final Map<LifecycleObserver, Entry> mObservers = new LinkedHashMap<>();
    private State mState = State.INITIALIZED;

    private static final class Entry {
        final LifecycleEventObserver observer;
        State state;

        Entry(LifecycleEventObserver observer, State state) {
            this.observer = observer;
            this.state = state;
        }
    }

    public LifecycleRegistry(LifecycleOwner provider) {
        mOwner = provider;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (mObservers.containsKey(observer)) {
            return;
        }
        Entry entry = new Entry(Lifecycling.lifecycleEventObserver(observer),
                mState == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        mObservers.put(observer, entry);
        sync(entry);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    public int getObserverCount() {
        return mObservers.size();
    }

    public void setCurrentState(State state) {
        moveToState(state);
    }

    public void handleLifecycleEvent(Event event) {
        moveToState(event.getTargetState());
    }

    private void moveToState(State next) {
        if (mState == next) {
            return;
        }
        mState = next;
        // Observers are synced in insertion order both ways, while the library notifies the newest
        // observers first when the state moves down.
        List<Entry> entries = new ArrayList<>(mObservers.values());
        for (Entry entry : entries) {
            if (mObservers.containsValue(entry)) {
                sync(entry);
            }
        }
    }

    private void sync(Entry entry) {
        while (entry.state.compareTo(mState) < 0) {
            Event up = Event.upFrom(entry.state);
            entry.state = up.getTargetState();
            entry.observer.onStateChanged(mOwner, up);
        }
        while (entry.state.compareTo(mState) > 0) {
            Event down = Event.downFrom(entry.state);
            entry.state = down.getTargetState();
            entry.observer.onStateChanged(mOwner, down);
        }
    }
}
