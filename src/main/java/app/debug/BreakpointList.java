package app.debug;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stored breakpoint lines (0-based Integers) of one script name. The enabled flag is the one
 * given when the list was made; applyBreakpoints passes it on to ScriptSource.setBreakpoint.
 */
public final class BreakpointList extends CopyOnWriteArrayList<Integer> {
    private final boolean enabled;

    public BreakpointList(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
