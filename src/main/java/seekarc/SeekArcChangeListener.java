package seekarc;

import app.slider.SeekArc;

/**
 * Told when the progress of a seek arc changes and when the user starts and stops dragging it.
 */
public interface SeekArcChangeListener {
    void onSeekArcChange(SeekArc seekArc, int progress, boolean fromUser);

    void onStartTracking(SeekArc seekArc);

    void onStopTracking(SeekArc seekArc);
}
