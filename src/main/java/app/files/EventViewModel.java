package app.files;

import androidx.lifecycle.F_2;
import androidx.lifecycle.q_2;

/**
 * Exposes one final events instance, created together with the view model.
 */
public final class EventViewModel extends F_2 {
    public final q_2 events = new q_2();
}
