package launcher;

/**
 * One app of the shortcut list and whether the launcher accepted its shortcut.
 */
public final class ShortcutEntry {
    private final String name;
    private final boolean enabled;

    public ShortcutEntry(final String name, final boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
