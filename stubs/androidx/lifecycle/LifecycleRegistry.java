// Stand-in for androidx.lifecycle's LifecycleRegistry: keeps the owner's state and sends each event
// to the observers, adapted by lifecycle-common's Lifecycling.
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        LifecycleEventObserver adapted = Lifecycling.lifecycleEventObserver(observer);
        // AndroidX ignores an observer that was already added; this stub adapts it again and
        // replays the events up to the current state.
        observers.put(observer, adapted);
        for (State s = State.INITIALIZED; s.compareTo(state) < 0; s = Event.upFrom(s).getTargetState()) {
            adapted.onStateChanged(owner, Event.upFrom(s));
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (LifecycleEventObserver observer : observers.values().toArray(new LifecycleEventObserver[0])) {
            observer.onStateChanged(owner, event);
        }
    }
}
