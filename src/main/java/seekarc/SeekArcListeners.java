package seekarc;

import app.slider.SeekArc;

/**
 * What a seek arc listener does when dragging starts or stops and it has nothing of its own to
 * do: nothing; only progress changes are written to the field.
 */
public final class SeekArcListeners {
    private SeekArcListeners() {
    }

    public static void onStartTracking(SeekArcChangeListener listener, SeekArc seekArc) {
    }

    public static void onStopTracking(SeekArcChangeListener listener, SeekArc seekArc) {
    }
}
